/*
 * Lists message types, pairing each with its Msg class and the Proto versions that carry it.
 * Version support is a map of inclusive ranges, keyed by the first supported Proto and valued by
 * the last. checkSupportedProto compares these ranges by enum ordinal. A static table links each
 * response type to the request message that asks for it, which getRequestMsg reads, and getByClass
 * maps a message class back to its type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.HashMap;
import java.util.Map;

import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.msg.firm.EndFlashingMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.GetVersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.SetFactoryMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.StartFlashing;
import ru.ixsatia.uavconfdetpojo.msg.firm.ToBootloadMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.VersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.WriteFlashMsg;

public enum MsgType {

    /**
     * A constant given one Proto is supported from that Proto through the last Proto constant.
     * Each map entry whose key equals its value admits that single Proto only.
     */
    CONFIG(ConfigMsg.class, Proto.A1),
    GET_CONFIG(GetConfigMsg.class, Proto.A1),
    OK(OkMsg.class, Proto.A1),
    FAIL(FailMsg.class, Proto.A1),
    SCAN_RESULT(ScanResultMsg.class, Proto.A1),
    FREQS(FreqsMsg.class, Proto.A1),
    STATE(StateMsg.class, Proto.A1),
    GET_STATE(GetStateMsg.class, Proto.A1),
    CONFIG_RANGES(ConfigRangesMsg.class, Proto.A1),
    GET_CONFIG_RANGES(GetConfigRangesMsg.class, Proto.A1),
    SET_MASK(SetMaskMsg.class, Proto.A1),
    SET_MASK_RANGES(SetMaskRangesMsg.class, Proto.A7),
    MASK_RESULT(MaskResultMsg.class, Proto.A1),
    SCAN(ScanMsg.class, Proto.A1),
    TO_BOOTLOAD(ToBootloadMsg.class, Proto.A1),
    START_FLASHING(StartFlashing.class, Proto.A1),
    WRITE_FLASH(WriteFlashMsg.class, Proto.A1),
    END_FLASHING(EndFlashingMsg.class, Proto.A1),
    SET_FACTORY(SetFactoryMsg.class, Proto.A1),
    GET_VERS(GetVersMsg.class, Proto.A1),
    VERS(VersMsg.class, Proto.A1),
    SHUTDOWN(ShutdownMsg.class, Proto.A1),
    TEST_OUTS(TestOutsMsg.class, Proto.A1),
    SDR_MODE(SdrModeMsg.class, Proto.A6),
    SDR_DATA(SdrDataMsg.class, Proto.A6),
    GET_AI_PRIOR(GetAiPriorMsg.class, Proto.A6),
    AI_PRIOR(AiPriorMsg.class, Proto.A6),
    WRITE_EXT_MEM(WriteExtMemoryMsg.class, Proto.A7),
    /**
     * This is a bounded range, supported from A7 through A7TT inclusive, so protos declared after
     * A7TT are rejected.
     */
    GET_CONFIG_FREQ_CALIB(GetConfigFreqCalibMsg.class, Proto.A7, Proto.A7TT),
    CONFIG_FREQ_CALIB(ConfigFreqCalibMsg.class, Proto.A7, Proto.A7TT),
    GET_CONFIG_A7(GetConfigA7Msg.class, Proto.A7),
    CONFIG_A7(ConfigA7Msg.class, Proto.A7),
    GET_STATE_A7(GetStateA7Msg.class, Proto.A7),
    STATE_A7(StateA7Msg.class, Proto.A7),
    TO_APP(ToAppMsg.class, Proto.A7),
    GET_EW_HARDWARE(GetEwHardwareMsg.class, Proto.A7EW),
    EW_HARDWARE(EwHardwareMsg.class, Proto.A7EW),
    GET_CONFIG_EW(GetConfigEwMsg.class, Proto.A7EW),
    CONFIG_EW(ConfigEwMsg.class, Proto.A7EW),
    SWITCH_EW_OUTPUT(SwitchEwOutputMsg.class, Proto.A7EW),
    GET_EW_OUTPUT_STATES(GetEwOutputStatesMsg.class, Proto.A7EW),
    EW_OUTPUT_STATES(EwOutputStatesMsg.class, Proto.A7EW),
    GET_FREQ_RANGE_ATTEN(GetFreqRangeAttenMsg.class, Proto.A7EW),
    FREQ_RANGE_ATTEN(FreqRangeAttenMsg.class, Proto.A7EW),
    AI_MODE(AiModeMsg.class, Proto.A7EW),
    AI_DATA(AiDataMsg.class, Proto.A7EW),
    GET_BLUETOOTH_MAC(GetBluetoothMacMsg.class, Map.of(Proto.A8DEEFREES, Proto.A8DEEFREES, Proto.A8DEEFREESB, Proto.A8DEEFREESB)),
    BLUETOOTH_MAC(BluetoothMacMsg.class, Map.of(Proto.A8DEEFREES, Proto.A8DEEFREES, Proto.A8DEEFREESB, Proto.A8DEEFREESB)),
    APPLY_EXT_MEM(ApplyExtMemoryMsg.class, Proto.A7EW),
    GET_LOG_RECORD(GetLogRecordMsg.class, Proto.A7EWL),
    LOG_RECORD(LogRecordMsg.class, Proto.A7EWL),
    USB_NODE_INIT(UsbNodeInitMsg.class, Proto.A1),
    GET_LOG_SIZE(GetLogSizeMsg.class, Proto.A7EWL),
    LOG_SIZE(LogSizeMsg.class, Proto.A7EWL),
    CLEAR_LOG(ClearLogMsg.class, Proto.A7EWL),
    BT_SLEEP(BtSleepMsg.class, Proto.A7EWL),
    GET_PULT_STATE(GetPultStateMsg.class, Map.of(
            Proto.A7TT, Proto.A7TT,
            Proto.A8TT, Proto.A8TT,
            Proto.AMK, Proto.AMK,
            Proto.AMKR, Proto.AMKR,
            Proto.AMKREES, Proto.AMKREES
    )),
    PULT_STATE(PultStateMsg.class, Map.of(
            Proto.A7TT, Proto.A7TT,
            Proto.A8TT, Proto.A8TT,
            Proto.AMK, Proto.AMK,
            Proto.AMKR, Proto.AMKR,
            Proto.AMKREES, Proto.AMKREES
    )),
    CONFIG_TT(ConfigTTMsg.class, Map.of(
            Proto.A7TT, Proto.A7TT,
            Proto.A8TT, Proto.A8TT,
            Proto.AMK, Proto.AMK,
            Proto.AMKR, Proto.AMKR,
            Proto.AMKREES, Proto.AMKREES
    )),
    GET_CONFIG_A8(GetConfigA8Msg.class, Proto.A8),
    CONFIG_A8(ConfigA8Msg.class, Proto.A8),
    GET_EPOCH(GetEpochMsg.class, Proto.A8),
    EPOCH(EpochMsg.class, Proto.A8),
    ADD_BLOCK_FREQS(AddBlockFreqsMsg.class, Proto.A8E),
    CLEAR_BLOCK_FREQS(ClearBlockFreqsMsg.class, Proto.A8E),
    FINE_MODE(FineModeMsg.class, Proto.A8EEF),
    GET_FINE_MODE(GetFineModeMsg.class, Proto.A8EEF),
    FINE_RESULT(FineResultMsg.class, Proto.A8EEF),
    GET_FB_STATE(GetFbStateMsg.class, Map.of(Proto.A8TTSPB, Proto.A8TTSPB)),
    FB_STATE(FbStateMsg.class, Map.of(Proto.A8TTSPB, Proto.A8TTSPB)),
    FB_MODE(FbModeMsg.class, Map.of(Proto.A8TTSPB, Proto.A8TTSPB)),
    GET_RF_POWER(GetRfPowerMsg.class, Proto.A8DEEFR),
    RF_POWER(RfPowerMsg.class, Proto.A8DEEFR),
    DRONE_DETECTION(DroneDetectionMsg.class, Proto.A1),
    /**
     * This is an open range from ASK to the last Proto plus six single protos that may lie outside
     * it. Any proto whose ordinal falls inside ASK through the last Proto passes even if it is not
     * listed.
     */
    GET_SIG_TYPES(GetSigTypesMsg.class, Proto.ASK, Map.of(Proto.A8EFS, Proto.A8EFS, Proto.A8EEFS, Proto.A8EEFS, Proto.A8DEEFRS, Proto.A8DEEFRS, Proto.A8DEEFREES, Proto.A8DEEFREES, Proto.AMKRS, Proto.AMKRS, Proto.AVNS, Proto.AVNS)),
    SIG_TYPES(SigTypesMsg.class, Proto.ASK, Map.of(Proto.A8EFS, Proto.A8EFS, Proto.A8EEFS, Proto.A8EEFS, Proto.A8DEEFRS, Proto.A8DEEFRS, Proto.A8DEEFREES, Proto.A8DEEFREES, Proto.AMKRS, Proto.AMKRS, Proto.AVNS, Proto.AVNS)),
    SECTOR_RESULT(SectorResultMsg.class, Map.of(Proto.ASK, Proto.ASK)),
    GET_SCAN_RESULT(GetScanResultMsg.class, Map.of(Proto.ASK, Proto.ASK)),
    GET_DET_SIGNALS(GetDetSignalsMsg.class,  Map.of(Proto.A8DEEFREESB, Proto.A8DEEFREESB)),
    DET_SIGNALS(DetSignalsMsg.class, Map.of(Proto.A8DEEFREESB, Proto.A8DEEFREESB)),
    DET_SIG_RESULT(DetSignalsResultMsg.class, Map.of(Proto.A8DEEFREESB, Proto.A8DEEFREESB));
    /**
     * Message class for this type, which getByClass searches on.
     */
    private Class<? extends Msg> clazz;
    /**
     * Each entry is an inclusive range of Proto ordinals, with the first supported Proto as key
     * and the last as value. A type is supported when any range contains the proto. Maps built
     * with Map.of are immutable.
     */
    @UavPlus("ru.ixsatia.uavconfdetpojo.msg.Proto,ru.ixsatia.uavconfdetpojo.msg.Proto")
    private Map<Proto, Proto> sinceBeforeProto;

    /**
     * Takes the last entry of Proto.values() as the upper bound, so appending a Proto constant
     * extends this type to cover it, and reordering Proto changes which types are supported.
     */
    MsgType(Class<? extends Msg> clazz, Proto sinceProto) {
        this.clazz = clazz;
        Proto[] values = Proto.values();
        this.sinceBeforeProto = Map.of(sinceProto, values[values.length - 1]);
    }

    /**
     * Both bounds are inclusive. A beforeProto declared ahead of sinceProto gives a range that
     * matches nothing.
     */
    MsgType(Class<? extends Msg> clazz, Proto sinceProto, Proto beforeProto) {
        this.clazz = clazz;
        this.sinceBeforeProto = Map.of(sinceProto, beforeProto);
    }

    /**
     * Keeps the caller's map as given, so Map.of(X, X) limits the type to X alone.
     */
    MsgType(Class<? extends Msg> clazz, Map<Proto, Proto> sinceBeforeProto) {
        this.clazz = clazz;
        this.sinceBeforeProto = sinceBeforeProto;
    }

    /**
     * Copies middleProtos into a mutable HashMap before adding the open range, because maps from
     * Map.of reject put. If sinceProto is already a key, its bound is replaced by the last Proto.
     */
    MsgType(Class<? extends Msg> clazz, Proto sinceProto, Map<Proto, Proto> middleProtos) {
        this.clazz = clazz;
        this.sinceBeforeProto = new HashMap<>(middleProtos);
        Proto[] values = Proto.values();
        this.sinceBeforeProto.put(sinceProto, values[values.length - 1]);
    }

    public Class<? extends Msg> getClazz() {
        return clazz;
    }

    /**
     * Returns the stored map itself, not a copy. The maps built with Map.of throw on modification,
     * while the HashMap from the four-argument constructor does not.
     */
    @UavPlus("ru.ixsatia.uavconfdetpojo.msg.Proto,ru.ixsatia.uavconfdetpojo.msg.Proto")
    public Map<Proto, Proto> getSinceBeforeProto() {
        return sinceBeforeProto;
    }

    /**
     * Maps a response type to the request message that asks for it. Each value is a single
     * instance created when the enum class initializes, after all constants exist.
     */
    private static final Map<MsgType, Msg> resultResponceMap = new HashMap<>() {{
        put(CONFIG, new GetConfigMsg());
        put(STATE, new GetStateMsg());
        put(CONFIG_RANGES, new GetConfigRangesMsg());
        put(VERS, new GetVersMsg());
        put(AI_PRIOR, new GetAiPriorMsg());
        put(CONFIG_FREQ_CALIB, new GetConfigFreqCalibMsg());
        put(CONFIG_A7, new GetConfigA7Msg());
        put(STATE_A7, new GetStateA7Msg());
        put(EW_HARDWARE, new GetEwHardwareMsg());
        put(CONFIG_EW, new GetConfigEwMsg());
        put(EW_OUTPUT_STATES, new GetEwOutputStatesMsg());
        put(BLUETOOTH_MAC, new GetBluetoothMacMsg());
        put(LOG_SIZE, new GetLogSizeMsg());
        put(PULT_STATE, new GetPultStateMsg());
        put(CONFIG_A8, new GetConfigA8Msg());
        put(EPOCH, new GetEpochMsg());
        put(FREQ_RANGE_ATTEN, new GetFreqRangeAttenMsg());
        put(PULT_STATE, new GetPultStateMsg());
        put(CONFIG_A8, new GetConfigA8Msg());
        put(EPOCH, new GetEpochMsg());
        put(FINE_MODE, new GetFineModeMsg());
        put(SIG_TYPES, new GetSigTypesMsg());
        put(DET_SIGNALS, new GetDetSignalsMsg());
    }};

    /**
     * Returns the same shared instance on every call for a given type. It returns null for types
     * without an entry, such as OK or SCAN.
     */
    public Msg getRequestMsg() {
        return resultResponceMap.get(this);
    }

    /**
     * Scans the constants in declaration order and returns the first whose class equals the
     * argument. It returns null when none matches, including for a null argument.
     */
    public static MsgType getByClass(Class<? extends Msg> clazz) {
        for (MsgType value : MsgType.values()) {
            if (value.getClazz().equals(clazz))
                return value;
        }
        return null;
    }

    /**
     * Compares ordinals inclusively at both ends. For CONFIG_FREQ_CALIB, A7, A7TT and any proto
     * declared between them pass, while a proto declared before A7 fails. A null proto throws
     * NullPointerException, since every constant here has at least one range.
     */
    public boolean checkSupportedProto(Proto proto) {

        return sinceBeforeProto.entrySet().stream()
                .anyMatch(p -> p.getKey().ordinal() <= proto.ordinal() && p.getValue().ordinal() >= proto.ordinal());
    }
}
