/*
 * Builds a catalogue of sample protocol messages, turns it into JSON text and files, and drives
 * C++ code generation from the same samples. getMsgs supplies the one list of sample Msg objects.
 * getTestJsons and main serialise that list with the shared pretty-printing Gson, and cppGenerate
 * passes the classes of those samples to the C++ generator. main either takes the C++ branch and
 * returns, or it runs two self-checks, reads the version resource into the static version field,
 * rebuilds an output directory named with that version, writes the dumps and docs there and zips
 * it with an external zip command. Each caller gets a fresh list from getMsgs, and some samples
 * hold the current time, so timestamps differ between calls.
 */
package ru.ixsatia.uavconfdetpojo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ru.ixsatia.uavconfdetpojo.cplus.CplusCodeGenerator;
import ru.ixsatia.uavconfdetpojo.doc.UavConfDocGenerator;
import ru.ixsatia.uavconfdetpojo.msg.AddBlockFreqsMsg;
import ru.ixsatia.uavconfdetpojo.msg.AiDataMsg;
import ru.ixsatia.uavconfdetpojo.msg.AiModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.AiPriorMsg;
import ru.ixsatia.uavconfdetpojo.msg.ApplyExtMemoryMsg;
import ru.ixsatia.uavconfdetpojo.msg.BluetoothMacMsg;
import ru.ixsatia.uavconfdetpojo.msg.BtSleepMsg;
import ru.ixsatia.uavconfdetpojo.msg.ClearBlockFreqsMsg;
import ru.ixsatia.uavconfdetpojo.msg.ClearLogMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigA8Msg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigEwMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigFreqCalibMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigRangesMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigTTMsg;
import ru.ixsatia.uavconfdetpojo.msg.Defaults;
import ru.ixsatia.uavconfdetpojo.msg.DetSignalsMsg;
import ru.ixsatia.uavconfdetpojo.msg.DetSignalsResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.DroneDetectionMsg;
import ru.ixsatia.uavconfdetpojo.msg.EpochMsg;
import ru.ixsatia.uavconfdetpojo.msg.EwHardwareMsg;
import ru.ixsatia.uavconfdetpojo.msg.EwOutputStatesMsg;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.FbModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.FbStateMsg;
import ru.ixsatia.uavconfdetpojo.msg.FineModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.FineResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.FreqRangeAttenMsg;
import ru.ixsatia.uavconfdetpojo.msg.FreqsMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetAiPriorMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetBluetoothMacMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigA8Msg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigEwMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigFreqCalibMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigRangesMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetDetSignalsMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEpochMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEwHardwareMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEwOutputStatesMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetFbStateMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetFineModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetFreqRangeAttenMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetLogRecordMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetLogSizeMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetPultStateMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetRfPowerMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetSigTypesMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetStateA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.GetStateMsg;
import ru.ixsatia.uavconfdetpojo.msg.LogRecordMsg;
import ru.ixsatia.uavconfdetpojo.msg.LogSizeMsg;
import ru.ixsatia.uavconfdetpojo.msg.MaskResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.OkMsg;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.PultStateMsg;
import ru.ixsatia.uavconfdetpojo.msg.RfPowerMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.SdrDataMsg;
import ru.ixsatia.uavconfdetpojo.msg.SdrModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.SectorResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.SetMaskMsg;
import ru.ixsatia.uavconfdetpojo.msg.SetMaskRangesMsg;
import ru.ixsatia.uavconfdetpojo.msg.ShutdownMsg;
import ru.ixsatia.uavconfdetpojo.msg.SigTypesMsg;
import ru.ixsatia.uavconfdetpojo.msg.StateA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.StateMsg;
import ru.ixsatia.uavconfdetpojo.msg.SwitchEwOutputMsg;
import ru.ixsatia.uavconfdetpojo.msg.TestOutsMsg;
import ru.ixsatia.uavconfdetpojo.msg.ToAppMsg;
import ru.ixsatia.uavconfdetpojo.msg.UsbNodeInitMsg;
import ru.ixsatia.uavconfdetpojo.msg.WriteExtMemoryMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.EndFlashingMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.GetVersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.SetFactoryMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.StartFlashing;
import ru.ixsatia.uavconfdetpojo.msg.firm.ToBootloadMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.VersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.WriteFlashMsg;

