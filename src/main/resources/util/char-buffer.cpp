#include "uavconfdetpojo/util/char-buffer.h"

void CharBuffer::write(const std::vector<uint8_t>& bytes) { data.insert(data.end(), bytes.begin(), bytes.end()); }

size_t CharBuffer::size() const { return data.size(); }

void CharBuffer::reset() { data.clear(); }

std::string CharBuffer::toString() const { return std::string(data.begin(), data.end()); }

std::vector<uint8_t> CharBuffer::toByteArray() const { return data; }
