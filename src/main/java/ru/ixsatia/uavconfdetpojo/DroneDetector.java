package ru.ixsatia.uavconfdetpojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

/**
 * Класс реализует раздетект дронов по результатам сканирования.
 * Для корректной работы необходимо, чтобы все результаты сканирования, что идут друг за другом, скормить в функцию accept().
 * Если окончание последовательности будет определено, стоит вызвать endOfMessages(). При этом, будут отправлено уведомление
 * об исчезновении всех "запомненных" в consumerMap. Флаг об обнаружении дрона (consumerMap) будет сброшен.
 */
public class DroneDetector implements Consumer<Msg> {
    /**
     * When true, scan times come from the local clock in whole seconds instead of the message
     * epoch.
     */
    private boolean useSystemEpoch = false;
    /**
     * Keys are the midpoint frequency of the run that created the entry. Lookups match any key of
     * the same type within 10 MHz, not only an exact key.
     */
    HashMap<Float, DroneDetection.Ttl> candidateMap = new HashMap<>();
    HashMap<Float, DroneDetection.Ttl> consumerMap = new HashMap<>();
    Consumer<DroneDetection> droneComeListener;
    Consumer<DroneDetection> droneLeaveListener;

    /**
     * A candidate is confirmed on its third consecutive scan. A confirmed drone is released after
     * three consecutive scans without it.
     */
    private static final int MAX_TTL = 3;

    /**
     * Without listeners, detections are still tracked but no events are delivered.
     */
    public DroneDetector() {
        droneComeListener = null;
        droneLeaveListener = null;
    }

    /**
     * Конструктор класса
     * @param droneComeListener Функция, что будет вызвана при появлении дрона
     * @param droneLeaveListener Функция, что будет вызвана при исчезновении дрона
     */
    public DroneDetector(Consumer<DroneDetection> droneComeListener, Consumer<DroneDetection> droneLeaveListener) {
        this.droneComeListener = droneComeListener;
        this.droneLeaveListener = droneLeaveListener;
    }

    enum FreqState {
        /** Не обработана */
        NONE,
        /** Кандидат в оповещении */
        CANDIDATE,
        /** Подтверждена, что дрон есть */
        CONSUMER
    }