/**
 * java objects to json/binary protocol pojo-objects for UavDet project communication or configure
 */
public class App {
    /**
     * Shared by getTestJsons and main. Pretty printing makes every dumped message multi-line,
     * indented JSON.
     */
    static Gson gson = new GsonBuilder().setPrettyPrinting().create();
    // load string version from /resources
    public static String version = "unknown";

    /**
     * @return string represent all json's as example
     */
    public static String getTestJsons() {
        // Sections are appended in a fixed order: the protocol list, the enum constant lists, the
        // per-protocol ranges and lists, every sample message with its protocol support, and then
        // the defaults for each protocol.
        StringBuilder sb = new StringBuilder();

        sb.append("\nPROTOS:\n");
        for (Proto proto : Proto.values()) {
            // Each protocol prints as its enum name followed by the text from getDesc in brackets.
            sb.append(proto.name() + " [" + proto.getDesc() + "]\n");
        }
        sb.append("\n");

        // Map.of defines no iteration order, so these enum sections may come out in a different
        // order from run to run. Each entry prints the constant names of one enum class under its
        // heading.
        Map.of("MODES", DetMode.class,
                "SIG_TYPES", SigType.class,
                "HEAD_MODE", HeadMode.class,
                "CONF_PARAM_TYPE", ConfParamType.class,
                "EW_ACTIVATE", EwActivate.class,
                "EW_STATE", EwState.class,
                "IF_FILTER_MODE", IFFilterMode.class,
                "PULT_MODE", PultTTMode.class
        ).forEach((name, enumClass) -> {
            sb.append("\n" + name + ":\n");
            // getEnumConstants returns the constants of an enum class in declaration order.
            Enum[] enumConstants = enumClass.getEnumConstants();
            for (Enum constant : enumConstants) {
                sb.append(constant.name() + "\n");
            }
            sb.append("\n");
        });

        for (Proto proto : Proto.values()) {
            sb.append("[" + proto.name() + "] RANGES:\n");
            // Each frequency mode of the protocol prints as one line holding its bounds and its
            // step.
            for (FreqMode freqMode : proto.getFreqModes()) {
                float min = freqMode.getMinFreq();
                float max = freqMode.getMaxFreq();
                List<Float> freqs = freqMode.getFreqList().getFreqs();
                // The step is the gap between the first two listed frequencies, which assumes the
                // list is evenly spaced. For 5509, 5519, 5529 it is 10. A list with zero or one
                // frequency gives 0.
                float step = (freqs.size() > 1) ? freqs.get(1) - freqs.get(0) : 0;
                // %.0f rounds to whole numbers, so fractional bounds or steps appear rounded in
                // this text.
                sb.append("%s [%.0f %.0f] Δ: %.0f\n".formatted(freqMode.name(), min, max, step));
            }
            sb.append("\n");
            sb.append("[" + proto.name() + "] CFG_RAGES:\n");
            for (MasterFreqMode master : proto.getMasterModes()) {
                sb.append(master.name() + "\n");
            }
            sb.append("\n");
            sb.append("[" + proto.name() + "] AI_PRIORS:\n");
            for (AiPrior aiPrior : proto.getAiPriors()) {
                sb.append(aiPrior.name() + "\n");
            }
            sb.append("\n");
            sb.append("[" + proto.name() + "] SigTypes:\n");
            for (SigType sigType : proto.getSigTypes()) {
                sb.append(sigType.name() + "\n");
            }
            sb.append("\n");
        }

        // One block per sample. A type that appears more than once in getMsgs gets one block for
        // each sample.
        for (Msg msg : getMsgs()) {
            sb.append("\n---TYPE MSG: " + msg.getType().name() +" ---\n");
            sb.append(gson.toJson(msg) + "\n");
            sb.append("---" + msg.getType().name() + " supported protos - ");

            // Each entry maps a first supporting protocol to a last one, read below as an
            // inclusive ordinal range over Proto.values().
            Map<Proto, Proto> map = msg.getType().getSinceBeforeProto();
            // Prints ALL when a single range covers the whole enum. With N protocols, since at
            // ordinal 0 and before at N-1 give (N-1) - 0 + 1 = N. Taking toArray()[0] picks the
            // only key and the only value.
            if (map.size() == 1 &&
                    ((Proto) map.values().toArray()[0]).ordinal() - ((Proto) map.keySet().toArray()[0]).ordinal() + 1 == Proto.values().length) {
                sb.append("ALL ---\n\n");
                // Skips the bracketed per-range listing for this message.
                continue;
            }
            sb.append("[\n");
            Proto[] items = Proto.values();
            // Each range becomes one indented line of protocol names ending with a semicolon.
            // Ranges print in the map's own iteration order.
            msg.getType().getSinceBeforeProto().forEach((since, before) -> {
                sb.append("  ");
                int len = 0;
                // Both ends are inclusive. If before has a lower ordinal than since, no names are
                // printed and the line holds only the semicolon.
                for (int i = since.ordinal(); i <= before.ordinal(); ++i) {
                    String proto = items[i].name();
                    // A separator goes before every name except the first one of the range.
                    if (len != 0) {
                        sb.append(", ");
                    }
                    // len counts only name characters, not the ", " separators, so a line wraps
                    // once the names alone would pass 50. For example, with names of 20, 20 and 15
                    // characters, len reaches 40 and 40 + 15 = 55 > 50, so the break comes before
                    // the third name. The comma was appended first, so it ends the previous line.
                    if (proto.length() + len > 50) {
                        sb.append("\n    ");
                        // The continuation line counts from zero again.
                        len = 0;
                    }
                    sb.append(proto);
                    len += proto.length();
                }
                sb.append(";\n");
            });
            sb.append("]---\n\n");
        }

        sb.append("\n\n---DEFAULTS:\n\n");
        for (Proto proto : Proto.values()) {
            sb.append("---DEFAULT SETTINGS [proto: " + proto.name()+"]---\n");
            // Each default message of the protocol is printed, followed by a blank line.
            for (Msg msg : Defaults.getDefaultsMsg(proto)) {
                sb.append(gson.toJson(msg) + "\n\n");
            }
        }

        return sb.toString();
    }

