package ru.ixsatia.uavconfdetpojo;

import java.util.ArrayList;
import java.util.List;

import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;

/**
 * Вспомогательный класс для создания списка частот
 */
public class FreqList {
    List<Float> freqs = new ArrayList<>();

    public FreqList() { }

    public FreqList(List<FreqList> freqs) {
        // Lists are concatenated in order, and duplicates are kept.
        for(FreqList fl : freqs) {
            this.freqs.addAll(fl.getFreqs());
        }
    }

    @UavPlus("freqs")
    public FreqList(float[] freqs) {
        for (float fl : freqs) {
            this.freqs.add(fl);
        }
    }

    /**
     * Создать список частот с шагом stepMHz
     * @param freqStartMHz Начальная частота
     * @param freqEndMHz Конечная частота
     * @param stepMHz Шаг
     */
    public FreqList(float freqStartMHz, float freqEndMHz, float stepMHz) {
        // stepMHz must be positive when the start is below the end. For example, 2400, 2410, 4
        // gives 2400, 2404, 2408, 2410. The end is always added, so a start at or above the end
        // yields just the end.
        for(; freqStartMHz < freqEndMHz; freqStartMHz+=stepMHz) {
            freqs.add(freqStartMHz);
        }
        freqs.add(freqEndMHz);
    }

    public List<Float> getFreqs() {
        return freqs;
    }

    /**
     * Создать новый список и присоединить текущий и переданный из аргумента
     * @param fl2 список, который можно присоединить
     * @return новый список
     */
    public FreqList and(FreqList fl2) {
        // Neither source list is changed.
        return new FreqList(List.of(this, fl2));
    }
}