    /**
     * Функция обработки сообщения
     * @param msg Сообщение о результатах сканирования {@link ScanResultMsg}
     */
    @Override
    public void accept(Msg msg) {
        // Other message types are ignored and leave the tracked state unchanged.
        if (!(msg instanceof ScanResultMsg)) return;
        ScanResultMsg scanMsg = (ScanResultMsg)msg;
        List<FreqScanResult> freqs = scanMsg.getFreqs();

        int endIndex, localMax;
        float fm;
        FreqState state;
        FreqScanResult localMaxFr;
        Optional<DroneDetection.Ttl> ttlOpt;
        for (int i = 0, fsz = freqs.size(); i < fsz; ++i) {
            FreqScanResult f = freqs.get(i);
            if (!f.getType().isDetect()) continue;

            // Consecutive entries of the same detect type form one run, and i jumps to its end at
            // the bottom of the loop.
            endIndex = getEndIndex(freqs, i);
            // For a run at indices 4..7 the midpoint is 5. Its frequency, not the strongest
            // entry's, is used for the lookup and as the key.
            localMax = i + (endIndex - i)/2;    // Середина участка, поиск дальше сдвинется на endIndex+1
            localMaxFr = freqs.get(localMax);
            fm = localMaxFr.getFreqMHz();
            state = FreqState.NONE;

            //Определяем статус: это потенциальный дрон или подреждённый. Или "новая".
            ttlOpt = getCandidate(fm, f.type);
            // Candidates are checked before confirmed drones, so a signal near both only updates
            // the candidate.
            if(ttlOpt.isPresent()) {
                state = FreqState.CANDIDATE;
            } else {
                ttlOpt = getConsumer(fm, f.type);
                if(ttlOpt.isPresent()) {
                    state = FreqState.CONSUMER;
                }
            }

            // Ties keep the midpoint entry, since only a strictly higher RSSI replaces it.
            for (int k = i; k <= endIndex; ++k) {
                FreqScanResult currF = freqs.get(k);
                if (localMaxFr.getRssi() < currF.getRssi()) {
                    localMaxFr = currF;
                }
            }

            switch (state) {
                case CANDIDATE -> {
                    DroneDetection.Ttl ttl = ttlOpt.get();
                    // A new candidate starts at 1, so this reaches MAX_TTL on the third
                    // consecutive scan.
                    ttl.ttl++;
                    ttl.freqs.add(localMaxFr);
                    ttl.endEpoch = getScanEpoch(scanMsg);
                    if (ttl.ttl >= MAX_TTL) {
                        ttl.ttl = 0;
                        // The candidate is removed under its own key, which may differ from fm by
                        // up to 10 MHz.
                        candidateMap.remove(ttl.freqMHz);

                        //Вызываем leaveListener для предыдущего наблюдения, так как оно будет затёрто
                        Optional<DroneDetection.Ttl> prevOpt;
                        while ((prevOpt = getConsumer(fm, ttl.sigType)).isPresent()) {
                            DroneDetection.Ttl prev = prevOpt.get();
                            try {
                                if(droneLeaveListener!=null) {
                                    droneLeaveListener.accept(prev);
                                }
                            }
                            catch (Exception e) { }
                            consumerMap.values().removeIf(v -> v == prev);
                        }
                        if(consumerMap.containsKey(fm)) {
                            // Listener exceptions are swallowed so that a failing listener cannot
                            // abort processing of the scan.
                            try {
                                if(droneLeaveListener!=null) {
                                    droneLeaveListener.accept(consumerMap.get(fm));
                                }
                            }
                            catch (Exception e) { }
                        }

                        // ttl was reset to 0 above, and from here on it counts missed scans.
                        consumerMap.put(fm, ttl);

                        try {
                            if(droneComeListener!=null) {
                                droneComeListener.accept(ttl);
                            }
                        }
                        catch (Exception e) { }
                    }
                }
                case NONE -> {
                    float freq = f.getFreqMHz();
                    float endFreq = freqs.get(endIndex).getFreqMHz();
                    DroneDetection.Ttl ttl = new DroneDetection.Ttl(f.type, getScanEpoch(scanMsg), getScanEpoch(scanMsg),
                            new ArrayList<>(List.of(localMaxFr)), fm, freq, endFreq);
                    ttl.ttl = 1;
                    candidateMap.put(fm, ttl);
                }
                case CONSUMER -> {
                    DroneDetection.Ttl ttl = ttlOpt.get();
                    // Any hit clears the miss count, so a release needs three misses in a row.
                    ttl.ttl = 0;
                    ttl.freqs.add(localMaxFr);
                    ttl.endEpoch = getScanEpoch(scanMsg);
                }
            }
            // Together with ++i, the next iteration starts right after the run.
            i = endIndex;
        }

        //Проверка на уменьшение кандидатов
        List<Float> forDeleteCandidate = new ArrayList<>();
        // Candidates get no grace: one scan without a same-type entry within 10 MHz drops them.
        // Keys are collected first and removed afterwards so the map is not modified while it is
        // being iterated.
        candidateMap.forEach((key, value) -> {
            if(!isFreqType(key, value.sigType, freqs)) {
                forDeleteCandidate.add(key);
            }
        });
        forDeleteCandidate.forEach(candidateMap::remove);
        // The list is reused below for the confirmed entries to remove.
        forDeleteCandidate.clear();

        //Проверка на уменьшение достоверных (подтверждённых)
        consumerMap.forEach((freq, ttl) -> {
            if(!isFreqType(freq, ttl.sigType, freqs)) {
                ttl.ttl++;
                if(ttl.ttl>=MAX_TTL) {
                    forDeleteCandidate.add(freq);
                    try {
                        if (droneLeaveListener != null) {
                            droneLeaveListener.accept(ttl);
                        }
                    }
                    catch (Exception e) { }
                }
            }
        });
        forDeleteCandidate.forEach(consumerMap::remove);
    }

