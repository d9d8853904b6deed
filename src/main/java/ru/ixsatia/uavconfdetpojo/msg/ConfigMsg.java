/*
 * Main device configuration: indication, detection mode and switches, attenuation, enabled
 * frequency modes, and read-only device information. Every constructor ends in the no-argument
 * one, so each sets the CONFIG type exactly once. The varargs form copies its modes and then
 * delegates to the List form. getDefault builds factory settings from a Proto's master modes, and
 * isSupport asks Proto.byConfig whether a message type applies to this config.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixsatia.uavconfdetpojo.DetMode;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.cplus.UavOptional;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Main device configuration. proto, hwVers, bootVers, fwVers and md5Serial are filled by the
 * device; the app sends them back null, and Gson then leaves them out.
 */
@UavDoc("Установка конфигурации устройства")
public class ConfigMsg extends Msg {

    @UavDoc("Светодиодная индикация")
    boolean indLed;
    @UavDoc("Звуковая индикация")
    boolean indSnd;
    @UavDoc("Вибрация")
    boolean indVibro;
    /**
     * Percent levels stored as given. The no-argument constructor leaves both at 0; getDefault
     * sets both to 100.
     */
    @UavDoc(value = "Яркость светодиодной индикации", unit = "%")
    int indLedLvl;
    @UavDoc(value = "Громкость звуковой индикации", unit = "%")
    int indSndLvl;
    /**
     * The no-argument constructor leaves this null; getDefault uses DetMode.BASE.
     */
    @UavDoc("Режим работы детектора")
    DetMode mode;
    @UavDoc("Детектирование WiFi")
    boolean wifiDet;
    @UavDoc("Детектирование цифровых сигналов БПЛА")
    boolean uavDet;
    /**
     * Decibels; getDefault uses 0, meaning no attenuation.
     */
    @UavDoc(value = "Ослабление входного сигнала", unit = "дБ")
    int atten;
    /**
     * Starts as an empty modifiable list, so a config built with the no-argument constructor has
     * no ranges rather than null. The List constructor replaces this with the caller's list.
     */
    @UavPlus("ru.ixsatia.uavconfdetpojo.FreqMode")
    @UavDoc("Включенные частотные режимы")
    List<FreqMode> ranges = new ArrayList<>();
    /**
     * Only getDefault and setProto assign this. The constructors used for sending leave it null.
     */
    @UavDoc("Протокол устройства, только чтение")
    @UavOptional
    Proto proto;
    @UavDoc("Версия аппаратной части, только чтение")
    String hwVers;
    @UavDoc("Версия загрузчика, только чтение")
    String bootVers;
    @UavDoc("Версия прошивки, только чтение")
    String fwVers;
    @UavDoc("Серийный номер (md5), только чтение")
    String md5Serial;

    /**
     * Everything off and zero, mode and proto null, no ranges.
     */
    public ConfigMsg() {
        super(MsgType.CONFIG);
    }

    /**
     * The ranges list is stored as given.
     */
    public ConfigMsg(boolean indLed, boolean indSnd, boolean indVibro, int indLedLvl, int indSndLvl, DetMode mode, boolean wifiDet, boolean uavDet, int atten, List<FreqMode> ranges) {
        // this() sets the CONFIG type first. proto and the four version strings stay null on this
        // path.
        this();
        this.indLed = indLed;
        this.indSnd = indSnd;
        this.indVibro = indVibro;
        this.indLedLvl = indLedLvl;
        this.indSndLvl = indSndLvl;
        this.mode = mode;
        this.wifiDet = wifiDet;
        this.uavDet = uavDet;
        this.atten = atten;
        this.ranges = ranges;
    }

