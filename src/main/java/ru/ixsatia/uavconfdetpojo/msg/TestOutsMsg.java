/*
 * Message of type TEST_OUTS that carries one on/off flag each for the LED, sound and vibration
 * outputs. The constructor sets all three at once, and the setters change them one by one before
 * sending.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Switches the indication outputs by hand, to test them.
 */
@UavDoc("Проверка выходов индикации")
public class TestOutsMsg extends Msg {

    @UavDoc("Светодиодная индикация")
    boolean led;
    @UavDoc("Звуковая индикация")
    boolean snd;
    @UavDoc("Вибрация")
    boolean vibro;

    /**
     * The three flags do not depend on each other, so any combination, all false included, is a
     * valid message.
     */
    public TestOutsMsg(boolean led, boolean snd, boolean vibro) {
        super(MsgType.TEST_OUTS);
        this.led = led;
        this.snd = snd;
        this.vibro = vibro;
    }

    public boolean isLed() {
        return led;
    }

    public void setLed(boolean led) {
        this.led = led;
    }

    public boolean isSnd() {
        return snd;
    }

    public void setSnd(boolean snd) {
        this.snd = snd;
    }

    public boolean isVibro() {
        return vibro;
    }

    public void setVibro(boolean vibro) {
        this.vibro = vibro;
    }
}
