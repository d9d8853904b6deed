/*
 * Carries the results of a directional scan as a list of SectorScanResult; the list stays null
 * after the no-argument constructor, and the list-taking constructor calls it first so the type
 * stays SECTOR_RESULT.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.SectorScanResult;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Результат направленного сканирования")
public class SectorResultMsg extends Msg
{
    @UavDoc("Направленные сигналы")
    @UavPlus("ru.ixsatia.uavconfdetpojo.SectorScanResult")
    List<SectorScanResult> sects;

    public SectorResultMsg()
    {
        super(MsgType.SECTOR_RESULT);
    }

    public SectorResultMsg(List<SectorScanResult> r)
    {
        this();
        this.sects=r;
    }

    public List<SectorScanResult> getSects()
    {
        return sects;
    }

    public void setSects(List<SectorScanResult> sects)
    {
        this.sects = sects;
    }
}
