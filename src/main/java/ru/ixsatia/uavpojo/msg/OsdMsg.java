/*
 * Message wrapper for an OsdRecord payload, tagged MsgType.OSD; the no-arg constructor leaves data
 * null until setData is called.
 */
package ru.ixsatia.uavpojo.msg;

import ru.ixsatia.uavpojo.data.OsdRecord;

public class OsdMsg extends Msg<OsdRecord> {

    OsdRecord data;

    public OsdMsg() {
        super(MsgType.OSD);
    }

    public OsdMsg(OsdRecord data) {
        super(MsgType.OSD);
        this.data = data;
    }

    @Override
    public OsdRecord getData() {
        return data;
    }

    public void setData(OsdRecord data) {
        this.data = data;
    }
}
