package ru.ixsatia.uavconfdetector.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

//слушает результаты сканирований, когда обнаруживает РЧ сигнал не ниже заданного уровня, который не NONE, ALL, BLOCK, WIFI, не менее 2 раз подряд в одном диапазоне
//возвращает через listener диапазон и тип сигнала

public class ScanResultVoicer implements Consumer<Msg> {
    private static final String TAG = "UAV24";

    /**
     * The same band and signal type must be the strongest eligible result in this many consecutive
     * messages before the listener is called.
     */
    private static final int CNT_RESULT_FOR_VOICE = 2;
    boolean mute = true;
    /**
     * Results at exactly this level still count, because the filter uses >=.
     */
    float limitLevel = -94;
    MasterFreqMode lastFreqMode = null;
    SigType lastSigType = null;

    private static final int TIMEOUT_REPEAT_SEC = 30; // если прилетает тойже сигнал, то такой таймаут, чтобы не озвучивать каждый раз
    private static final List<SigType> NO_VOICE_SIGTYPE
            = List.of(SigType.NONE, SigType.ALL, SigType.BLOCK, SigType.WIFI);
    long lastVoiceTime = 0; // время последнего проговора
    int countDetection = 0;

    Consumer<Map.Entry<MasterFreqMode, SigType>> listener = null;

    @Override
    public void accept(Msg msg) {
        if (!(msg instanceof ScanResultMsg)) {
            return;
        }
        ScanResultMsg scanMsg = (ScanResultMsg) msg;
        // mute starts as true, so nothing is voiced until setMute(false) is called and a listener
        // is set.
        if (mute) {
            return;
        }

        if (listener == null) {
            return;
        }

        //нужен FreqScanResult с максимальным rssi, который >=limitLevel
        Optional<FreqScanResult> scanResult = scanMsg.getFreqs().stream()
                .filter(r -> r.getRssi() >= limitLevel) //достаточно большой уровень
                .filter(r -> !NO_VOICE_SIGTYPE.contains(r.getType())) //нужный тип
                .max((r1, r2) -> Float.compare(r1.getRssi(), r2.getRssi()));
        // A message without an eligible result clears the streak and lastVoiceTime. The same
        // signal returning after one empty scan is voiced again after two detections, even within
        // TIMEOUT_REPEAT_SEC.
        if (!scanResult.isPresent()) {
            reset();
            return;
        }
        FreqScanResult freqScanResult = scanResult.get();
        //этот сигнал нужно ище найти какой он master freq mode
        MasterFreqMode freqMode = Arrays.stream(MasterFreqMode.values())
                .filter(fm -> fm.getMaxRangeFreqMode().freqInRange(freqScanResult.getFreqMHz()))
                .findAny()
                .orElse(null);
        if (freqMode == null) {
            reset();
            return;
        }

        //повторение должно быть в одном сан фреквенси и тип сигнала
        if (lastFreqMode == freqMode && lastSigType == freqScanResult.getType()) {
            countDetection += 1;
        } else {
            lastFreqMode = freqMode;
            lastSigType = freqScanResult.getType();
            countDetection = 1;
        }
        // The counter keeps growing during a steady signal. The listener then fires again each
        // time more than TIMEOUT_REPEAT_SEC has passed since the last call.
        if (countDetection >= CNT_RESULT_FOR_VOICE) {
            //можно проговорить этот тип (если достаточно давно не говорили)
            long currentTimeMillis = System.currentTimeMillis();
            // With lastVoiceTime at 0 the difference is huge, so the first qualifying detection is
            // always voiced.
            long sec = (currentTimeMillis - lastVoiceTime) / 1000;
            if (sec <= TIMEOUT_REPEAT_SEC) {
                return; // недавно уже озвучивали
            }
            //озвучиваем
            listener.accept(Map.entry(lastFreqMode, lastSigType));
            lastVoiceTime = currentTimeMillis;
        }
    }

    private void reset() {
        countDetection = 0;
        lastFreqMode = null;
        lastSigType = null;
        lastVoiceTime = 0;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public float getLimitLevel() {
        return limitLevel;
    }

    public void setLimitLevel(float limitLevel) {
        this.limitLevel = limitLevel;
    }

    public Consumer<Map.Entry<MasterFreqMode, SigType>> getListener() {
        return listener;
    }

    public void setListener(Consumer<Map.Entry<MasterFreqMode, SigType>> listener) {
        this.listener = listener;
    }
}
