/*
 * Carries calibration tables keyed by master frequency band. The constructor fixes the type as
 * CONFIG_FREQ_CALIB and keeps the caller's map by reference. The UavPlus value lists the key class
 * and then the value class, so the C++ generator parses both.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Map;

import ru.ixsatia.uavconfdetpojo.FreqCalib;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка частотной калибровки")
public class ConfigFreqCalibMsg extends Msg {

    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode,ru.ixsatia.uavconfdetpojo.FreqCalib")
    @UavDoc("Калибровочные таблицы по диапазонам")
    Map<MasterFreqMode, FreqCalib> calibs;

    /**
     * Not copied, so later changes to the caller's map show up in this message.
     */
    public ConfigFreqCalibMsg(Map<MasterFreqMode, FreqCalib> calibs) {
        super(MsgType.CONFIG_FREQ_CALIB);
        this.calibs = calibs;
    }

    public Map<MasterFreqMode, FreqCalib> getCalibs() {
        return calibs;
    }

    public void setCalibs(Map<MasterFreqMode, FreqCalib> calibs) {
        this.calibs = calibs;
    }
}
