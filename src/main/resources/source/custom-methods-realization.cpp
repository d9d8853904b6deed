// Bodies of the custom methods CustomValues declares (ports of ScanResultMsg, SigType, MsgType and
// FreqScanResult methods of the Java classes). Byte order is big-endian, as Java's ByteBuffer.
#include <algorithm>
#include <cmath>
#include <iostream>
#include <limits>
#include <stdexcept>

#include "uavconfdetpojo/freq-scan-result.h"
#include "uavconfdetpojo/msg/msg-type.h"
#include "uavconfdetpojo/msg/scan-result-msg.h"
#include "uavconfdetpojo/sig-type.h"
#include "uavconfdetpojo/util/base64.hpp"
#include "uavconfdetpojo/util/utils.h"

using Freqs = std::vector<std::shared_ptr<FreqScanResult>>;

static std::shared_ptr<FreqScanResult> newFsr(float freqMHz, float rssi, SigTypeEnum type) {
    return FreqScanResultBuilder().freqMHz(freqMHz).rssi(rssi).visible(true).type(type).buildPtr();
}

// SigType

std::vector<SigTypeEnum> SigType::detectTypes() {
    std::vector<SigTypeEnum> res;
    for (auto t : values())
        if (SigType(t).isDetect()) res.push_back(t);
    return res;
}

std::optional<SigTypeEnum> SigType::getByCode(int code) {
    // Out-of-range codes give UNKNOWN.
    return code < 0 || code >= getLength() ? SigTypeEnum::UNKNOWN : values()[code];
}

// MsgType

bool MsgType::checkSupportedProto(ProtoEnum proto) {
    // Both bounds are inclusive; one matching range is enough.
    for (auto& [since, before] : getSinceBeforeProto())
        if (since <= proto && proto <= before) return true;
    return false;
}

// FreqScanResult

bool FreqScanResult::softEquals(std::shared_ptr<FreqScanResult> other, int maxDeltaRssi) {
    if (other.get() == this) return true;
    if (other == nullptr) return false;
    // Like operator==, but rssi may differ by up to maxDeltaRssi (inclusive).
    return freqMHz == other->freqMHz && std::fabs(rssi - other->rssi) <= maxDeltaRssi && visible == other->visible &&
           type == other->type;
}

// ScanResultMsg

template <typename T>
std::vector<uint8_t> ScanResultMsg::put(std::vector<uint8_t>& vec, T value) {
    for (int i = sizeof(T) - 1; i >= 0; i--) vec.push_back(static_cast<uint64_t>(value) >> (8 * i));
    return vec;
}

template <typename T>
T ScanResultMsg::get(std::vector<uint8_t>& vec, std::vector<uint8_t>::iterator& pos) {
    if (vec.end() - pos < (long) sizeof(T)) throw std::out_of_range("buffer underflow");
    std::make_unsigned_t<T> v = 0;
    for (size_t i = 0; i < sizeof(T); i++) v = v << 8 | *pos++;
    return static_cast<T>(v);
}

template std::vector<uint8_t> ScanResultMsg::put<short>(std::vector<uint8_t>&, short);
template std::vector<uint8_t> ScanResultMsg::put<uint8_t>(std::vector<uint8_t>&, uint8_t);
template short ScanResultMsg::get<short>(std::vector<uint8_t>&, std::vector<uint8_t>::iterator&);
template uint8_t ScanResultMsg::get<uint8_t>(std::vector<uint8_t>&, std::vector<uint8_t>::iterator&);

template <typename U, typename T>
U ScanResultMsg::castFromUnsigned(T uval) {
    return static_cast<U>(static_cast<std::make_unsigned_t<T>>(uval));
}

ScanResultMsg::ScanResultMsg(ScanResultMsg* other) : ScanResultMsg(*other) {
    // Frequency entries are copied one by one.
    for (auto& f : freqs) f = std::make_shared<FreqScanResult>(*f);
}

std::vector<std::shared_ptr<FreqScanResult>> ScanResultMsg::getFreqs() {
    // A list decoded from binB64 is cached in freqs; a decoding failure leaves freqs as it was.
    if (freqs.empty() && !binB64.empty()) {
        try {
            freqs = fromBinaryFormat(base64::decode(binB64))->freqs;
        } catch (const std::exception&) {
        }
    }
    return freqs;
}

