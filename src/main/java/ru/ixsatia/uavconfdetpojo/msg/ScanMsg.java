package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Turns scanning on or off; answered by OK or FAIL. While on, the device streams SCAN_RESULT.
 */
@UavDoc("Включение/выключение сканирования")
public class ScanMsg extends Msg {

    @UavDoc("Сканирование включено")
    boolean scan;

    public ScanMsg(boolean scan) {
        super(MsgType.SCAN);
        this.scan = scan;
    }

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }
}
