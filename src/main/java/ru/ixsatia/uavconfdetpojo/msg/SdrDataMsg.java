/*
 * Carries the samples returned in SDR mode with the frequency they were taken at; the no-argument
 * constructor leaves the frequency at 0 and the sample array null.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Результат сбора данных в режиме SDR")
public class SdrDataMsg extends Msg
{
    @UavDoc(value = "Частота", unit = "МГц")
    float freqMHz;

    @UavDoc(value = "Отсчеты")
    int[] data;

    public SdrDataMsg()
    {
        super(MsgType.SDR_DATA);
    }

    public SdrDataMsg(float freqMHz, int[] data)
    {
        super(MsgType.SDR_DATA);
        this.freqMHz = freqMHz;
        // The array is kept by reference, so later changes by the caller show up in this message.
        this.data = data;
    }

    public float getFreqMHz()
    {
        return freqMHz;
    }

    public void setFreqMHz(float freqMHz)
    {
        this.freqMHz = freqMHz;
    }

    public int[] getData()
    {
        return data;
    }

    public void setData(int[] data)
    {
        this.data = data;
    }
}
