package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * USB node initialisation; no sample in App.getMsgs, the C++ generator adds the class by hand.
 */
@UavDoc("Инициализация USB узла")
public class UsbNodeInitMsg extends Msg {

    public UsbNodeInitMsg() {
        super(MsgType.USB_NODE_INIT);
    }
}
