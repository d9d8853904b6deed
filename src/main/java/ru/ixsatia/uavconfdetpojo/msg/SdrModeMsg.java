/*
 * Requests SDR mode at a given frequency, with the number of samples to collect; both fields are
 * zero after the no-argument constructor, and every constructor fixes the type SDR_MODE.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Включение режима SDR")
public class SdrModeMsg extends Msg
{
    @UavDoc(value = "Частота", unit = "МГц")
    float freqMHz;

    @UavDoc(value = "Требуемое количество отсчетов для сбора")
    int count;

    public SdrModeMsg()
    {
        super(MsgType.SDR_MODE);
    }

    public SdrModeMsg(float freqMHz, int count)
    {
        super(MsgType.SDR_MODE);
        this.freqMHz = freqMHz;
        this.count = count;
    }

    public float getFreqMHz()
    {
        return freqMHz;
    }

    public void setFreqMHz(float freqMHz)
    {
        this.freqMHz = freqMHz;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
