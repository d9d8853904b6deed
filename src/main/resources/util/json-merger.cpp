#include "uavconfdetpojo/util/json-merger.h"

std::vector<std::string> JsonMerger::write(const std::vector<uint8_t>& bytes) {
    buffer.write(bytes);
    auto bounds = jbc.write(bytes);
    std::vector<std::string> res;
    if (bounds.empty()) return res;
    std::string s = buffer.toString();
    for (auto& [start, end] : bounds) res.push_back(s.substr(start, end - start + 1));
    // The buffer is kept while the next object has started, otherwise it is cleared.
    if (s.find('{', bounds.back().second + 1) == std::string::npos) reset();
    return res;
}

void JsonMerger::trim() {
    std::string s = buffer.toString();
    size_t bound = s.rfind("}\n{");
    reset();
    if (bound != std::string::npos) {
        buffer.write(std::vector<uint8_t>(s.begin() + bound + 2, s.end()));
        jbc.write(buffer.toByteArray());
    }
}

void JsonMerger::reset() {
    buffer.reset();
    jbc.reset();
}

const CharBuffer& JsonMerger::getBuffer() const { return buffer; }
