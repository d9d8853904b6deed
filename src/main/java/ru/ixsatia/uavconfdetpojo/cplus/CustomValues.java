/*
 * Supplies extra C++ material for generated classes, per model class. Each key maps to a pair: a
 * list of include specs and a list of ClassFile.MethodHolder entries, each holding a lookup name,
 * a C++ declaration or inline definition, and an access label. Four classes are covered:
 * ScanResultMsg gets the <functional> include plus binary packing, frequency-block, comparison and
 * statistics members; SigType, MsgType and FreqScanResult get no includes and one or two
 * declarations each. Map.of builds the table once when the class initializes and yields an
 * unmodifiable map.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

// Хранит дополнительные include и объявления методов для отдельных классов

public class CustomValues {
    /**
     * In the ScanResultMsg list, each first string is the declared name, except getFreqBlocks2,
     * which is an overload of getFreqBlocks. BinFormat.getByCode accepts only 0 to 2, the codes of
     * the three BinFormatEnum values, so 3 gives std::nullopt. FreqBlock.forEachFreq yields
     * freqMHz + i*stepMHz for i below count: 2400, 5, 3 gives 2400, 2405, 2410. It writes a short
     * and two uint8_t and reads them back in that order, so step and count must fit 0 to 255. Stat
     * counts every result, but from a message it counts the message once and each type, drone or
     * analysable result at most once.
     */
    static final Map<Class, Map.Entry<List<String>, List<ClassFile.MethodHolder>>> customMethods = Map.of(
            ScanResultMsg.class, Map.entry(
                    List.of("<functional>"),
                    List.of(
                        new ClassFile.MethodHolder(
                                "ScanResultMsg",
                                "ScanResultMsg(ScanResultMsg* other);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "getFreqs",
                                "std::vector<std::shared_ptr<FreqScanResult>> getFreqs();",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "pack",
                                "std::vector<uint8_t> pack();",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "unpack",
                                "static std::shared_ptr<ScanResultMsg> unpack(std::vector<uint8_t> buf);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "BinFormatEnum",
                                "enum class BinFormatEnum : int {\n" +
                                        "LOG_PACK = 0,\n" +
                                        "BIN_PACK = 1,\n" +
                                        "SHORT_LOG_PACK = 2,\n" +
                                "};\n",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "BinFormat",
                                "class BinFormat {\n" +
                                        "public:\n" +
                                        "BinFormat(BinFormatEnum value) : value(value) {}\n" +
                                        "BinFormatEnum getValue() { return value; }\n" +
                                        "int getCode() { return static_cast<int>(value); }\n" +
                                        "static std::optional<BinFormat> getByCode(int code) {\n" +
                                        "if (code < 0 || code > 2) return std::nullopt;\n" +
                                        "return BinFormat{BinFormatEnum(code)};\n" +
                                        "}\n" +
                                        "private:\n" +
                                        "BinFormatEnum value;\n" +
                                "};\n",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "toBinaryFormat",
                                "std::vector<uint8_t> toBinaryFormat(BinFormat format, std::optional<bool> typedOnly);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "fromBinaryFormat",
                                "static std::shared_ptr<ScanResultMsg> fromBinaryFormat(std::vector<uint8_t> buf);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "put",
                                "template<typename T>\n" +
                                        "static std::vector<uint8_t> put(std::vector<uint8_t> &vec, T value);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "get",
                                "template<typename T>\n" +
                                        "static T get(std::vector<uint8_t> &vec, std::vector<uint8_t>::iterator &pos);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "sliceByTypes",
                                "std::shared_ptr<ScanResultMsg> sliceByTypes(std::vector<SigTypeEnum> types);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "FreqBlock",
                                "struct FreqBlock {\n" +
                                        "int freqMHz;\n" +
                                        "int stepMHz;\n" +
                                        "int count;\n" +
                                        "FreqBlock(int freqMHz, int stepMHz, int count) : freqMHz(freqMHz), stepMHz(stepMHz), count(count) {}\n" +

                                        "void forEachFreq(std::function<void(int, float)> cons){\n" +
                                            "for (int i = 0; i < count; i++) {\n" +
                                                "cons(i, static_cast<float>(freqMHz+i*stepMHz));\n" +
                                            "}\n" +
                                        "}\n" +

                                        "void forEachFreq(std::function<void(float)> cons){\n" +
									        "forEachFreq([&](int i, float f) {\n" +
                                                "cons(f);\n" +
                                            "});\n" +
                                        "}\n" +

                                        "void putToByteBuffer(std::vector<uint8_t>& bb){\n" +
                                            "ScanResultMsg::put<short>(bb, static_cast<short>(freqMHz));\n" +
                                            "ScanResultMsg::put<uint8_t>(bb, static_cast<uint8_t>(stepMHz));\n" +
                                            "ScanResultMsg::put<uint8_t>(bb, static_cast<uint8_t>(count));\n" +
                                        "}\n" +

                                        "static FreqBlock readFromByteBuffer(std::vector<uint8_t>& bb, std::vector<uint8_t>::iterator &pos){\n" +
									        "auto freqMHz = ScanResultMsg::get<short>(bb, pos);\n" +
                                            "auto stepMHz = ScanResultMsg::get<uint8_t>(bb, pos);\n" +
                                            "auto count = ScanResultMsg::get<uint8_t>(bb, pos);\n" +
                                            "return FreqBlock(freqMHz, stepMHz, count);\n" +
                                        "}\n" +

                                        "bool operator==(FreqBlock other) const {\n" +
									        "return this->freqMHz == other.freqMHz &&\n" +
                                                "this->stepMHz == other.stepMHz &&\n" +
                                                "this->count == other.count;\n" +
                                        "}\n" +
                                        "};\n",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "getFreqBlocks",
                                "std::vector<FreqBlock> getFreqBlocks();",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "getFreqBlocks2",
                                "std::vector<FreqBlock> getFreqBlocks(int maxStep);",
                                "public"
                        ),

                        new ClassFile.MethodHolder(
                                "equals",
                                "bool equals(std::shared_ptr<Msg> obj);",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "softEquals",
                                "bool softEquals(std::shared_ptr<Msg> obj, int maxDeltaRssi = 2);",
                                "public"
                        ),

                        new ClassFile.MethodHolder(
                                "castFromUnsigned",
                                "template<typename U, typename T>\n" +
                                        "static U castFromUnsigned(T uval);",
                                "protected"
                        ),

                        new ClassFile.MethodHolder(
                                "binPack",
                                "std::vector<uint8_t> binPack(bool typedOnly);",
                                "protected"
                        ),
                        new ClassFile.MethodHolder(
                                "fromBinPack",
                                "static std::shared_ptr<ScanResultMsg> fromBinPack(std::vector<uint8_t> bb);",
                                "protected"
                        ),
                        new ClassFile.MethodHolder(
                                "fromShortBinPack",
                                "static std::shared_ptr<ScanResultMsg> fromShortBinPack(std::vector<uint8_t> bb);",
                                "protected"
                        ),

                        new ClassFile.MethodHolder(
                                "addFreqBlocks",
                                "void addFreqBlocks(int freq, int step, int count, std::function<void(FreqBlock)> addToColl);",
                                "protected"
                        ),
                        new ClassFile.MethodHolder(
                                "countBytesForFsr",
                                "static int countBytesForFsr(int countFsr, int bitPerFsr);",
                                "protected"
                        ),
                        new ClassFile.MethodHolder(
                                "countFsrForBitByLevel",
                                "static int countFsrForBitByLevel(std::vector<std::shared_ptr<FreqScanResult>> freqs,\n" +
                                        "int offset, int maxCount, int maxBit, float maxFreqDelta);",
                                "protected"
                        ),

                        new ClassFile.MethodHolder(
                                "Stat",
                                "class Stat\n" +
                                        "{\n" +
                                "public:\n" +
                                        "    NLOHMANN_DEFINE_TYPE_INTRUSIVE_WITH_DEFAULT(Stat,\n" +
                                        "                                                    countBySigType,\n" +
                                        "                                                    types,\n" +
                                        "                                                    countWithDrones,\n" +
                                        "                                                    count,\n" +
                                        "                                                    countAnalys)\n\n" +

                                        "    std::map<SigTypeEnum, int> countBySigType;\n" +
                                        "    std::set<SigTypeEnum> types;\n" +
                                        "    int countWithDrones = 0;\n" +
                                        "    int count = 0;\n" +
                                        "    int countAnalys = 0;\n\n" +

                                        "    std::string to_string() const;\n\n" +

                                        "    void add(Stat stat);\n\n" +

                                        "    void operator<<(const std::shared_ptr<FreqScanResult> fsr) {\n" +
                                        "        auto type = fsr->getType();\n" +
                                        "        types.insert(type);\n" +
                                        "        countBySigType[type] = (countBySigType.count(type) == 0) ? 1 : (countBySigType[type]+1);\n" +
                                        "        if (type == SigTypeEnum::FPV || type == SigTypeEnum::DIG){\n" +
                                        "            ++countWithDrones;\n" +
                                        "        }\n" +
                                        "        if (fsr->getRssi() >= MIN_LEVEL_ANALYS){\n" +
                                        "            ++countAnalys;\n" +
                                        "        }\n" +
                                        "        ++count;\n" +
                                        "    }\n" +
                                        "    void operator<<(const std::shared_ptr<ScanResultMsg> srm) {\n" +
                                        "        ++count;\n" +
                                        "        Stat scanStat;\n" +
                                        "        auto freqs = srm->getFreqs();\n" +
                                        "        for(const auto& fsr : freqs){\n" +
                                        "            scanStat << fsr;\n" +
                                        "        }\n" +
                                        "        for (const auto& type : scanStat.types){\n" +
                                        "            types.insert(type);\n" +
                                        "            if (countBySigType.count(type) != 0) countBySigType[type] += 1;\n" +
                                        "            else countBySigType[type] = 1;\n" +
                                        "        }\n" +
                                        "        if (scanStat.countWithDrones > 0) ++countWithDrones;\n" +
                                        "        if (scanStat.countAnalys > 0) ++countAnalys;\n" +
                                        "    }\n" +
                                        "};\n",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "getStat",
                                "Stat getStat();",
                                "public"
                        ),
                        new ClassFile.MethodHolder(
                                "parseInputStream",
                                "static std::vector<std::shared_ptr<ScanResultMsg>> parseInputStream(std::vector<uint8_t> data);",
                                "public"
                        )
                    )),
            SigType.class, Map.entry(
                    Collections.EMPTY_LIST,
                    List.of(
                            new ClassFile.MethodHolder(
                                    "detectTypes",
                                    "static std::vector<SigTypeEnum> detectTypes();",
                                    "public"
                            ),

                            new ClassFile.MethodHolder(
                                    "getByCode",
                                    "static std::optional<SigTypeEnum> getByCode(int code);",
                                    "public"
                            )
                    )),
            MsgType.class, Map.entry(
                    Collections.EMPTY_LIST,
                    List.of(
                            new ClassFile.MethodHolder(
                                    "checkSupportedProto",
                                    "bool checkSupportedProto(ProtoEnum proto);",
                                    "public"
                            )
                    )),
            FreqScanResult.class, Map.entry(
                    Collections.EMPTY_LIST,
                    List.of(
                            new ClassFile.MethodHolder(
                                    "softEquals",
                                    "bool softEquals(std::shared_ptr<FreqScanResult> other, int maxDeltaRssi = 1);",
                                    "public"
                            )
                    ))
    );

    /**
     * Returns the same map instance on every call. Because Map.of made it unmodifiable, put or
     * remove on it throws UnsupportedOperationException, and get on a class outside the four keys
     * returns null.
     */
    public static Map<Class, Map.Entry<List<String>, List<ClassFile.MethodHolder>>> getCustomMethods() {
        return customMethods;
    }
}
