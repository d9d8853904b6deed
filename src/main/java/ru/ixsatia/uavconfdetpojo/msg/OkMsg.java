package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Positive answer to a request; transactions match it to their request by respOn.
 */
@UavDoc("Подтверждение успешного выполнения запроса")
public class OkMsg extends Msg {

    @UavDoc("Тип сообщения, на которое дан ответ")
    MsgType respOn;

    public OkMsg(MsgType respOn) {
        super(MsgType.OK);
        this.respOn = respOn;
    }

    public MsgType getRespOn() {
        return respOn;
    }

    public void setRespOn(MsgType respOn) {
        this.respOn = respOn;
    }
}
