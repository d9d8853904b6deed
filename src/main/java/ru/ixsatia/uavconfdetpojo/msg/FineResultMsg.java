/*
 * Carries signals with refined frequencies as FreqScanResult entries. The constructor fixes the
 * type as FINE_RESULT and keeps the caller's list by reference.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Результат точного определения частот")
public class FineResultMsg extends Msg {

    /**
     * Naming FreqScanResult here makes the C++ generator parse the list's element type.
     */
    @UavPlus("ru.ixsatia.uavconfdetpojo.FreqScanResult")
    @UavDoc("Сигналы с уточненными частотами")
    List<FreqScanResult> freqs;

    public FineResultMsg(List<FreqScanResult> freqs) {
        super(MsgType.FINE_RESULT);
        this.freqs = freqs;
    }

    public List<FreqScanResult> getFreqs() {
        return freqs;
    }

    public void setFreqs(List<FreqScanResult> freqs) {
        this.freqs = freqs;
    }
}
