package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Single scan result request; answered by SCAN_RESULT.
 */
@UavDoc("Запрос результата сканирования")
public class GetScanResultMsg extends Msg {

    public GetScanResultMsg() {
        super(MsgType.GET_SCAN_RESULT);
    }
}