    /**
     * Функция определения окончания текущего дрона
     * @param freqs Список результатов сканирования
     * @param current Номер с которого начали
     * @return Номер окончания
     */
    private int getEndIndex(List<FreqScanResult> freqs, int current) {
        FreqScanResult f = freqs.get(current);
        // The loop stops at the first entry of another type or at the end of the list. A
        // single-entry run returns current itself.
        for(current++; current< freqs.size() && freqs.get(current).getType()== f.getType(); current++);
        return current-1;
    }

    /**
     * Функция вызывается в конце последовательности сообщений от сканера. Корректно закрываем все "подтверждённые" дроны
     */
    public void endOfMessages() {
        // Pending candidates are dropped silently; only confirmed drones get a leave event.
        consumerMap.forEach((freq, ttl) -> {
            try {
                if (droneLeaveListener != null) {
                    droneLeaveListener.accept(ttl);
                }
            }
            catch (Exception e) { }
        });
        consumerMap.clear();
        candidateMap.clear();
    }

    /**
     * Функция получения метки времени сообщения
     * @param msg сообщение о сканировании
     * @return Метка времени
     */
    private long getScanEpoch(ScanResultMsg msg) {
        if(useSystemEpoch) {
            return System.currentTimeMillis()/1000;
        }
        else {
            return msg.getEpoch();
        }
    }

    public boolean isUseSystemEpoch() {
        return useSystemEpoch;
    }

    public void setUseSystemEpoch(boolean useSystemEpoch) {
        this.useSystemEpoch = useSystemEpoch;
    }

    /**
     * Функция проверки наличия сигнала по частоте, учитывая возможность расхождения констант
     * @param freq что ищем
     * @param sigType тип дрона
     * @param freqs на чём ищем
     * @return true - сигнал найден
     */
    protected boolean isFreqType(float freq, SigType sigType, List<FreqScanResult> freqs) {
        // The tolerance is inclusive: 2440 matches 2450, but 2439.9 does not.
        return freqs.stream().filter(f -> Math.abs(f.getFreqMHz() - freq) <= 10)
                             .map(FreqScanResult::getType)
                             .anyMatch(type -> type == sigType);
    }

    /**
     * Функция поиска кандидата в списке потенциальных дронов, учитывая смещение частоты сканированием
     * @param freq Искомая частота
     * @param sigType Тип сигнала
     * @return {@link DroneDetection.Ttl}
     */
    protected Optional<DroneDetection.Ttl> getCandidate(float freq, SigType sigType) {
        return getByFreq(freq, sigType, candidateMap);
    }

    /**
     * Функция поиска кандидата в списке достоверных дронов, учитывая смещение частоты сканированием
     * @param freq Искомая частота
     * @param sigType Тип сигнала
     * @return {@link DroneDetection.Ttl}
     */
    protected Optional<DroneDetection.Ttl> getConsumer(float freq, SigType sigType) {
        return getByFreq(freq, sigType, consumerMap);
    }

    /**
     * Функция поиска кандидата по частоте в заданной карте, учитывая смещение частоты сканированием
     * @param freq Искомая частота
     * @param sigType Тип сигнала
     * @param map Карта для поиска
     * @return {@link DroneDetection.Ttl}
     */
    protected Optional<DroneDetection.Ttl> getByFreq(float freq, SigType sigType, Map<Float, DroneDetection.Ttl> map) {
        // If several entries lie within 10 MHz, HashMap iteration order decides which one is
        // returned.
        return map.keySet()
                    .stream()
                    .filter(f -> Math.abs(f - freq) <= 10)
                    .map(map::get)
                    .filter(e -> e.sigType == sigType)
                    .findAny();
    }

    public Consumer<DroneDetection> getDroneComeListener() {
        return droneComeListener;
    }

    public void setDroneComeListener(Consumer<DroneDetection> droneComeListener) {
        this.droneComeListener = droneComeListener;
    }

    public Consumer<DroneDetection> getDroneLeaveListener() {
        return droneLeaveListener;
    }

    public void setDroneLeaveListener(Consumer<DroneDetection> droneLeaveListener) {
        this.droneLeaveListener = droneLeaveListener;
    }
}
