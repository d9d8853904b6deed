#ifndef UAVCONFDETPOJO_JSON_BRACE_COUNTER_H
#define UAVCONFDETPOJO_JSON_BRACE_COUNTER_H

#include <cstdint>
#include <utility>
#include <vector>

// C++ counterpart of ru.ixsatia.uavconfdetector.utils.JsonBraceCounter: tracks brace depth across
// written chunks and reports the inclusive (start, end) offsets of each top-level object closed.
class JsonBraceCounter {
public:
    std::vector<std::pair<int, int>> write(const std::vector<uint8_t>& bytes);
    // Called after the caller drops length bytes from the front of its buffer.
    void removeStartBytes(int length);
    // Drops everything up to the end of the last closed object.
    void removeByResult(const std::vector<std::pair<int, int>>& summarized);
    void reset();

private:
    int currentBraceCount = 0;
    bool currentQuote = false;
    int start = -1;
    int count = 0;
};

#endif
