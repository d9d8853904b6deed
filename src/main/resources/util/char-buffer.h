#ifndef UAVCONFDETPOJO_CHAR_BUFFER_H
#define UAVCONFDETPOJO_CHAR_BUFFER_H

#include <cstdint>
#include <string>
#include <vector>

// Growing receive buffer (the ByteArrayOutputStream of the Java SerialInterfaceAdapter).
class CharBuffer {
public:
    void write(const std::vector<uint8_t>& bytes);
    size_t size() const;
    void reset();
    std::string toString() const;
    std::vector<uint8_t> toByteArray() const;

private:
    std::vector<uint8_t> data;
};

#endif