std::shared_ptr<ScanResultMsg> ScanResultMsg::sliceByTypes(std::vector<SigTypeEnum> types) {
    auto res = std::make_shared<ScanResultMsg>();
    for (auto& f : getFreqs())
        if (std::find(types.begin(), types.end(), f->getType()) != types.end()) res->freqs.push_back(f);
    res->mask = mask;
    res->maskedModes = maskedModes;
    res->epoch = epoch;
    return res;
}

std::vector<uint8_t> ScanResultMsg::pack() {
    auto fbs = getFreqBlocks();
    Freqs fs = getFreqs();
    // Fixed 7-byte head, then 4 bytes per block and 2 per frequency; the frequencies themselves are
    // rebuilt from the blocks.
    std::vector<uint8_t> b;
    put<short>(b, PACK_HEAD_LEN + fbs.size() * PACK_FREQ_BLOCK_LEN + fs.size() * PACK_FSR_LEN);
    put<int>(b, epoch);
    put<uint8_t>(b, fbs.size());
    for (auto& fb : fbs) fb.putToByteBuffer(b);
    for (auto& f : fs) {
        put<int8_t>(b, std::floor(f->getRssi() + 0.5f));  // Math.round
        put<uint8_t>(b, static_cast<int>(f->getType()));
    }
    return b;
}

std::shared_ptr<ScanResultMsg> ScanResultMsg::unpack(std::vector<uint8_t> b) {
    auto pos = b.begin();
    int packLen = castFromUnsigned<int>(get<short>(b, pos));
    if (b.end() - pos < packLen - PACK_REC_LEN)
        throw std::invalid_argument("small data in bytebuffer. remain: " + std::to_string(b.end() - pos) +
                                    " needed: " + std::to_string(packLen - PACK_REC_LEN));
    auto msg = std::make_shared<ScanResultMsg>();
    msg->epoch = castFromUnsigned<long>(get<int>(b, pos));
    std::vector<FreqBlock> fbs;
    for (int i = 0, n = get<uint8_t>(b, pos); i < n; i++) fbs.push_back(FreqBlock::readFromByteBuffer(b, pos));
    for (auto& fb : fbs)
        fb.forEachFreq([&](float f) {
            float rssi = get<int8_t>(b, pos);
            msg->freqs.push_back(newFsr(f, rssi, SigType::getByCode(get<uint8_t>(b, pos)).value()));
        });
    return msg;
}

std::vector<std::shared_ptr<ScanResultMsg>> ScanResultMsg::parseInputStream(std::vector<uint8_t> data) {
    std::vector<std::shared_ptr<ScanResultMsg>> res;
    auto pos = data.begin();
    // Each record starts with its length; the format nibble above it is dropped, and a zero length or
    // a short record ends the stream.
    while (data.end() - pos >= PACK_REC_LEN) {
        int packLen = castFromUnsigned<int>(get<short>(data, pos)) & PACK_LEN_MASK;
        if (packLen < PACK_REC_LEN || data.end() - pos < packLen - PACK_REC_LEN) break;
        std::vector<uint8_t> b;
        put<short>(b, packLen);
        b.insert(b.end(), pos, pos + (packLen - PACK_REC_LEN));
        pos += packLen - PACK_REC_LEN;
        try {
            res.push_back(fromBinaryFormat(b));
        } catch (const std::exception& e) {
            std::cout << "bb error: " << e.what() << "\nbb array:\n" << Util::toHexDump(b) << std::endl;
            break;
        }
    }
    return res;
}

std::vector<ScanResultMsg::FreqBlock> ScanResultMsg::getFreqBlocks() {
    return getFreqBlocks(std::numeric_limits<int>::max());
}

std::vector<ScanResultMsg::FreqBlock> ScanResultMsg::getFreqBlocks(int maxStep) {
    // Frequencies are grouped in list order into arithmetic runs; a freq of 0 means no open block.
    std::vector<FreqBlock> ret;
    auto add = [&](FreqBlock fb) { ret.push_back(fb); };
    int freq = 0, step = 0, count = 0;
    for (auto& fr : getFreqs()) {
        int f = (int) fr->getFreqMHz();
        if (freq != 0) {
            if (step == 0) {
                step = f - freq;
                if (step <= maxStep) {
                    count = 2;
                    continue;
                }
                // A step too wide: the lone frequency becomes its own block.
                addFreqBlocks(freq, 0, 1, add);
            } else if (step * count + freq != f) {
                addFreqBlocks(freq, step, count, add);
            } else {
                count++;
                continue;
            }
            step = 0;
        }
        freq = f;
        count = 1;
    }
    addFreqBlocks(freq, step, count, add);
    return ret;
}

