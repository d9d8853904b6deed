/*
 * Requests one log entry, chosen by the record number it carries in a GET_LOG_RECORD message.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос записи из лога")
public class GetLogRecordMsg extends Msg {

    @UavDoc("Номер запрашиваемой записи")
    int recNum;

    /**
     * The number is stored unchecked, so negative values go out as given.
     */
    public GetLogRecordMsg(int recNum) {
        super(MsgType.GET_LOG_RECORD);
        this.recNum = recNum;
    }

    public int getRecNum() {
        return recNum;
    }

    public void setRecNum(int recNum) {
        this.recNum = recNum;
    }

}
