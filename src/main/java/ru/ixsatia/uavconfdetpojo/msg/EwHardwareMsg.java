/*
 * Lists the device's control outputs as EwOutput elements. The constructor fixes the type as
 * EW_HARDWARE and keeps the caller's list by reference. UavPlus names EwOutput so the C++
 * generator parses the element type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.EwOutput;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Перечень устройств управления РЭБ")
public class EwHardwareMsg extends Msg {

    @UavPlus("ru.ixsatia.uavconfdetpojo.EwOutput")
    @UavDoc("Список выходов РЭБ")
    List<EwOutput> outs;

    public EwHardwareMsg(List<EwOutput> outs) {
        super(MsgType.EW_HARDWARE);
        this.outs = outs;
    }

    public List<EwOutput> getOuts() {
        return outs;
    }

    public void setOuts(List<EwOutput> outs) {
        this.outs = outs;
    }
}
