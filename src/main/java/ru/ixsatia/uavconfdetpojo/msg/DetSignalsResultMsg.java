/*
 * Carries one detection report from the device: scan results per frequency, masking and overload
 * states per band, and a timestamp in whole seconds. It is a DET_SIG_RESULT message built on Msg,
 * so it goes out through Msg.toJson and comes back through Msg.parseMsg.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Collections;
import java.util.List;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Детектированные сигналы")
public class DetSignalsResultMsg extends Msg {

    /**
     * Both state lists start as the shared immutable empty list, so the one-argument constructor
     * reports no bands instead of null; replace the list with a setter rather than adding to it.
     */
    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode")
    @UavDoc("Состояние маскирования по диапазонам")
    List<MasterFreqMode> masked = Collections.EMPTY_LIST;

    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode")
    @UavDoc("Состояние перегрузки по диапазонам")
    List<MasterFreqMode> overflow = Collections.EMPTY_LIST;

    @UavDoc("Временная метка")
    long epoch;

    @UavPlus("ru.ixsatia.uavconfdetpojo.FreqScanResult")
    @UavDoc("Детектированные сигналы по частотам")
    List<FreqScanResult> freqs;

    public DetSignalsResultMsg(List<FreqScanResult> freqs) {
        super(MsgType.DET_SIG_RESULT);
        // Integer division drops the milliseconds, so 1_700_000_000_987 ms gives epoch
        // 1_700_000_000.
        epoch = System.currentTimeMillis() / 1_000;
        this.freqs = freqs;
    }

    /**
     * The epoch is stored exactly as passed, with no unit conversion, and both state lists are
     * replaced as given, null included.
     */
    public DetSignalsResultMsg(List<FreqScanResult> freqs, List<MasterFreqMode> masked, List<MasterFreqMode> overflow, long epoch) {
        super(MsgType.DET_SIG_RESULT);
        long now = System.currentTimeMillis() / 1_000;
        this.freqs = freqs;
        this.masked = masked;
        this.overflow = overflow;
        this.epoch = epoch;
    }

    public List<FreqScanResult> getFreqs() {
        return freqs;
    }

    public void setFreqs(List<FreqScanResult> freqs) {
        this.freqs = freqs;
    }

    public List<MasterFreqMode> getMasked() {
        return masked;
    }

    public void setMasked(List<MasterFreqMode> masked) {
        this.masked = masked;
    }

    public List<MasterFreqMode> getOverflow() {
        return overflow;
    }

    public void setOverflow(List<MasterFreqMode> overflow) {
        this.overflow = overflow;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }
}