void ScanResultMsg::addFreqBlocks(int freq, int step, int count, std::function<void(FreqBlock)> addToColl) {
    // The count is stored in one byte.
    for (; count > 255; count -= 255, freq += step * 255) addToColl(FreqBlock(freq, step, 255));
    if (count > 0) addToColl(FreqBlock(freq, step, count));
}

bool ScanResultMsg::equals(std::shared_ptr<Msg> obj) {
    if (obj.get() == this) return true;
    if (obj == nullptr || obj->getType() != MsgTypeEnum::SCAN_RESULT) return false;
    auto other = std::static_pointer_cast<ScanResultMsg>(obj);
    Freqs a = getFreqs(), b = other->getFreqs();
    return mask == other->mask && maskedModes == other->maskedModes &&
           std::equal(a.begin(), a.end(), b.begin(), b.end(), [](auto& x, auto& y) { return x && y ? *x == *y : x == y; });
}

bool ScanResultMsg::softEquals(std::shared_ptr<Msg> obj, int maxDeltaRssi) {
    if (obj.get() == this) return true;
    if (obj == nullptr || obj->getType() != MsgTypeEnum::SCAN_RESULT) return false;
    auto other = std::static_pointer_cast<ScanResultMsg>(obj);
    if (mask != other->mask) return false;
    // Frequencies are compared by position, and only when both lists have the same size.
    Freqs a = getFreqs(), b = other->getFreqs();
    if (a.size() == b.size())
        for (size_t i = 0; i < a.size(); i++)
            if (!a[i]->softEquals(b[i], maxDeltaRssi)) return false;
    return maskedModes == other->maskedModes;
}

int ScanResultMsg::countBytesForFsr(int countFsr, int bitPerFsr) {
    // Bytes for the levels plus one header byte.
    return (countFsr * bitPerFsr + 7) / 8 + 1;
}

int ScanResultMsg::countFsrForBitByLevel(std::vector<std::shared_ptr<FreqScanResult>> freqs, int offset, int maxCount,
                                         int maxBit, float maxFreqDelta) {
    // A group ends at a type change, a step above maxFreqDelta or a level that needs more than maxBit bits.
    int fsc = 0;
    int n = freqs.size();
    SigTypeEnum sigType = offset < n ? freqs[offset]->getType() : SigTypeEnum::NONE;
    for (int i = offset; i < n && fsc < maxCount; i++, fsc++) {
        auto& fr = freqs[i];
        if (fr->getType() != sigType) break;
        if (i != offset && !(fr->getFreqMHz() - freqs[i - 1]->getFreqMHz() <= maxFreqDelta)) break;
        if (!(fr->getRssi() + 105 < (1 << maxBit))) break;
    }
    return fsc;
}

