/*
 * Sets the detector's operating mode. The constructor fixes the type as FB_MODE and stores the
 * FbMode as given. Defaults.getInitRequests sends it last in the handshake, with FbMode.ALLWAYS.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.FbMode;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка режима работы детектора")
public class FbModeMsg extends Msg {

    @UavDoc("Режим работы")
    FbMode mode;

    public FbModeMsg(FbMode mode) {
        super(MsgType.FB_MODE);
        this.mode = mode;
    }

    public FbMode getMode() {
        return mode;
    }

    public void setMode(FbMode mode) {
        this.mode = mode;
    }
}
