/*
 * Requests the attenuation of each frequency range; the message holds only its
 * GET_FREQ_RANGE_ATTEN type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос ослабления по частотным диапазонам")
public class GetFreqRangeAttenMsg extends Msg {

    public GetFreqRangeAttenMsg() {
        super(MsgType.GET_FREQ_RANGE_ATTEN);
    }
}
