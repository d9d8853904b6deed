/*
 * Extended device settings sent as a CONFIG_A7 message: voice alerts, display brightness and
 * timeout, headphone level and mode, and Bluetooth state and power. The field initializers give
 * the values a message holds when built with the no-argument constructor, for example brightness
 * 100 %, screen timeout 30 s and voice alert level -97 dBm. The setters store their arguments
 * without range checks. The UavDoc labels are read reflectively by the documentation generator.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.HeadMode;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка расширенной конфигурации устройства")
public class ConfigA7Msg extends Msg {

    @UavDoc("Голосовое оповещение")
    boolean voiceEn = true;
    @UavDoc(value = "Яркость дисплея", unit = "%")
    int dispLvl = 100;
    @UavDoc(value = "Время отключения экрана", unit = "с")
    int dispOffTime = 30;
    @UavDoc(value = "Громкость наушников", unit = "%")
    int indHeadLvl = 25;
    @UavDoc(value = "Режим работы наушников")
    HeadMode indHeadMode = HeadMode.SOUND;
    @UavDoc(value = "Состояние Bluetooth")
    boolean btEn = false;
    @UavDoc(value = "Мощность Bluetooth передатчика", unit = "дБм")
    int btPowerDbm = 0;
    @UavDoc(value = "Уровень головосого предупреждения", unit = "дБм")
    int voiceDbLvl = -97;

    public ConfigA7Msg() {
        super(MsgType.CONFIG_A7);
    }

    public ConfigA7Msg(boolean voiceEn, int dispLvl, int dispOffTime, int indHeadLvl, HeadMode indHeadMode, boolean btEn, int btPowerDbm, int voiceDbLvl) {
        // this() must come first because it passes CONFIG_A7 to Msg and runs the field
        // initializers. The assignments below then overwrite every one of those defaults with the
        // arguments.
        this();
        this.voiceEn = voiceEn;
        this.dispLvl = dispLvl;
        this.dispOffTime = dispOffTime;
        this.indHeadLvl = indHeadLvl;
        this.indHeadMode = indHeadMode;
        this.btEn = btEn;
        this.btPowerDbm = btPowerDbm;
        this.voiceDbLvl = voiceDbLvl;
    }

    public boolean isVoiceEn() {
        return voiceEn;
    }

    public void setVoiceEn(boolean voiceEn) {
        this.voiceEn = voiceEn;
    }

    public int getDispLvl() {
        return dispLvl;
    }

    public void setDispLvl(int dispLvl) {
        this.dispLvl = dispLvl;
    }

    public int getDispOffTime() {
        return dispOffTime;
    }

    public void setDispOffTime(int dispOffTime) {
        this.dispOffTime = dispOffTime;
    }

    public int getIndHeadLvl() {
        return indHeadLvl;
    }

    public void setIndHeadLvl(int indHeadLvl) {
        this.indHeadLvl = indHeadLvl;
    }

    public HeadMode getIndHeadMode() {
        return indHeadMode;
    }

    public void setIndHeadMode(HeadMode indHeadMode) {
        this.indHeadMode = indHeadMode;
    }

    public boolean isBtEn() {
        return btEn;
    }

    public void setBtEn(boolean btEn) {
        this.btEn = btEn;
    }

    public int getBtPowerDbm() {
        return btPowerDbm;
    }

    public void setBtPowerDbm(int btPowerDbm) {
        this.btPowerDbm = btPowerDbm;
    }

    public int getVoiceDbLvl() {
        return voiceDbLvl;
    }

    public void setVoiceDbLvl(int voiceDbLvl) {
        this.voiceDbLvl = voiceDbLvl;
    }
}
