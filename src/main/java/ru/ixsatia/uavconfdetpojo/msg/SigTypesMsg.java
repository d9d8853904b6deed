/*
 * Carries the detectable signal types under type SIG_TYPES; types starts as an empty list, which
 * the list-taking constructor replaces with the given list, even a null one.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.ArrayList;
import java.util.List;

import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Список детектируемых типов сигналов")
public class SigTypesMsg extends Msg
{
    public SigTypesMsg()
    {
        super(MsgType.SIG_TYPES);
    }

    public SigTypesMsg(List<SigType> types)
    {
        this();
        this.types = types;
    }

    @UavDoc("Детектируемые типы сигналов")
    @UavPlus("ru.ixsatia.uavconfdetpojo.SigType")
    List<SigType> types = new ArrayList<>();

    public List<SigType> getTypes()
    {
        return types;
    }

    public void setTypes(List<SigType> types)
    {
        this.types = types;
    }
}
