package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.PultTTMode;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Remote control (pult) settings; PULT_STATE reports the same mode and snd.
 */
@UavDoc("Установка конфигурации пульта")
public class ConfigTTMsg extends Msg {

    @UavDoc("Режим пульта")
    PultTTMode mode = PultTTMode.OFF;
    @UavDoc("Звуковая индикация пульта")
    boolean snd = true;

    /**
     * Keeps the declared defaults: mode OFF, sound on.
     */
    public ConfigTTMsg() {
        super(MsgType.CONFIG_TT);
    }

    public ConfigTTMsg(PultTTMode mode, boolean snd) {
        this();
        this.mode = mode;
        this.snd = snd;
    }

    public PultTTMode getMode() {
        return mode;
    }

    public void setMode(PultTTMode mode) {
        this.mode = mode;
    }

    public boolean isSnd() {
        return snd;
    }

    public void setSnd(boolean snd) {
        this.snd = snd;
    }
}
