package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Detected signal types request; answered by SIG_TYPES.
 */
@UavDoc("Запрос списка детектируемых типов сигналов")
public class GetSigTypesMsg extends Msg {

    public GetSigTypesMsg() {
        super(MsgType.GET_SIG_TYPES);
    }
}
