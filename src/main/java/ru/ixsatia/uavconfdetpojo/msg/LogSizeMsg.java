/*
 * Reports how many records the device log holds. The type is LOG_SIZE, and the count is stored
 * unchanged.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Размер лога")
public class LogSizeMsg extends Msg {

    @UavDoc("Количество записей в логе")
    int count;

    public LogSizeMsg(int count) {
        super(MsgType.LOG_SIZE);
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
