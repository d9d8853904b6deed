/*
 * Carries the MasterFreqMode ranges to be masked under type SET_MASK_RANGES; the only constructor
 * takes the list and stores it by reference, and the setter does the same.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка маскирования по частотным диапазонам")
public class SetMaskRangesMsg extends Msg
{
    public SetMaskRangesMsg(List<MasterFreqMode> maskedModes)
    {
        super(MsgType.SET_MASK_RANGES);
        this.maskedModes = maskedModes;
    }

    @UavDoc("Список маскируемых диапазонов")
    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode")
    List<MasterFreqMode> maskedModes;

    public List<MasterFreqMode> getMaskedModes()
    {
        return maskedModes;
    }

    public void setMaskedModes(List<MasterFreqMode> maskedModes)
    {
        this.maskedModes = maskedModes;
    }
}