    /**
     * Builds a new list on every call. List.of returns an immutable list and rejects null
     * elements, so every entry must be non-null, although a message's own fields may be null.
     * ScanResultMsg, StateMsg, ToBootloadMsg, AiModeMsg, SwitchEwOutputMsg, GetLogRecordMsg and
     * LogRecordMsg each appear twice to show variants.
     */
    public static List<Msg> getMsgs() {
        // Kept in a variable because the second ScanResultMsg below is built from this one's
        // binary form.
        ScanResultMsg scanResultMsg = new ScanResultMsg(
                List.of(
                        new FreqScanResult(2450, 20.5f, true, SigType.WIFI),
                        new FreqScanResult(2455, 0.5f, false, SigType.NONE),
                        new FreqScanResult(2460, 0.7f, false, SigType.NONE),
                        new FreqScanResult(2465, 15.4f, true, SigType.FPV)
                ),
                true,
                List.of(
                        MasterFreqMode.R_2400,
                        MasterFreqMode.R_5800
                )
        );
        // Entries built from Date().getTime() / 1000 or currentTimeMillis() / 1000 hold seconds
        // since the epoch taken at call time, so separate calls can give different JSON for them.
        // The second ScanResultMsg passes null for the result list and carries the first sample
        // packed with BinFormat.LOG_PACK and Base64-encoded, together with the range list and a
        // timestamp.
        return List.of(
                new ConfigMsg(true, true, true, 75, 100,
                        DetMode.BASE, true, true, 0,
                        FreqMode.EXT_2400, FreqMode.STD_4900),
                new OkMsg(MsgType.CONFIG),
                new FailMsg(MsgType.GET_CONFIG, "IO error"),
                new GetConfigMsg(),
                new ScanMsg(true),
                scanResultMsg,
                new ScanResultMsg(
                        null,
                        // make b64 binary string for test
                        Base64.getEncoder().encodeToString(
                                scanResultMsg.toBinaryFormat(ScanResultMsg.BinFormat.LOG_PACK)
                        ),
                        true,
                        List.of(
                                MasterFreqMode.R_2400,
                                MasterFreqMode.R_5800
                        ),
                        (new Date().getTime()) / 1000
                ),
                new FreqsMsg(
                        new FreqList(new float[]{ 5509, 5519, 5529 })
                ),
                new StateMsg(99, false),
                new StateMsg(100, 4.9f, false,
                        Map.of(
                                MasterFreqMode.R_1200, new StateRange(false, false),
                                MasterFreqMode.R_2400, new StateRange(false, false),
                                MasterFreqMode.R_4900, new StateRange(false, true),
                                MasterFreqMode.R_5800, new StateRange(true, false)
                        ),
                        36.6f),
                new GetStateMsg(),
                new GetConfigRangesMsg(),
                new ConfigRangesMsg(
                        Map.of(
                                MasterFreqMode.R_1200, new FreqModeSetting(100),
                                MasterFreqMode.R_2400, new FreqModeSetting(200),
                                MasterFreqMode.R_4900, new FreqModeSetting(220),
                                MasterFreqMode.R_5800, new FreqModeSetting(330)
                        )
                ),
                new SetMaskMsg(),
                new MaskResultMsg(true),
                new SetMaskRangesMsg(List.of(MasterFreqMode.R_1200, MasterFreqMode.R_4900)),
                new ToBootloadMsg(),
                ((Supplier<ToBootloadMsg>) () -> {
                    // The Supplier lambda lets a message that needs a setter call be built inline
                    // as one list element. This sample differs from the plain ToBootloadMsg before
                    // it only by device id 1.
                    ToBootloadMsg m = new ToBootloadMsg();
                    m.setDeviceId(1);
                    return m;
                }).get(),
                new StartFlashing("202cb962ac59075b964b07152d234b70"),
                new WriteFlashMsg("XhaptXVJUdA9z9w4O2HQ6eCj0IqIrPTxxWhIb0fGmqQ1T1SDihxrKwN1SemQX9plt/MRB6q6+NvSLRIKuk/i3hvmDNe4/hr+HYwivZSfN7oUdPp/iONW63+EFIf1h5oIPfRt9EqLm+xoJmH5uUI7SNNBzVnI8kW0Vt6jG48B/qEX4NR77M28Lqldz73nMaOeq22Y2x76NF+TDuzvdBY0wlP2jkgT66qKMiaB4A6GxYC08vP8nnIhJoLhtWnIabswOrahI7cD0qPj7zz1oHr1tOTbU7RGMOKnE6+JmWzyNVnuWzrs9IqyXx1eM328JBrlGoy2FrZNFys52vWDrVp++A=="),
                new EndFlashingMsg(),
                new SetFactoryMsg("20240123000001"),
                new GetVersMsg(),
                new VersMsg("4.0", "2.2", "4.2"),
                new ShutdownMsg(),
                new TestOutsMsg(true, false, false),
                new SdrModeMsg(4800, 20),
                new SdrDataMsg(4800, new int[]{1009, 1008, 1015, 1008, 1015, 1006, 1016, 1002, 1006, 1003, 1011, 1012, 1006, 1019, 1001, 1012, 1010, 1010, 1011, 1002}),
                new GetAiPriorMsg(),
                new AiPriorMsg(AiPrior.CITY),
                new WriteExtMemoryMsg(65535, "0LrQvtGA0LDQsdC70Lgg0LvQsNCy0LjRgNC+0LLQsNC70Lgg0LvQsNCy0LjRgNC+0LLQsNC70LgK"),
                new ApplyExtMemoryMsg(),
                new GetConfigFreqCalibMsg(),
                new ConfigFreqCalibMsg(Map.of(
                        MasterFreqMode.R_1200, new FreqCalib(
                                new float[] { 830, 840, 850, 860, 870 },
                                new int[] { 600, 650 , 660, 640, 620 }
                        ),
                        MasterFreqMode.R_2400, new FreqCalib(
                                new float[] { 2350, 2360, 2370, 2380, 2390 },
                                new int[] { 700, 750 , 760, 740, 720 }
                        ),
                        MasterFreqMode.R_4900, new FreqCalib(
                                new float[] { 4800, 4810, 4820, 4830, 4840 },
                                new int[] { 670, 700 , 710, 690, 670 }
                        ),
                        MasterFreqMode.R_5800, new FreqCalib(
                                new float[] { 5725, 5735, 5745, 5755, 5765 },
                                new int[] { 570, 500 , 510, 590, 570 }
                        )
                )),
                new GetConfigA7Msg(),
                new ConfigA7Msg(
                        true,
                        60,
                        20,
                        75,
                        HeadMode.EW_CONTROL, true, -8, -94
                ),
                new GetStateA7Msg(),
                new StateA7Msg(true, "AA:BB:CC:11:22:33"),
                new ToAppMsg(),
                new GetEwHardwareMsg(),
                new EwHardwareMsg(List.of(
                        new EwOutput(0, "out0", "Реле №1", Collections.EMPTY_LIST),
                        new EwOutput(1, "out1", "Реле №2", null),
                        new EwOutput(2, "gen", "Генератор", List.of(
                                new ConfParam("freq", "Частота, МГц", ConfParamType.NUMBER, 2000d, 3400d, null),
                                new ConfParam("band", "Полоса, МГц", ConfParamType.NUMBER, 0.1d, 20d, null),
                                new ConfParam("eco", "Экономичный режим", ConfParamType.BOOLEAN, null, null, null),
                                new ConfParam("sigType", "Тип сигнала", ConfParamType.STRING, null, null, "WHITE|DRV|IMPULSE")
                        ))
                )),
                new GetConfigEwMsg(),
                new ConfigEwMsg(List.of(
                        new EwTarget(2401f, 2405f , SigType.NONE, 4, -90, 0, EwActivate.TIMEOUT, 20, 0, null),
                        new EwTarget(2431f, 2435.5f , SigType.FPV, 20, -87, 1, EwActivate.ALWAYS, null, 1, null),
                        new EwTarget(3231.5f, 3233.5f , SigType.DIG, 0, -92, 0, EwActivate.ALWAYS, null, 2,
                                Map.of("freq", 3232.f,
                                        "band", 2.f,
                                        "eco", false,
                                        "sigType", "IMPULSE"
                                )
                        )
                )),
                new GetEwOutputStatesMsg(),
                new EwOutputStatesMsg(List.of(
                        new EwOutputState(0, EwState.OFF, null),
                        new EwOutputState(1, EwState.DISABLE, null),
                        new EwOutputState(2, EwState.ERROR, "CAN bus error")
                )),
                new SwitchEwOutputMsg(0, true, null),
                new SwitchEwOutputMsg(2, true, Map.of(
                        "freq", 2100.f,
                        "band", 20.f,
                        "eco", true,
                        "sigType", "WHITE"
                )),
                new GetFreqRangeAttenMsg(),
                new FreqRangeAttenMsg(Map.of(
                        MasterFreqMode.R_1200, 1,
                        MasterFreqMode.R_2400, 2,
                        MasterFreqMode.R_4900, 3,
                        MasterFreqMode.R_5800, 5
                )),
                new AiModeMsg(true, 1150.f, 1170.f),
                AiModeMsg.offMsg(),
                new AiDataMsg(1155, SigType.WIFI, 0, new int[]
                        {158,115,112,115,110,112,108,126,120,112, 122,104}),
                new GetBluetoothMacMsg(),
                new BluetoothMacMsg("54:14:A7:63:AA:CE"),
                new GetLogRecordMsg(0),
                new LogRecordMsg(0, "Afln/zhqAwM+ClsJLgoVEsAKg5cAlwCXAJcAlwCXAJcAmQCXAJcAlwChAJoAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCcAJcAmgCXAJkAlwCXAJgAlwCXAJcAnACXAJoAlwCZAJkAmgCdAJ4AoACdAKEAnQCiAJ4CngCcAJsAlwCXAJcAlwCXAJcAogKyApcAlwCcAKICmwCdApoAmQCaAJoAmQCZAJgAlwCXAJcAlwCXAJgAmACXAJcAlwCXAJcAlwCXAJgAmACXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAmACXAJwAlwCXAJcAlwCXAJgAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAlwCXAJcAmACYAJcAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAJgAmACYAA=="),
                new GetLogRecordMsg(1),
                new LogRecordMsg(1, ""),
                new GetLogSizeMsg(),
                new LogSizeMsg(3072),
                new ClearLogMsg(),
                new BtSleepMsg(70, 100),
                new GetPultStateMsg(),
                new PultStateMsg(true, PultTTMode.SCAN_EW, true, true),
                new ConfigTTMsg(PultTTMode.OFF, false),
                new GetConfigA8Msg(),
                new ConfigA8Msg(IFFilterMode.BAND_LOW, 100, 500),
                new GetEpochMsg(),
                new EpochMsg(System.currentTimeMillis() / 1000, 4),
                new AddBlockFreqsMsg(5640, 5660),
                new ClearBlockFreqsMsg(),
                new GetFineModeMsg(),
                new FineModeMsg(true),
                new FineResultMsg(List.of(
                        new FreqScanResult(2453.3f, -72.5f, true, SigType.FPV),
                        new FreqScanResult(2454.8f, -80.1f, true, SigType.DIG),
                        new FreqScanResult(2467.0f, -98.9f, true, SigType.WIFI),
                        new FreqScanResult(5498.2f, -92.3f, true, SigType.FPV)
                )),
                new GetFbStateMsg(),
                new FbStateMsg(FbMode.SCAN, SigType.FPV, 3400f, false, 3, -96.1f),
                new FbModeMsg(FbMode.OFF),
                new GetRfPowerMsg(),
                new RfPowerMsg(true),
                new DroneDetectionMsg(new DroneDetection(
                        SigType.FPV,
                        1773396015L,
                        1773398318L,
                        List.of(
                                new FreqScanResult(1250.0f, -78.0f, true, SigType.FPV),
                                new FreqScanResult(1250.0f, -80.1f, true, SigType.DIG),
                                new FreqScanResult(1250.0f, -98.9f, true, SigType.WIFI)
                        ), 1250.0f, 1250.0f, 1250.0f),
                        DroneDetectionStatus.DRONE_IN
                ),
                new GetSigTypesMsg(),
                new SigTypesMsg(List.of(
                        SigType.FPV,
                        SigType.DIG,
                        SigType.WIFINS
                )),
                new SectorResultMsg(List.of(
                        new SectorScanResult(
                                new FreqScanResult(1250, -78f, true, SigType.FPV),
                                30, 35
                        ),
                        new SectorScanResult(
                                new FreqScanResult(2500, -84.2f, true, SigType.DIG),
                                280, 300
                        )
                )),
                new GetScanResultMsg(),
                new GetDetSignalsMsg(),
                new DetSignalsMsg(true),
                new DetSignalsResultMsg(
                        List.of(
                                new FreqScanResult(1250.0f, -78.0f, true, SigType.FPV),
                                new FreqScanResult(1250.0f, -80.1f, true, SigType.DIG),
                                new FreqScanResult(1250.0f, -98.9f, true, SigType.WIFI)
                        ),
                        List.of(
                                MasterFreqMode.R8_4900,
                                MasterFreqMode.R8_9000
                        ),
                        List.of(
                                MasterFreqMode.R8D_500,
                                MasterFreqMode.R8D12_7200
                        ),
                        new Date().getTime() / 1000
                )
        );
    }

