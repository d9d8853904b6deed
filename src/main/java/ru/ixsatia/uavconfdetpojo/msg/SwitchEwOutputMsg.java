package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Map;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Switches one EW output by hand. ewOutConf has the shape of EwTarget.ewOutConf (values Float,
 * Boolean or String keyed by parameter name) and may be null.
 */
@UavDoc("Ручное переключение выхода РЭБ")
public class SwitchEwOutputMsg extends Msg {

    @UavDoc("Идентификатор выхода РЭБ")
    int ewOutId;
    @UavDoc("Выход включен")
    boolean on;
    @UavDoc("Параметры выхода по именам")
    Map<String, Object> ewOutConf;

    public SwitchEwOutputMsg(int ewOutId, boolean on, Map<String, Object> ewOutConf) {
        super(MsgType.SWITCH_EW_OUTPUT);
        this.ewOutId = ewOutId;
        this.on = on;
        this.ewOutConf = ewOutConf;
    }

    public int getEwOutId() {
        return ewOutId;
    }

    public void setEwOutId(int ewOutId) {
        this.ewOutId = ewOutId;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public Map<String, Object> getEwOutConf() {
        return ewOutConf;
    }

    public void setEwOutConf(Map<String, Object> ewOutConf) {
        this.ewOutConf = ewOutConf;
    }
}
