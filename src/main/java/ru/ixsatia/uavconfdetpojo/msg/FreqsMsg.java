/*
 * Sends the frequencies currently being watched as one FreqList in a FREQS message.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Arrays;

import ru.ixsatia.uavconfdetpojo.FreqList;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Список текущих частот наблюдения")
public class FreqsMsg extends Msg {

    @UavDoc("Список частот")
    FreqList freqList;

    /**
     * The default combines the standard 2400 and 5800 lists through FreqList.and.
     */
    public FreqsMsg() {
        super(MsgType.FREQS);
        freqList = FreqMode.STD_2400.getFreqList().and(FreqMode.STD_5800.getFreqList());
    }

    public FreqsMsg(FreqList freqList) {
        super(MsgType.FREQS);
        FreqMode.STD_2400.getFreqList().and(FreqMode.STD_5800.getFreqList());
        this.freqList = freqList;
    }

    /**
     * Builds a new FreqList from the arguments in their given order. A call with no arguments
     * picks the no-argument constructor instead, so the defaults apply there.
     */
    public FreqsMsg(FreqList... fs) {
        super(MsgType.FREQS);
        freqList = FreqMode.STD_2400.getFreqList().and(FreqMode.STD_5800.getFreqList());
        freqList = new FreqList(Arrays.asList(fs));
    }

    public FreqList getFreqList() {
        return freqList;
    }

}
