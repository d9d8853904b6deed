package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Map;

import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * The map is stored as given. Only the key class is listed for the C++ generator; Integer values
 * need no generated class.
 */
@UavDoc("Ослабление по частотным диапазонам")
public class FreqRangeAttenMsg extends Msg {

    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode")
    @UavDoc(value = "Ослабление по диапазонам", unit = "дБ")
    Map<MasterFreqMode, Integer> attens;

    public FreqRangeAttenMsg(Map<MasterFreqMode, Integer> attens) {
        super(MsgType.FREQ_RANGE_ATTEN);
        this.attens = attens;
    }

    public Map<MasterFreqMode, Integer> getAttens() {
        return attens;
    }

    public void setAttens(Map<MasterFreqMode, Integer> attens) {
        this.attens = attens;
    }
}
