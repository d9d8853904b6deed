package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Answer to SET_MASK; the app only checks the type and then waits for scan results.
 */
@UavDoc("Результат запуска маскирования")
public class MaskResultMsg extends Msg {

    @UavDoc("Состояние маскирования")
    boolean mask;

    public MaskResultMsg(boolean mask) {
        super(MsgType.MASK_RESULT);
        this.mask = mask;
    }

    public boolean isMask() {
        return mask;
    }

    public void setMask(boolean mask) {
        this.mask = mask;
    }
}
