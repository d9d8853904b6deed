package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * One log record, a ScanResultMsg in binary form; an empty b64Record marks the end of the log.
 */
@UavDoc("Запись из лога")
public class LogRecordMsg extends Msg {

    @UavDoc("Номер записи")
    int recNum;
    @UavDoc("Запись в бинарном формате в base64, пустая строка - конец лога")
    String b64Record;

    public LogRecordMsg(int recNum, String b64Record) {
        super(MsgType.LOG_RECORD);
        this.recNum = recNum;
        this.b64Record = b64Record;
    }

    public int getRecNum() {
        return recNum;
    }

    public void setRecNum(int recNum) {
        this.recNum = recNum;
    }

    public String getB64Record() {
        return b64Record;
    }

    public void setB64Record(String b64Record) {
        this.b64Record = b64Record;
    }
}
