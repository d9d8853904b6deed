/*
 * Splits a byte stream into top-level JSON objects without parsing them. write scans each chunk
 * and returns, for each object closed in it, a pair of inclusive start and end offsets counted
 * from the last reset or rebase. State carries over between calls, so an object may span several
 * chunks. After the caller drops the bytes up to the last end, removeByResult shifts the offsets
 * to match.
 */
package ru.ixsatia.uavconfdetector.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Tracks brace depth across written chunks and reports start/end offsets of complete top-level objects
public class JsonBraceCounter {

    private int currentBraceCount = 0;

    /**
     * Braces inside a string are not counted. A backslash inside a string skips the next byte, so
     * an escaped quote does not end the string.
     */
    private boolean currentQuote = false;

    private boolean currentEscape = false;

    /**
     * start is the offset of the open object's opening brace, or -1 between objects; count is the
     * offset of the next byte.
     */
    int start = -1;
    int count = 0;

    public List<Map.Entry<Integer, Integer>> write(byte[] bytes) {
        List<Map.Entry<Integer, Integer>> summarized = new ArrayList<>();
        for (int i = 0; i < bytes.length; ++i) {
            byte b = bytes[i];
            if (currentEscape) {
                currentEscape = false;
                ++count;
                continue;
            }
            switch (b) {
                case '{' -> {
                    if (!currentQuote) {
                        if (currentBraceCount == 0) start = count;
                        ++currentBraceCount;
                    }
                }
                case '}' -> {
                    if (!currentQuote && currentBraceCount != 0) {
                        --currentBraceCount;
                        if (currentBraceCount == 0) {
                            summarized.add(Map.entry(start, count));
                            start = -1;
                        }
                    }
                }
                case '"' -> currentQuote = !currentQuote;
                case '\\' -> currentEscape = currentQuote;
            }
            ++count;
        }
        return summarized;
    }

    public void removeStartBytes(int length) {
        if (start != -1) {
            start = start - length;
        }
        count -= length;
    }

    /**
     * Removes everything up to and including the last reported end. After "{a}{b" the result is
     * (0,2), so 3 bytes go, and the open object now starts at 0 with count 2.
     */
    public void removeByResult(List<Map.Entry<Integer, Integer>> summarized) {
        if (!summarized.isEmpty()) {
            int remove = summarized.get(summarized.size() - 1).getValue() + 1;
            removeStartBytes(remove);
        }
    }

    public void reset() {
        count = 0;
        start = -1;
        currentBraceCount = 0;
        currentQuote = false;
        currentEscape = false;
    }

}
