#include "uavconfdetpojo/util/utils.h"

#include <cmath>
#include <cstdio>

std::vector<uint8_t> Util::md5(const std::string& in) {
    static const int R[] = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    std::vector<uint8_t> m(in.begin(), in.end());
    uint64_t bits = m.size() * 8ull;
    m.push_back(0x80);
    while (m.size() % 64 != 56) m.push_back(0);
    for (int i = 0; i < 8; i++) m.push_back(bits >> (8 * i));
    for (size_t off = 0; off < m.size(); off += 64) {
        uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3];
        for (int i = 0; i < 16; i++)
            w[i] = m[off + 4 * i] | m[off + 4 * i + 1] << 8 | m[off + 4 * i + 2] << 16 | (uint32_t) m[off + 4 * i + 3] << 24;
        for (int i = 0; i < 64; i++) {
            uint32_t f;
            int g;
            switch (i / 16) {
                case 0: f = (b & c) | (~b & d); g = i; break;
                case 1: f = (d & b) | (~d & c); g = (5 * i + 1) % 16; break;
                case 2: f = b ^ c ^ d; g = (3 * i + 5) % 16; break;
                default: f = c ^ (b | ~d); g = 7 * i % 16;
            }
            uint32_t k = (uint32_t) (std::fabs(std::sin(i + 1.0)) * 4294967296.0);
            uint32_t x = a + f + k + w[g];
            int s = R[i / 16 * 4 + i % 4];
            a = d; d = c; c = b;
            b += (x << s) | (x >> (32 - s));
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d;
    }
    std::vector<uint8_t> res;
    for (uint32_t v : h)
        for (int i = 0; i < 4; i++) res.push_back(v >> (8 * i));
    return res;
}

std::string Util::toHex(const std::vector<uint8_t>& b) {
    std::string res;
    char s[3];
    for (uint8_t e : b) {
        std::snprintf(s, sizeof s, "%02x", e);
        res += s;
    }
    return res;
}

std::vector<uint8_t> Util::toBytes(const std::string& hex) {
    std::vector<uint8_t> res(hex.size() / 2);
    for (size_t i = 0; i < res.size(); i++) res[i] = std::stoi(hex.substr(i * 2, 2), nullptr, 16);
    return res;
}

std::vector<uint8_t> Util::xorBytes(std::vector<uint8_t> b1, std::vector<uint8_t> b2) {
    // b1 is the longer one; its tail is kept as it is.
    if (b1.size() < b2.size()) b1.swap(b2);
    for (size_t i = 0; i < b2.size(); i++) b1[i] ^= b2[i];
    return b1;
}

std::string Util::toHexDump(const std::vector<uint8_t>& b) {
    std::string res;
    char s[24];
    for (size_t i = 0; i < b.size(); i++) {
        size_t col = i % 16;
        if (col == 0) {
            std::snprintf(s, sizeof s, "%08zx  ", i);
            res += s;
        }
        std::snprintf(s, sizeof s, "%02x ", b[i]);
        res += s;
        if (col == 7) res += " ";
        else if (col == 15) res += "\n";
    }
    return res;
}