std::vector<uint8_t> ScanResultMsg::binPack(bool typedOnly) {
    ScanResultMsg* msg = this;
    std::shared_ptr<ScanResultMsg> sliced;
    if (typedOnly) msg = (sliced = sliceByTypes(SigType::detectTypes())).get();
    // Steps above 16 MHz start a new block; only 3 header bits carry the block count.
    auto fBlocks = msg->getFreqBlocks(16);
    if (fBlocks.size() > 7) throw std::invalid_argument("freq blocks count > 7: " + std::to_string(fBlocks.size()));
    // Header byte: bits 0-2 block count, bit 3 typedOnly, bits 4-7 format code.
    std::vector<uint8_t> ret{static_cast<uint8_t>(fBlocks.size() | BinFormat(BinFormatEnum::BIN_PACK).getCode() << 4 |
                                                  (typedOnly ? 0b1000 : 0))};
    for (auto& fb : fBlocks) {
        if (fb.stepMHz % 2 != 0 || fb.stepMHz > 16)
            throw std::invalid_argument("freq block step is not even or > 16: " + std::to_string(fb.stepMHz));
        // The step takes 3 bits (2..16 by 2), beside the upper 5 bits of the frequency.
        ret.push_back(fb.freqMHz & 0xFF);
        ret.push_back(std::max(fb.stepMHz / 2 - 1, 0) | (fb.freqMHz & 0x1F00) >> 5);
        ret.push_back(fb.count);
    }
    Freqs freqs = msg->getFreqs();
    // For codes 0-3: bits per level and the most frequencies in a group.
    static const int CODE_BITS_PER_LEVEL[] = {2, 4, 2, 4}, CODE_BITFS_COUNT[] = {32, 32, 4, 2};
    // Greedy: of the 64 code combinations for the next three groups, the first with the most
    // frequencies per byte is written, then the search restarts after them.
    for (size_t i = 0; i < freqs.size();) {
        int fsrCount[3] = {}, bitCodes[3] = {};
        float maxDens = 0;
        for (int c = 0; c < 64; c++) {
            int codes[3] = {c >> 4, c >> 2 & 3, c & 3}, counts[3], bytes = 0, offset = 0;
            for (int j = 0; j < 3; j++) {
                // One more bit for the range check, since the stored level is (rssi + 105) / 2.
                counts[j] = countFsrForBitByLevel(freqs, i + offset, CODE_BITFS_COUNT[codes[j]],
                                                  CODE_BITS_PER_LEVEL[codes[j]] + 1, 16.0f);
                offset += counts[j];
                bytes += countBytesForFsr(counts[j], CODE_BITS_PER_LEVEL[codes[j]]);
            }
            float dens = (counts[0] + counts[1] + counts[2]) * 1.0f / bytes;
            if (maxDens < dens) {
                std::copy(codes, codes + 3, bitCodes);
                std::copy(counts, counts + 3, fsrCount);
                maxDens = dens;
            }
        }
        for (int k = 0; k < 3; k++) {
            if (fsrCount[k] == 0) continue;
            // Only 2 bits carry the type, so codes above 3 are written as NONE.
            SigTypeEnum st = freqs[i]->getType();
            if (static_cast<int>(st) > 3) {
                std::cerr << "WARNING: change sigType " << magic_enum::enum_name(st) << " to NONE" << std::endl;
                st = SigTypeEnum::NONE;
            }
            int binForFsr = CODE_BITS_PER_LEVEL[bitCodes[k]];
            // Group header: bits 6-7 type, bit 5 level width (0: 2 bits, 1: 4 bits), bits 0-4 count - 1.
            ret.push_back(static_cast<int>(st) << 6 | (binForFsr == 2 ? 0 : 0b100000) | (fsrCount[k] - 1));
            int fsrPerByte = 8 / binForFsr, add = 0;
            for (int j = 0; j < fsrCount[k]; j++) {
                int rssi = (std::clamp((int) freqs[i + j]->getRssi(), -105, -74) + 105) / 2;
                // Levels are packed from the most significant bits.
                add |= binForFsr == 2 ? (rssi & 0b11) << (6 - j % 4 * 2) : (rssi & 0b1111) << (4 - j % 2 * 4);
                if (j % fsrPerByte == fsrPerByte - 1) {
                    ret.push_back(add);
                    add = 0;
                }
            }
            // A partly filled last byte is padded with zero bits.
            if (fsrCount[k] % fsrPerByte != 0) ret.push_back(add);
            i += fsrCount[k];
        }
    }
    return ret;
}

std::vector<uint8_t> ScanResultMsg::toBinaryFormat(BinFormat format, std::optional<bool> typedOnly) {
    switch (format.getValue()) {
        case BinFormatEnum::LOG_PACK: return pack();
        case BinFormatEnum::BIN_PACK: return binPack(typedOnly.value_or(false));
        default: throw std::invalid_argument("SHORT_LOG_PACK can be read but not written");
    }
}

