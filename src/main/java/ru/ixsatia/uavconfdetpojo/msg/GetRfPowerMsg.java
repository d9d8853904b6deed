package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Receiver power state request; answered by RF_POWER.
 */
@UavDoc("Запрос состояния питания радиоприемника")
public class GetRfPowerMsg extends Msg {

    public GetRfPowerMsg() {
        super(MsgType.GET_RF_POWER);
    }
}