    /**
     * "--cpp-gen DIR" generates C++ code only, and "--cpp-gen --cpp-tests DIR" also generates
     * tests. Any other arguments, including a lone "--cpp-gen", lead to the JSON dump, docs and
     * zip.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length > 1 && args[0].equals("--cpp-gen")) {
            // The length check makes sure args[2] exists. With only two arguments, args[1] is used
            // as the output directory whatever its text.
            if (args.length > 2 && args[1].equals("--cpp-tests")) {
                cppGenerate(args[2], true);
                return;
            }
            cppGenerate(args[1], false);
            return;
        }

        // Checks that the hex form of Util.md5("123") matches the fixed expected string before
        // anything is written. On a mismatch it prints the expected and the computed values and
        // returns with no output.
        if (!Util.toHex(Util.md5("123")).equals("202cb962ac59075b964b07152d234b70")) {
            System.err.println("MD5 algorithm error !");
            System.out.println("MD5('123')");
            System.out.println("must be: 202cb962ac59075b964b07152d234b70");
            System.out.println("calced : " + Util.toHex(Util.md5("123")));
            return;
        }
        // Applying Util.xor twice with the same key bytes must give back the original digest
        // bytes. If it does not, main stops before writing anything.
        if (!Arrays.equals(Util.xor(Util.xor(Util.md5("123"), "fDeW$3W_".getBytes()), "fDeW$3W_".getBytes()), Util.md5("123"))) {
            System.err.println("XOR algorithm error !");
            return;
        }

        // Try-with-resources closes the stream. The whole resource text becomes version, including
        // any trailing newline, and ends up in the directory name. If the resource is absent,
        // getResourceAsStream returns null and readAllBytes throws NullPointerException.
        try (var versionStream = App.class.getResourceAsStream("/version.txt")) {
            version = new String(versionStream.readAllBytes());
        }
        // The version is appended to a fixed /tmp prefix, so version "1.2" gives
        // /tmp/uavconf-jsons-1.2.
        File outDir = new File("/tmp/uavconf-jsons-" + version);
        if (outDir.exists()) {
            // Reverse-sorted paths put children before their parents, so each directory is already
            // empty when its delete runs. peek prints each path as it is handled. allMatch stops
            // at the first failed delete, leaving the remaining paths in place and printing the
            // warning.
            if (!Files.walk(Path.of(outDir.getPath()))
                    .sorted(Comparator.reverseOrder())
                    .peek(System.out::println)
                    .map(Path::toFile)
                    .allMatch(File::delete)) {
                System.err.println("WARN: cant remove outDir: " + outDir.getPath());
            }
        }

        // A failed mkdir only warns. If the directory is then missing, the writes below throw
        // IOException out of main.
        if (!outDir.mkdir()) {
            System.err.println("WARN: cant create outDir: " + outDir.getPath());
        }

        Path tmpJsonsFilePath = Path.of(outDir.getPath(), "all-jsons.txt");
        // all-jsons.txt receives the full catalogue text from getTestJsons.
        Files.writeString(tmpJsonsFilePath, getTestJsons());
        // Calls getMsgs again, so time-based values can differ from those in all-jsons.txt. Files
        // are named by type name, so a type sampled twice is written twice and its file keeps the
        // later sample in getMsgs order.
        for (Msg msg : getMsgs()) {
            Files.writeString(Path.of(outDir.getPath(), msg.getType().name() + ".txt"), gson.toJson(msg));
        }

        // The doc and CSV generators write into the same directory after the JSON files, so the
        // zip below picks up their output too.
        UavConfDocGenerator.printMsgsDoc(outDir);
        UavConfDocGenerator.printMsgsCsv(outDir);

        // Runs the external zip command, which must be on the PATH. The archive is written beside
        // the directory as its path plus ".zip". The process's output streams are not read.
        Process proc = new ProcessBuilder("zip", "-r",
                outDir.getPath() + ".zip",
                outDir.getPath()
        ).start();
        // waitFor blocks until zip exits and returns its exit code, which is printed.
        System.out.println("zip result: " + proc.waitFor());
    }

    /**
     * Collects the runtime class of each sample message in getMsgs order, with repeats for types
     * sampled twice. It then adds UsbNodeInitMsg, which has no sample, and hands the class list
     * and directory to the generator. The mkdir result is ignored, so an existing directory is
     * reused.
     */
    public static void cppGenerate(String outDir, boolean genTest) {
        new File(outDir).mkdir();
        CplusCodeGenerator gen = new CplusCodeGenerator();
        List<Class> cls = new ArrayList<>();
        List<Msg> msgs = getMsgs();
        msgs.forEach(m -> cls.add(m.getClass()));
        cls.add(UsbNodeInitMsg.class);
        gen.parse(cls, outDir);
        // Only the "--cpp-tests" form of main sets genTest, adding test generation after the parse
        // step.
        if (genTest) {
            // Uses the same msgs list as the class scan, so the parse tests see the exact sample
            // values, including the time-based ones. Runs first, so the tests' CMakeLists lists it.
            gen.generateJsonParseTests(msgs, outDir);
            gen.generateTests(outDir);
        }
    }
}