std::shared_ptr<ScanResultMsg> ScanResultMsg::fromBinPack(std::vector<uint8_t> b) {
    auto pos = b.begin();
    std::vector<FreqBlock> fBlocks;
    for (int i = 0, n = get<uint8_t>(b, pos) & 0b111; i < n; i++) {
        int freqMHz = get<uint8_t>(b, pos);
        int freqDelta = get<uint8_t>(b, pos);
        freqMHz |= (freqDelta & 0xF8) << 5;
        fBlocks.emplace_back(freqMHz, ((freqDelta & 0b111) + 1) * 2, get<uint8_t>(b, pos));
    }
    // Epoch 0, no mask and no masked modes: the bit pack carries none of them.
    auto msg = std::make_shared<ScanResultMsg>();
    for (auto& fb : fBlocks) {
        int freqMHz = fb.freqMHz;
        // Each block is filled by consecutive groups until its count is used up.
        for (int fsc = fb.count; fsc > 0;) {
            int code = get<uint8_t>(b, pos);
            SigTypeEnum st = SigType::getByCode(code >> 6).value();
            int bitCode = (code & 0b100000) >> 5, subFsc = (code & 0b11111) + 1, bitsPerLevel = bitCode * 2 + 2;
            int bytesPerFSC = (subFsc * bitsPerLevel + 7) / 8, fscCounter = 0;
            for (int i = 0; i < bytesPerFSC; i++) {
                int l = get<uint8_t>(b, pos);
                for (int byteCounter = 0; byteCounter < 4 - bitCode * 2 && fscCounter < subFsc; byteCounter++, fscCounter++) {
                    int rssi = (l & (0b11000000 + 0b00110000 * bitCode)) >> (8 - bitsPerLevel);
                    msg->freqs.push_back(newFsr(freqMHz, rssi * 2 - 105, st));
                    l = (l << bitsPerLevel) & 0xff;
                    freqMHz += fb.stepMHz;
                }
            }
            fsc -= subFsc;
        }
    }
    return msg;
}

std::shared_ptr<ScanResultMsg> ScanResultMsg::fromShortBinPack(std::vector<uint8_t> b) {
    auto pos = b.begin();
    // The top nibble holds the format code and is not part of the length.
    int packLen = castFromUnsigned<int>(get<short>(b, pos)) & PACK_LEN_MASK;
    if (b.end() - pos < packLen - PACK_REC_LEN)
        throw std::invalid_argument("small data in bytebuffer. remain: " + std::to_string(b.end() - pos) +
                                    " needed: " + std::to_string(packLen - PACK_REC_LEN));
    auto msg = std::make_shared<ScanResultMsg>();
    msg->epoch = castFromUnsigned<long>(get<int>(b, pos));
    std::vector<FreqBlock> fbs;
    for (int i = 0, n = get<uint8_t>(b, pos); i < n; i++) fbs.push_back(FreqBlock::readFromByteBuffer(b, pos));
    // One byte per frequency: high nibble type, low nibble level.
    for (auto& fb : fbs)
        fb.forEachFreq([&](float f) {
            int code = get<uint8_t>(b, pos);
            msg->freqs.push_back(newFsr(f, (code & 0x0F) * 2 - 105.f, SigType::getByCode(code >> 4 & 0x0F).value()));
        });
    return msg;
}

std::shared_ptr<ScanResultMsg> ScanResultMsg::fromBinaryFormat(std::vector<uint8_t> buf) {
    int code = (buf.at(0) & 0xF0) >> 4;
    auto format = BinFormat::getByCode(code);
    if (!format) throw std::invalid_argument("Unknown bin format code: " + std::to_string(code));
    switch (format->getValue()) {
        case BinFormatEnum::LOG_PACK: return unpack(buf);
        case BinFormatEnum::BIN_PACK: return fromBinPack(buf);
        default: return fromShortBinPack(buf);
    }
}

std::string ScanResultMsg::Stat::to_string() const {
    std::string ret;
    for (auto& [k, v] : countBySigType) ret += std::string(magic_enum::enum_name(k)) + " " + std::to_string(v) + "\n";
    return ret + "WITH_DRONES " + std::to_string(countWithDrones) + "\nCOUNT_ANALYS " + std::to_string(countAnalys) +
           "\nCOUNT " + std::to_string(count) + "\n";
}

void ScanResultMsg::Stat::add(Stat stat) {
    // Types enter the set only through entries of countBySigType.
    for (auto& [k, v] : stat.countBySigType) {
        countBySigType[k] += v;
        types.insert(k);
    }
    countWithDrones += stat.countWithDrones;
    count += stat.count;
    countAnalys += stat.countAnalys;
}

ScanResultMsg::Stat ScanResultMsg::getStat() {
    Stat s;
    Freqs fs = getFreqs();
    s.count = fs.size();
    for (auto& fr : fs) {
        SigTypeEnum t = fr->getType();
        s.types.insert(t);
        s.countBySigType[t]++;
        // FPV and DIG are the types counted as drones.
        if (t == SigTypeEnum::FPV || t == SigTypeEnum::DIG) s.countWithDrones++;
        if (fr->getRssi() >= MIN_LEVEL_ANALYS) s.countAnalys++;
    }
    return s;
}
