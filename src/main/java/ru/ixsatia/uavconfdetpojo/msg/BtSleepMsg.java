/*
 * Holds the Bluetooth sleep settings. The constructor fixes the type as BT_SLEEP and stores both
 * integers unchanged.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Настройка спящего режима Bluetooth")
public class BtSleepMsg extends Msg {

    /**
     * Timeout is in seconds, while period below is in milliseconds. For example, timeout 60 with
     * period 500 means sleep after one minute without a connection, then wake every half second.
     */
    @UavDoc(value = "Время без подключения до перехода Bluetooth в спящий режим", unit = "с")
    int timeout;
    @UavDoc(value = "Период пробуждения Bluetooth в спящем режиме", unit = "мс")
    int period;

    public BtSleepMsg(int timeout, int period) {
        super(MsgType.BT_SLEEP);
        this.timeout = timeout;
        this.period = period;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
