/*
 * Carries the pult state as a PULT_STATE message: sound indication, link to the detection block,
 * mode and EW power, each with a plain getter and setter. Every constructor chains back to the
 * no-argument one, so the message type is always set first.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.PultTTMode;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка A8 конфигурации устройства")
public class PultStateMsg extends Msg {
    /**
     * Starts true, so sound stays on unless the four-argument constructor or setSnd changes it.
     */
    @UavDoc("Звуковая индикация пульта")
    boolean snd = true;
    @UavDoc("Состояние связи с блоком детекции")
    boolean link;
    @UavDoc("Режим пульта")
    PultTTMode mode;
    @UavDoc("Состояние РЭБ")
    boolean ewPower;

    public PultStateMsg() {
        super(MsgType.PULT_STATE);
    }

    public PultStateMsg(boolean link, PultTTMode mode, boolean ewPower) {
        this();
        this.link = link;
        this.mode = mode;
        this.ewPower = ewPower;
    }

    /**
     * Runs the three-argument constructor first, then overrides the true default of snd.
     */
    public PultStateMsg(boolean link, PultTTMode mode, boolean ewPower, boolean snd) {
        this(link, mode, ewPower);
        this.snd = snd;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public PultTTMode getMode() {
        return mode;
    }

    public void setMode(PultTTMode mode) {
        this.mode = mode;
    }

    public boolean isEwPower() {
        return ewPower;
    }

    public void setEwPower(boolean ewPower) {
        this.ewPower = ewPower;
    }

    public boolean isSnd() {
        return snd;
    }

    public void setSnd(boolean snd) {
        this.snd = snd;
    }
}
