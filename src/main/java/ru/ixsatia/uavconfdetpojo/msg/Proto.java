/*
 * Maps each detector project variant to a fixed set of capabilities: master frequency ranges, the
 * frequency modes flattened from those ranges, AI prior classes, signal types, and hardware flags
 * for multiblock, sound and vibration, headphone EW output and EW targeting by frequency range.
 * Each capability query is a switch that lists all 32 constants and throws
 * IncompatibleClassChangeError after the switch. A new constant must therefore be added to every
 * switch, or those queries throw for it at run time. byConfig picks the variant from a
 * configuration message and falls back to A1. supported leaves the decision to the message type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import ru.ixsatia.uavconfdetpojo.AiPrior;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;

/**
 * Текущий сделанный функционал - логическая разбивка проектов детекторов. <br/>
 * Не путать с реальными физическими типами детекторов (Bort и ему подобные)
 */
public enum Proto {
    /**
     * The string passed to each constant is only a readable description, returned by getDesc.
     * Every capability comes from the switches below, not from this text.
     */
    A1("Alissum v1-5 (2.4 4.9 5.8)"),
    A6("Alissum v6 (2.4 4.9 5.8) + AI_priors + SDR_MODE"),
    A7("Alissum v7-... (1.2 2.4 4.9 5.8) + AI_priors + SDR_MODE + ..."),
    A7EW("Alissum v7-... (1.2 2.4 4.9 5.8) + AI_priors + SDR_MODE + EW + ..."),
    A7EWL("Alissum v7-... (1.2 2.4 4.9 5.8) + AI_priors + SDR_MODE + EW + LOG ..."),
    A7TT("Alissum v7-... (1.2 2.4 4.9 5.8) + turtle version"),
    A8("Alissum v8"),
    A8TT("Alissum v8 + turtle version"),
    A8E("Alissum v8 -  400-6900"),
    A8BGA("Alissum v8 Bort Gloria Air version"),
    A8EE("Alissum v8 + Extends Ranges"),
    A8BEE("Alissum v8 Bort Gloria Air + Extends Ranges version"),
    A8EEF("Alissum v8 + Extends Ranges + Fine freqs"),
    A8EEFS("Alissum v8 + Extends Ranges + Fine freqs + SIG_TYPES"),
    A8EF("Alissum v8 -  400-6900 + Fine freqs"),
    A8EFS("Alissum v8 -  400-6900 + Fine freqs + SIG_TYPES"),
    A8TTSPB("Alissum v8 + turtle version + Piter EW"),

    AMK("Alissum MK"),
    A8DEEF("Alissum v8 + Down diap + Extends Ranges + Fine freqs"),

    A8DEEFR("Alissum v8 + Down diap + Extends Ranges + Fine freqs + switch radio receiver"),
    A8DEEFRS("Alissum v8 + Down diap + Extends Ranges + Fine freqs + switch radio receiver + SIG_TYPES"),
    A8G12("Alissum v8 + Down diap + Extends Ranges + Fine freqs + switch radio receiver + up to 12G"),
    AMKR("Alissum MK + switch radio receiver"),
    AMKRS("Alissum MK + switch radio receiver + SIG_TYPES"),

    A8DEEFREE("Alissum v8 + Down diap + Extends Ranges + Fine freqs + switch radio receiver + Extends Ranges x2"),
    A8DEEFREES("Alissum v8 + Down diap + Extends Ranges + Fine freqs + switch radio receiver + Extends Ranges x2 + SIG_TYPES"),

    AVN("Alissum VN"),
    AVNS("Alissum VN + SIG_TYPES"),
    ASK("Alissum SK"),
    A8DEEFREESB("Alissum v8 + Down diap + Extends Ranges + Fine freqs + switch radio receiver + Extends Ranges x2 + SIG_TYPES + BLE"),
    AMKREES("Alissum MK + switch radio receiver + Extends Ranges x2 + SIG_TYPES"),
    AVNEES("Alissum VN + Extends Ranges x2 + SIG_TYPES");
    /**
     * Set once by the constructor and read through getDesc.
     */
    String desc;

    Proto(String desc) {
        this.desc = desc;
    }

