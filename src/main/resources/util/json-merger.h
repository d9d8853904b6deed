#ifndef UAVCONFDETPOJO_JSON_MERGER_H
#define UAVCONFDETPOJO_JSON_MERGER_H

#include <string>
#include <vector>

#include "uavconfdetpojo/util/char-buffer.h"
#include "uavconfdetpojo/util/json-brace-counter.h"

// Joins received chunks into whole JSON objects: the receive buffer and brace counting of the
// Java SerialInterfaceAdapter.processNewData.
class JsonMerger {
public:
    // The texts of the top-level objects these bytes close, in order.
    std::vector<std::string> write(const std::vector<uint8_t>& bytes);
    // For a buffer that stopped parsing: keeps only the text after the last "}\n{", or nothing.
    void trim();
    void reset();
    const CharBuffer& getBuffer() const;

private:
    CharBuffer buffer;
    JsonBraceCounter jbc;
};

#endif
