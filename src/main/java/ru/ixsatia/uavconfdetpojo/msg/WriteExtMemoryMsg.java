/*
 * Message of type WRITE_EXT_MEM that holds a target address and the bytes for that address as
 * base64 text. A run of these messages, one per chunk, is followed by APPLY_EXT_MEM.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Writes one chunk of external memory at address; APPLY_EXT_MEM ends the series.
 */
@UavDoc("Запись во внешнюю память")
public class WriteExtMemoryMsg extends Msg {

    /**
     * Kept as a long, so unsigned 32-bit addresses above Integer.MAX_VALUE still fit.
     */
    @UavDoc("Адрес записи")
    long address;
    @UavDoc("Записываемые данные в base64")
    String data;

    public WriteExtMemoryMsg(long address, String data) {
        super(MsgType.WRITE_EXT_MEM);
        this.address = address;
        this.data = data;
    }

    public long getAddress() {
        return address;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
