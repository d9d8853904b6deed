/*
 * Message of type AI_DATA that carries a frequency, a SigType result, a sample counter and the raw
 * input samples. The UavDoc labels on the class and its four fields feed the documentation
 * generator. The getters and setters pass the data array itself rather than a copy.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Данные работы ИИ")
public class AiDataMsg extends Msg {

    @UavDoc(value = "Частота", unit = "МГц")
    float freqMHz;
    @UavDoc(value = "Результат работы ИИ")
    SigType ai_res;
    @UavDoc(value = "Счетчик выборок на ИИ")
    int cnt;
    @UavDoc(value = "Входные отсчеты ИИ")
    int[] data;

    public AiDataMsg(float freqMHz, SigType ai_res, int cnt, int[] data) {
        super(MsgType.AI_DATA);
        this.freqMHz = freqMHz;
        this.ai_res = ai_res;
        this.cnt = cnt;
        this.data = data;
    }

    /**
     * Leaves the sample counter at zero.
     */
    public AiDataMsg(float freqMHz, SigType ai_res, int[] data) {
        this(freqMHz, ai_res, 0, data);
    }

    public float getFreqMHz() {
        return freqMHz;
    }

    public void setFreqMHz(float freqMHz) {
        this.freqMHz = freqMHz;
    }

    public SigType getAi_res() {
        return ai_res;
    }

    public void setAi_res(SigType ai_res) {
        this.ai_res = ai_res;
    }

    public int[] getData() {
        return data;
    }

    public void setData(int[] data) {
        this.data = data;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }
}
