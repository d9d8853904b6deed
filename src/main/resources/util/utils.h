#ifndef UAVCONFDETPOJO_UTILS_H
#define UAVCONFDETPOJO_UTILS_H

#include <cstdint>
#include <string>
#include <vector>

// C++ counterpart of ru.ixsatia.uavconfdetpojo.Util.
class Util {
public:
    static std::vector<uint8_t> md5(const std::string& in);
    static std::string toHex(const std::vector<uint8_t>& b);
    // Two hex digits per byte; a trailing odd digit is ignored.
    static std::vector<uint8_t> toBytes(const std::string& hex);
    // Java's Util.xor ("xor" is a C++ keyword). The result has the longer length.
    static std::vector<uint8_t> xorBytes(std::vector<uint8_t> b1, std::vector<uint8_t> b2);
    static std::string toHexDump(const std::vector<uint8_t>& b);
};

#endif
