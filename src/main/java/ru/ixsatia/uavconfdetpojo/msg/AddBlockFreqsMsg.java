/*
 * Carries one frequency range to add to the device's block list. The constructor fixes the type as
 * ADD_BLOCK_FREQS through Msg and stores both bounds unchanged, in MHz. The setters change only
 * the bounds, so the same object can be reused for another range.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Adds the range [freqMinMHz, freqMaxMHz] to the blocked frequencies; equal bounds block one
 * frequency.
 */
@UavDoc("Добавление блокируемых частот")
public class AddBlockFreqsMsg extends Msg {

    @UavDoc(value = "Нижняя граница блокируемых частот", unit = "МГц")
    float freqMinMHz;
    @UavDoc(value = "Верхняя граница блокируемых частот", unit = "МГц")
    float freqMaxMHz;

    /**
     * The bounds are kept in the order given and are not swapped or checked against each other.
     */
    public AddBlockFreqsMsg(float freqMinMHz, float freqMaxMHz) {
        super(MsgType.ADD_BLOCK_FREQS);
        this.freqMinMHz = freqMinMHz;
        this.freqMaxMHz = freqMaxMHz;
    }

    public float getFreqMinMHz() {
        return freqMinMHz;
    }

    public void setFreqMinMHz(float freqMinMHz) {
        this.freqMinMHz = freqMinMHz;
    }

    public float getFreqMaxMHz() {
        return freqMaxMHz;
    }

    public void setFreqMaxMHz(float freqMaxMHz) {
        this.freqMaxMHz = freqMaxMHz;
    }
}
