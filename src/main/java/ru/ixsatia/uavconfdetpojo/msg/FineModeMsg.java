package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * While active, the device sends FINE_RESULT messages.
 */
@UavDoc("Включение/выключение режима точного определения частоты")
public class FineModeMsg extends Msg {

    @UavDoc("Режим точного определения частоты включен")
    boolean active;

    /**
     * Off; ConfigFragment creates config messages through this constructor.
     */
    public FineModeMsg() {
        this(false);
    }

    public FineModeMsg(boolean active) {
        super(MsgType.FINE_MODE);
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