    /**
     * Builds a new array on each call, so a caller may change it without affecting later calls.
     * The count grows with the variant: A1 and A6 get three ranges and the A7 group four. A8 gets
     * six and the A8EE group seven. The list headed by AMK and A8G12 get eight each, and the
     * A8DEEFREE group gets ten. A8G12 differs from the AMK list only in its last range.
     */
    public MasterFreqMode[] getMasterModes() {
        switch (this) {
            case A1:
            case A6:
                return new MasterFreqMode[]{MasterFreqMode.R_2400, MasterFreqMode.R_4900, MasterFreqMode.R_5800};
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
                return new MasterFreqMode[]{MasterFreqMode.R_1200, MasterFreqMode.R_2400, MasterFreqMode.R_4900, MasterFreqMode.R_5800};
            case A8:
                return new MasterFreqMode[]{MasterFreqMode.R8_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900, MasterFreqMode.R8_5800};
            case A8TT:
                return new MasterFreqMode[]{MasterFreqMode.R8TT_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900, MasterFreqMode.R8_5800};
            case A8E:
            case A8EF:
            case A8EFS:
                return new MasterFreqMode[]{MasterFreqMode.R8E_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900, MasterFreqMode.R8E_5800};
            case A8BGA:
                return new MasterFreqMode[]{MasterFreqMode.R8BGA_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900, MasterFreqMode.R8_5800};
            case A8EE:
            case A8EEF:
            case A8EEFS:
                return new MasterFreqMode[]{MasterFreqMode.R8E_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900, MasterFreqMode.R8EE_5800, MasterFreqMode.R8_7200};
            case A8BEE:
                return new MasterFreqMode[]{MasterFreqMode.R8BGA_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900, MasterFreqMode.R8EE_5800, MasterFreqMode.R8_7200};

            case AMK:
            case AMKR:
            case A8DEEF:
            case A8TTSPB:
            case A8DEEFR:
            case AMKRS:
            case A8DEEFRS:
            case AVN:
            case AVNS:
            case ASK:
                return new MasterFreqMode[]{MasterFreqMode.R8D_500, MasterFreqMode.R8D_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900,
                        MasterFreqMode.R8EE_5800, MasterFreqMode.R8_7200};

            case A8G12:
                return new MasterFreqMode[]{MasterFreqMode.R8D_500, MasterFreqMode.R8D_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900,
                        MasterFreqMode.R8EE_5800, MasterFreqMode.R8G12_7200};

            case A8DEEFREE:
            case A8DEEFREES:
            case A8DEEFREESB:
            case AMKREES:
            case AVNEES:
                return new MasterFreqMode[]{MasterFreqMode.R8D_500, MasterFreqMode.R8D_1200, MasterFreqMode.R8_2400, MasterFreqMode.R8_3300, MasterFreqMode.R8_4500, MasterFreqMode.R8_4900,
                        MasterFreqMode.R8EE_5800, MasterFreqMode.R8D12_7200, MasterFreqMode.R8_9000, MasterFreqMode.R8_11000};

        }
        // Reached only for a constant missing from the cases above. Every current constant is
        // listed, so a new constant must be added here or every call for it throws.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Все возможные поддерживаемые режимы данного класса борта
     */
    public FreqMode[] getFreqModes() {
        // Concatenates the modes of each master range in the order getMasterModes lists them. For
        // A1 that is the modes of R_2400, then R_4900, then R_5800. Null entries are dropped by
        // the filter, and the array is rebuilt on every call.
        return Arrays.stream(getMasterModes()).filter(Objects::nonNull).flatMap(m -> Arrays.stream(m.getModes())).toArray(FreqMode[]::new);
    }

    /**
     * Поддерживаемые классы искусственного интеллекта для алгоритмов распознавания целей
     */
    public AiPrior[] getAiPriors() {
        // Only A1 gets an empty array. All other variants return the same three priors, DEFAULT,
        // FIELD and CITY, spread over two case groups that currently give identical results.
        switch (this) {
            case A1:
                return new AiPrior[]{};

            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
                return new AiPrior[]{AiPrior.DEFAULT, AiPrior.FIELD, AiPrior.CITY};

            case A8:
            case A8TT:
            case A8E:
            case A8EF:
            case A8EFS:
            case A8BGA:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8BEE:
            case AMK:
            case AMKR:
            case A8DEEF:
            case A8TTSPB:
            case A8DEEFR:
            case AMKRS:
            case A8DEEFRS:
            case AVN:
            case AVNS:
            case ASK:
            case A8G12:
            case A8DEEFREE:
            case A8DEEFREES:
            case A8DEEFREESB:
            case AMKREES:
            case AVNEES:
                return new AiPrior[]{AiPrior.DEFAULT, AiPrior.FIELD, AiPrior.CITY};
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * True only for A7TT, A8TT and the four AMK variants. A8TTSPB returns false, even though its
     * description also names the turtle version.
     */
    public boolean isMultiblockDevice() {
        switch (this) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
                return false;
            case A7TT:
            case A8TT:
            case AMK:
            case AMKR:
            case AMKRS:
            case AMKREES:
                return true;
            case A8:
            case A8E:
            case A8EF:
            case A8EFS:
            case A8BGA:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8BEE:
            case A8DEEF:
            case A8TTSPB:
            case A8DEEFR:
            case A8DEEFRS:
            case AVN:
            case AVNS:
            case ASK:
            case A8G12:
            case A8DEEFREE:
            case A8DEEFREES:
            case A8DEEFREESB:
            case AVNEES:
                return false;
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * False for A7TT, A8TT, the two Bort Gloria Air variants, A8TTSPB, the four AMK variants and
     * the three AVN variants. True for the other fifteen, ASK among them.
     */
    public boolean isSoundAndVibro() {
        switch (this) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
                return true;
            case A7TT:
            case A8TT:
            case A8BGA:
            case A8BEE:
            case AMK:
            case AMKR:
            case A8TTSPB:
            case AMKRS:
            case AVN:
            case AVNS:
            case AMKREES:
            case AVNEES:
                return false;
            case A8:
            case A8E:
            case A8EF:
            case A8EFS:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8DEEF:
            case A8DEEFR:
            case A8DEEFRS:
            case ASK:
            case A8G12:
            case A8DEEFREE:
            case A8DEEFREES:
            case A8DEEFREESB:
                return true;
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * Matches isSoundAndVibro except that A1, A6 and ASK return false here, so neither flag can
     * stand in for the other.
     */
    public boolean isHeadphoneEwOut() {
        switch (this) {
            case A1:
            case A6:
                return false;
            case A7:
            case A7EW:
            case A7EWL:
                return true;
            case A7TT:
            case A8TT:
            case A8BGA:
            case A8BEE:
            case AMK:
            case AMKR:
            case A8TTSPB:
            case AMKRS:
            case AVN:
            case AVNS:
            case ASK:
            case AMKREES:
            case AVNEES:
                return false;
            case A8:
            case A8E:
            case A8EF:
            case A8EFS:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8DEEF:
            case A8DEEFR:
            case A8DEEFRS:
            case A8G12:
            case A8DEEFREE:
            case A8DEEFREES:
            case A8DEEFREESB:
                return true;
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * Bort или Plug-EW
     */
    public boolean ewTargetsByFreqRange() {
        // True for the first seventeen declared constants, A1 through A8TTSPB, and false for AMK
        // and every constant declared after it.
        switch (this) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
            case A8:
            case A8TT:
            case A8E:
            case A8EF:
            case A8EFS:
            case A8BGA:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8BEE:
            case A8TTSPB:
                return true;

            case AMK:
            case AMKR:
            case A8DEEF:
            case A8DEEFR:
            case AMKRS:
            case A8DEEFRS:
            case AVN:
            case AVNS:
            case ASK:
            case A8G12:
            case A8DEEFREE:
            case A8DEEFREES:
            case A8DEEFREESB:
            case AMKREES:
            case AVNEES:
                return false;
        }
        throw new IncompatibleClassChangeError();
    }


    /**
     * Какие типы сигналов на выбор поддерживаются архитектурой детектора в целом.
     */
    public Set<SigType> getSigTypes() {
        // Every variant supports FPV, DIG and WIFI. The nine variants whose description mentions
        // SIG_TYPES, plus ASK, also get WIFINS. Set.of returns an immutable set, so callers cannot
        // add to the result.
        switch (this) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
            case A8:
            case A8TT:
            case A8E:
            case A8EF:
            case A8BGA:
            case A8EE:
            case A8EEF:
            case A8BEE:
            case AMK:
            case AMKR:
            case A8DEEF:
            case A8TTSPB:
            case A8DEEFR:
            case AVN:
            case A8G12:
            case A8DEEFREE:
                return Set.of(SigType.FPV, SigType.DIG, SigType.WIFI);

            case A8EFS:
            case A8EEFS:
            case AMKRS:
            case A8DEEFRS:
            case AVNS:
            case ASK:
            case A8DEEFREES:
            case A8DEEFREESB:
            case AMKREES:
            case AVNEES:
                return Set.of(SigType.FPV, SigType.DIG, SigType.WIFI, SigType.WIFINS);
        }
        throw new IncompatibleClassChangeError();
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Фиче_логика исходя из БЭК протокола
     */
    public boolean supported(MsgType msgType) {
        // Hands the check to the message type, so the per-type rules live in MsgType. A null
        // msgType throws NullPointerException here.
        return msgType.checkSupportedProto(this);
    }

    /**
     * Протокол из конфигурации, по умолчанию A1
     */
    public static Proto byConfig(ConfigMsg cofigMsg) {
        // A null message and a message without a proto both map to A1. For example, an empty
        // config yields three master ranges and no AI priors.
        if (cofigMsg == null || cofigMsg.getProto() == null)
            return A1;
        return cofigMsg.getProto();
    }

}
