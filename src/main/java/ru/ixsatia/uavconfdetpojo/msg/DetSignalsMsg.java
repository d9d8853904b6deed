/*
 * Turns transmission of detected signals on or off. The constructor fixes the type as DET_SIGNALS
 * and stores the flag, and setActive can flip it on the same object.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * While active, the device sends DET_SIG_RESULT messages.
 */
@UavDoc("Режим передачи детектированных сигналов")
public class DetSignalsMsg extends Msg {

    @UavDoc("Передача детектированных сигналов включена")
    boolean active;

    public DetSignalsMsg(boolean active) {
        super(MsgType.DET_SIGNALS);
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
