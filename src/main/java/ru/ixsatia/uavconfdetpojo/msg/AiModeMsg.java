/*
 * Switches the AI mode on or off for a frequency band, using one AI_MODE message type for both
 * cases. The constructor stores the flag and both bounds as given. offMsg supplies the switch-off
 * form, so callers need not pick bounds.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Switches AI mode over [freqMinMHz, freqMaxMHz]; the device then sends AI_DATA.
 */
@UavDoc("Включение/выключение режима ИИ")
public class AiModeMsg extends Msg {

    @UavDoc("Режим ИИ включен")
    boolean on;
    /**
     * Only meaningful with on set; offMsg leaves this at 0 along with freqMaxMHz.
     */
    @UavDoc(value = "Нижняя граница частот", unit = "МГц")
    float freqMinMHz;
    @UavDoc(value = "Верхняя граница частот", unit = "МГц")
    float freqMaxMHz;

    /**
     * The bounds are taken in MHz and stored without reordering. For example, (true, 2400, 2500)
     * turns the mode on for 2400 to 2500 MHz.
     */
    public AiModeMsg(boolean on, float freqMinMHz, float freqMaxMHz) {
        super(MsgType.AI_MODE);
        this.on = on;
        this.freqMinMHz = freqMinMHz;
        this.freqMaxMHz = freqMaxMHz;
    }

    /**
     * AI mode off, both bounds 0.
     */
    public static AiModeMsg offMsg() {
        return new AiModeMsg(false, 0, 0);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public float getFreqMinMHz() {
        return freqMinMHz;
    }

    public void setFreqMinMHz(float freqMinMHz) {
        this.freqMinMHz = freqMinMHz;
    }

    public float getFreqMaxMHz() {
        return freqMaxMHz;
    }

    public void setFreqMaxMHz(float freqMaxMHz) {
        this.freqMaxMHz = freqMaxMHz;
    }
}
