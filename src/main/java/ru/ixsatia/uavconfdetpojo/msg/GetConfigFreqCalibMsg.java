/*
 * Requests the frequency calibration; the message holds only its GET_CONFIG_FREQ_CALIB type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос частотной калибровки")
public class GetConfigFreqCalibMsg extends Msg {

    public GetConfigFreqCalibMsg() {
        super(MsgType.GET_CONFIG_FREQ_CALIB);
    }
}
