package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * AI prior request; answered by AI_PRIOR.
 */
@UavDoc("Запрос приоритета ИИ")
public class GetAiPriorMsg extends Msg {

    public GetAiPriorMsg() {
        super(MsgType.GET_AI_PRIOR);
    }
}
