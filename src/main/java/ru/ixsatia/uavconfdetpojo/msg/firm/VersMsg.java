/*
 * Reply of type VERS that holds the hardware, bootloader and firmware versions as free text. All
 * three are Strings taken by position in the constructor, so the compiler cannot catch a swapped
 * pair. The pair would then show up as the wrong version in the app.
 */
package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * Answer to GET_VERS, in the order the app shows them: hardware, bootloader, firmware.
 */
@UavDoc("Версии устройства")
public class VersMsg extends Msg {

    @UavDoc("Версия аппаратной части")
    String hwVers;
    @UavDoc("Версия загрузчика")
    String bootVers;
    /**
     * The firmware tests compare this as text, for example 8.1 before a flash and 8.1.1 after it.
     */
    @UavDoc("Версия прошивки")
    String fwVers;

    public VersMsg(String hwVers, String bootVers, String fwVers) {
        super(MsgType.VERS);
        this.hwVers = hwVers;
        this.bootVers = bootVers;
        this.fwVers = fwVers;
    }

    public String getHwVers() {
        return hwVers;
    }

    public void setHwVers(String hwVers) {
        this.hwVers = hwVers;
    }

    public String getBootVers() {
        return bootVers;
    }

    public void setBootVers(String bootVers) {
        this.bootVers = bootVers;
    }

    public String getFwVers() {
        return fwVers;
    }

    public void setFwVers(String fwVers) {
        this.fwVers = fwVers;
    }
}
