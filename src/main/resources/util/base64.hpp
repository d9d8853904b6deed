#ifndef UAVCONFDETPOJO_BASE64_HPP
#define UAVCONFDETPOJO_BASE64_HPP

#include <cstdint>
#include <stdexcept>
#include <string>
#include <vector>

namespace base64 {

// RFC 4648 decoding; padding is optional, and any other character throws.
inline std::vector<uint8_t> decode(const std::string& in) {
    static const std::string abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::vector<uint8_t> out;
    uint32_t acc = 0;
    int bits = 0;
    for (char c : in) {
        if (c == '=') break;
        size_t v = abc.find(c);
        if (v == std::string::npos) throw std::invalid_argument("bad base64 character");
        acc = acc << 6 | v;
        if ((bits += 6) >= 8) out.push_back(acc >> (bits -= 8));
    }
    return out;
}

}  // namespace base64

#endif
