/*
 * Holds the A8 configuration: the IF filter mode and two USB current limits in mA. The field
 * initializers supply the defaults. The two-argument-free constructor keeps them, and
 * Defaults.getDefaultsMsg uses that form for factory settings. The three-argument constructor
 * calls this() first, so the type is set once before all three fields are overwritten.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.IFFilterMode;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка A8 конфигурации устройства")
public class ConfigA8Msg extends Msg {

    /**
     * If null is passed to the constructor or the setter, it replaces BAND_LOW; there is no
     * fallback to the default.
     */
    @UavDoc("Режим фильтра промежуточной частоты")
    IFFilterMode ifFilterMode = IFFilterMode.BAND_LOW;
    @UavDoc(value = "Максимальный ток USB при зарядке детектора", unit = "мА")
    int maxUsbCurChrgmA = 100;
    @UavDoc(value = "Максимальный ток USB при обмене данными", unit = "мА")
    int maxUsbCurDevmA = 500;

    /**
     * Keeps the declared defaults: BAND_LOW, 100 mA while charging, 500 mA while exchanging data.
     */
    public ConfigA8Msg() {
        super(MsgType.CONFIG_A8);
    }

    /**
     * this() runs super(MsgType.CONFIG_A8) and the field initializers first, then every default is
     * overwritten. So no declared value survives this path, not even one equal to the argument.
     */
    public ConfigA8Msg(IFFilterMode ifFilterMode, int maxUsbCurChrgmA, int maxUsbCurDevmA) {
        this();
        this.ifFilterMode = ifFilterMode;
        this.maxUsbCurChrgmA = maxUsbCurChrgmA;
        this.maxUsbCurDevmA = maxUsbCurDevmA;
    }

    public IFFilterMode getIfFilterMode() {
        return ifFilterMode;
    }

    public void setIfFilterMode(IFFilterMode ifFilterMode) {
        this.ifFilterMode = ifFilterMode;
    }

    public int getMaxUsbCurChrgmA() {
        return maxUsbCurChrgmA;
    }

    public void setMaxUsbCurChrgmA(int maxUsbCurChrgmA) {
        this.maxUsbCurChrgmA = maxUsbCurChrgmA;
    }

    public int getMaxUsbCurDevmA() {
        return maxUsbCurDevmA;
    }

    public void setMaxUsbCurDevmA(int maxUsbCurDevmA) {
        this.maxUsbCurDevmA = maxUsbCurDevmA;
    }
}
