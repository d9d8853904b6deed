/*
 * Detector state reply: the operating mode, the tracked signal's type, frequency, level and
 * detection count, and the ewPower flag. One constructor sets all six fields and fixes the type as
 * FB_STATE. Each field also has its own getter and setter, so a receiver can read or rebuild the
 * state one field at a time.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.FbMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Answer to GET_FB_STATE: the mode and the signal currently tracked.
 */
@UavDoc("Состояние детектора")
public class FbStateMsg extends Msg {

    @UavDoc("Режим работы")
    FbMode mode;
    @UavDoc("Тип обнаруженного сигнала")
    SigType sigType;
    /**
     * In MHz, the same unit used by the block-range and AI-range messages.
     */
    @UavDoc(value = "Частота обнаруженного сигнала", unit = "МГц")
    float freqMHz;
    @UavDoc("Состояние РЭБ")
    boolean ewPower;
    @UavDoc("Количество обнаружений")
    int cnt;
    /**
     * In dBm, so a larger number means a stronger signal; for example, -40 is stronger than -70.
     */
    @UavDoc(value = "Уровень сигнала", unit = "дБм")
    float rssi;

    /**
     * Parameter order is mode, sigType, freqMHz, ewPower, cnt, rssi. freqMHz and rssi are both
     * float, so passing them in swapped positions still compiles.
     */
    public FbStateMsg(FbMode mode, SigType sigType, float freqMHz, boolean ewPower, int cnt, float rssi) {
        super(MsgType.FB_STATE);
        this.mode = mode;
        this.sigType = sigType;
        this.freqMHz = freqMHz;
        this.ewPower = ewPower;
        this.cnt = cnt;
        this.rssi = rssi;
    }

    public FbMode getMode() {
        return mode;
    }

    public void setMode(FbMode mode) {
        this.mode = mode;
    }

    public SigType getSigType() {
        return sigType;
    }

    public void setSigType(SigType sigType) {
        this.sigType = sigType;
    }

    public float getFreqMHz() {
        return freqMHz;
    }

    public void setFreqMHz(float freqMHz) {
        this.freqMHz = freqMHz;
    }

    public boolean isEwPower() {
        return ewPower;
    }

    public void setEwPower(boolean ewPower) {
        this.ewPower = ewPower;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public float getRssi() {
        return rssi;
    }

    public void setRssi(float rssi) {
        this.rssi = rssi;
    }
}
