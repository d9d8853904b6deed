/*
 * Sends per-band frequency mode settings as a map from MasterFreqMode to FreqModeSetting. The
 * constructor fixes the type as CONFIG_RANGES and keeps the map by reference. UavPlus lists both
 * classes so the C++ generator parses the key and value types.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.Map;

import ru.ixsatia.uavconfdetpojo.FreqModeSetting;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка конфигурации частотных диапазонов")
public class ConfigRangesMsg extends Msg {

    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode,ru.ixsatia.uavconfdetpojo.FreqModeSetting")
    @UavDoc("Настройки по диапазонам")
    Map<MasterFreqMode, FreqModeSetting> ranges;

    public ConfigRangesMsg(Map<MasterFreqMode, FreqModeSetting> ranges) {
        super(MsgType.CONFIG_RANGES);
        this.ranges = ranges;
    }

    /**
     * Returns the same map instance; edits through it change the message.
     */
    public Map<MasterFreqMode, FreqModeSetting> getRanges() {
        return ranges;
    }

    public void setRanges(Map<MasterFreqMode, FreqModeSetting> ranges) {
        this.ranges = ranges;
    }
}
