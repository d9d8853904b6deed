/*
 * Reports the state of each EW control output as one list in an EW_OUTPUT_STATES message.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.EwOutputState;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Состояние выходов управления РЭБ")
public class EwOutputStatesMsg extends Msg {

    @UavPlus("ru.ixsatia.uavconfdetpojo.EwOutputState")
    @UavDoc("Список состояний выходов РЭБ")
    List<EwOutputState> outStates;

    /**
     * The list is kept as given, with no copy and no default, so a message built with null has no
     * output states when serialized.
     */
    public EwOutputStatesMsg(List<EwOutputState> outStates) {
        super(MsgType.EW_OUTPUT_STATES);
        this.outStates = outStates;
    }

    public List<EwOutputState> getOutStates() {
        return outStates;
    }

    public void setOutStates(List<EwOutputState> outStates) {
        this.outStates = outStates;
    }
}
