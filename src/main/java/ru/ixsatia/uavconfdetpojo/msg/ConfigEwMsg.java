package ru.ixsatia.uavconfdetpojo.msg;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.EwTarget;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * The list is kept by reference; EwConfigurer adds and removes targets in the received one.
 */
@UavDoc("Установка конфигурации управления РЭБ")
public class ConfigEwMsg extends Msg {

    @UavPlus("ru.ixsatia.uavconfdetpojo.EwTarget")
    @UavDoc("Список целей подавления")
    List<EwTarget> targets;

    public ConfigEwMsg(List<EwTarget> targets) {
        super(MsgType.CONFIG_EW);
        this.targets = targets;
    }

    public List<EwTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<EwTarget> targets) {
        this.targets = targets;
    }
}
