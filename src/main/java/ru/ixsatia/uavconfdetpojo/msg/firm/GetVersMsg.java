/*
 * Request of type GET_VERS with no fields; its type alone asks for the hardware, bootloader and
 * firmware versions.
 */
package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * Version request; answered by VERS.
 */
@UavDoc("Запрос версий устройства")
public class GetVersMsg extends Msg {

    public GetVersMsg() {
        super(MsgType.GET_VERS);
    }
}
