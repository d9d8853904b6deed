/*
 * Failure reply carrying two things: respOn, the request type it answers, and failMsg, the error
 * text. The constructor fixes its own type as FAIL. OkMsg has the same respOn field, so a pending
 * request can be settled by either reply carrying its MsgType.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Negative answer to a request; transactions match it to their request by respOn.
 */
@UavDoc("Ошибка выполнения запроса")
public class FailMsg extends Msg {

    @UavDoc("Тип сообщения, на которое дан ответ")
    MsgType respOn;
    @UavDoc("Описание ошибки")
    String failMsg;

    public FailMsg(MsgType respOn, String failMsg) {
        super(MsgType.FAIL);
        this.respOn = respOn;
        this.failMsg = failMsg;
    }

    public MsgType getRespOn() {
        return respOn;
    }

    public void setRespOn(MsgType respOn) {
        this.respOn = respOn;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }
}
