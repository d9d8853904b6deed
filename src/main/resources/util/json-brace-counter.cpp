#include "uavconfdetpojo/util/json-brace-counter.h"

std::vector<std::pair<int, int>> JsonBraceCounter::write(const std::vector<uint8_t>& bytes) {
    std::vector<std::pair<int, int>> summarized;
    for (uint8_t b : bytes) {
        if (b == '{' && !currentQuote) {
            if (currentBraceCount == 0) start = count;
            ++currentBraceCount;
        } else if (b == '}' && !currentQuote && currentBraceCount != 0) {
            if (--currentBraceCount == 0) {
                summarized.emplace_back(start, count);
                start = -1;
            }
        } else if (b == '"') {
            currentQuote = !currentQuote;
        }
        ++count;
    }
    return summarized;
}

void JsonBraceCounter::removeStartBytes(int length) {
    if (start != -1) start -= length;
    count -= length;
}

void JsonBraceCounter::removeByResult(const std::vector<std::pair<int, int>>& summarized) {
    if (!summarized.empty()) removeStartBytes(summarized.back().second + 1);
}

void JsonBraceCounter::reset() {
    count = 0;
    start = -1;
    currentBraceCount = 0;
    currentQuote = false;
}
