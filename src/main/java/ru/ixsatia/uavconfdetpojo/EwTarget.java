/*
 * Holds one suppression target: a frequency range, signal type, detection and level thresholds,
 * priority, activation type, timeout, and the output with its configuration, all exposed through
 * plain getters and setters with no validation.
 */
package ru.ixsatia.uavconfdetpojo;

import java.util.Map;

public class EwTarget {
    /** Нижняя граница частота */
    float freqMin;
    /** Верхняя граница частота */
    float freqMax;
    /** Тип сигнала */
    SigType sigType;
    /** Количество времени которое дрон должен наблюдаться */
    int timeSecOfDetect;
    /** На сколько сигнал должен быть больше шума */
    int lvlOver;
    /** Приоритет цели */
    int prior;
    /** Тип активации */
    EwActivate actType;
    /** Время подавления */
    Integer timeout;
    /** Идентификатор вывода, которым будет подавлена цель */
    int ewOutId;
    /** Конфигурация ПРД по его ID */
    Map<String, Object> ewOutConf;

    /**
     * Assigns each argument straight to its field; nothing checks that freqMin is below freqMax or
     * that any number is positive, so callers must supply consistent values.
     */
    public EwTarget(float freqMin, float freqMax, SigType sigType, int timeSecOfDetect, int lvlOver, int prior, EwActivate actType, Integer timeout, int ewOutId, Map<String, Object> ewOutConf) {
        this.freqMin = freqMin;
        this.freqMax = freqMax;
        this.sigType = sigType;
        this.timeSecOfDetect = timeSecOfDetect;
        this.lvlOver = lvlOver;
        this.prior = prior;
        this.actType = actType;
        this.timeout = timeout;
        this.ewOutId = ewOutId;
        this.ewOutConf = ewOutConf;
    }

    public float getFreqMin() {
        return freqMin;
    }

    /**
     * Setting the lower bound alone does not touch freqMax, so a range can become inverted between
     * two setter calls.
     */
    public void setFreqMin(float freqMin) {
        this.freqMin = freqMin;
    }

    public float getFreqMax() {
        return freqMax;
    }

    public void setFreqMax(float freqMax) {
        this.freqMax = freqMax;
    }

    public SigType getSigType() {
        return sigType;
    }

    public void setSigType(SigType sigType) {
        this.sigType = sigType;
    }

    public int getTimeSecOfDetect() {
        return timeSecOfDetect;
    }

    public void setTimeSecOfDetect(int timeSecOfDetect) {
        this.timeSecOfDetect = timeSecOfDetect;
    }

    public int getLvlOver() {
        return lvlOver;
    }

    public void setLvlOver(int lvlOver) {
        this.lvlOver = lvlOver;
    }

    public int getPrior() {
        return prior;
    }

    public void setPrior(int prior) {
        this.prior = prior;
    }

    public EwActivate getActType() {
        return actType;
    }

    public void setActType(EwActivate actType) {
        this.actType = actType;
    }

    /**
     * timeout is the only boxed field, so unlike the int fields it may return null, and unboxing
     * that null into an int would throw.
     */
    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public int getEwOutId() {
        return ewOutId;
    }

    public void setEwOutId(int ewOutId) {
        this.ewOutId = ewOutId;
    }

    /**
     * Returns the same map instance the object holds, so changes made through it alter this
     * target's output configuration.
     */
    public Map<String, Object> getEwOutConf() {
        return ewOutConf;
    }

    /**
     * Keeps the passed map by reference rather than copying it.
     */
    public void setEwOutConf(Map<String, Object> ewOutConf) {
        this.ewOutConf = ewOutConf;
    }
}