    /**
     * The ranges are copied into a new modifiable list.
     */
    public ConfigMsg(boolean indLed, boolean indSnd, boolean indVibro, int indLedLvl, int indSndLvl, DetMode mode, boolean wifiDet, boolean uavDet, int atten, FreqMode... ranges) {
        // Arrays.asList gives a fixed-size view of the array; wrapping it in ArrayList lets
        // callers add or remove ranges later. For example, two FreqMode arguments give a list of
        // size 2 that can still grow.
        this(indLed, indSnd, indVibro, indLedLvl, indSndLvl, mode, wifiDet, uavDet, atten, new ArrayList<>(Arrays.asList(ranges)));
    }

    /**
     * Factory settings for a protocol: all indication on at full level, base mode, WiFi and UAV
     * detection on, no attenuation, every band of the protocol in its widest mode.
     */
    public static ConfigMsg getDefault(Proto proto) {
        // Adds one FreqMode per master mode, in the order getMasterModes returns them. For
        // example, a protocol with three master modes gives three ranges, each from
        // getMaxRangeFreqMode.
        List<FreqMode> ranges = new ArrayList<>();
        for (MasterFreqMode master : proto.getMasterModes()) {
            ranges.add(master.getMaxRangeFreqMode());
        }
        // proto is assigned after construction because no constructor takes it. hwVers, bootVers,
        // fwVers and md5Serial stay null.
        ConfigMsg config = new ConfigMsg(true, true, true, 100, 100, DetMode.BASE, true, true, 0, ranges);
        config.proto = proto;
        return config;
    }

    /**
     * Asks the protocol of this config, A1 when it is unknown.
     */
    public boolean isSupport(MsgType msgType) {
        // Goes through Proto.byConfig on every call rather than caching a result.
        return Proto.byConfig(this).supported(msgType);
    }

    public boolean isIndLed() {
        return indLed;
    }

    public void setIndLed(boolean indLed) {
        this.indLed = indLed;
    }

    public boolean isIndSnd() {
        return indSnd;
    }

    public void setIndSnd(boolean indSnd) {
        this.indSnd = indSnd;
    }

    public boolean isIndVibro() {
        return indVibro;
    }

    public void setIndVibro(boolean indVibro) {
        this.indVibro = indVibro;
    }

    public int getIndLedLvl() {
        return indLedLvl;
    }

    public void setIndLedLvl(int indLedLvl) {
        this.indLedLvl = indLedLvl;
    }

    public int getIndSndLvl() {
        return indSndLvl;
    }

    public void setIndSndLvl(int indSndLvl) {
        this.indSndLvl = indSndLvl;
    }

    public DetMode getMode() {
        return mode;
    }

    public void setMode(DetMode mode) {
        this.mode = mode;
    }

    public boolean isWifiDet() {
        return wifiDet;
    }

    public void setWifiDet(boolean wifiDet) {
        this.wifiDet = wifiDet;
    }

    public boolean isUavDet() {
        return uavDet;
    }

    public void setUavDet(boolean uavDet) {
        this.uavDet = uavDet;
    }

    public int getAtten() {
        return atten;
    }

    public void setAtten(int atten) {
        this.atten = atten;
    }

    /**
     * Returns the stored list itself, so changes made through it change this config's ranges.
     */
    public List<FreqMode> getRanges() {
        return ranges;
    }

    public void setRanges(List<FreqMode> ranges) {
        this.ranges = ranges;
    }

    public Proto getProto() {
        return proto;
    }

    public void setProto(Proto proto) {
        this.proto = proto;
    }

    public String getHwVers() {
        return hwVers;
    }

    public void setHwVers(String hwVers) {
        this.hwVers = hwVers;
    }

    public String getBootVers() {
        return bootVers;
    }

    public void setBootVers(String bootVers) {
        this.bootVers = bootVers;
    }

    public String getFwVers() {
        return fwVers;
    }

    public void setFwVers(String fwVers) {
        this.fwVers = fwVers;
    }

    public String getMd5Serial() {
        return md5Serial;
    }

    public void setMd5Serial(String md5Serial) {
        this.md5Serial = md5Serial;
    }
}
