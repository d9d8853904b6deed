/*
 * Reports device state under type STATE: battery charge and voltage, a bootloader flag, per-range
 * states keyed by MasterFreqMode, and temperature. The two-argument constructor leaves voltage and
 * temperature null and the range map empty. The four-argument one copies the given map, and the
 * five-argument one builds on it and adds the temperature.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.HashMap;
import java.util.Map;

import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.StateRange;
import ru.ixsatia.uavconfdetpojo.cplus.UavOptional;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Состояние устройства")
public class StateMsg extends Msg
{
    @UavDoc(value = "Заряд аккумулятора", unit = "%")
    int battLvl;

    @UavDoc(value = "Напряжение аккумулятора", unit = "В")
    Float battVoltage;

    @UavOptional
    @UavDoc(value = "Признак загрузчика")
    boolean bootload;

    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode,ru.ixsatia.uavconfdetpojo.StateRange")
    @UavDoc("Состояние частотных диапазонов")
    Map<MasterFreqMode, StateRange> stateRanges = new HashMap<>();

    @UavDoc(value = "Температура", unit = "°C")
    Float temperature;

    public StateMsg(int battLvl, Float battVoltage, boolean bootload, Map<MasterFreqMode, StateRange> stateRanges)
    {
        super(MsgType.STATE);
        this.battLvl = battLvl;
        this.battVoltage = battVoltage;
        this.bootload = bootload;
        // Copied into a new HashMap so later changes to the caller's map do not reach this
        // message; a null map throws NullPointerException here.
        this.stateRanges = new HashMap<>(stateRanges);
    }

    public StateMsg(int battLvl, boolean bootload)
    {
        super(MsgType.STATE);
        this.battLvl = battLvl;
        this.bootload = bootload;
    }

    public StateMsg(int battLvl, Float battVoltage, boolean bootload, Map<MasterFreqMode, StateRange> stateRanges, float temperature)
    {
        this(battLvl, battVoltage, bootload, stateRanges);
        // The primitive temperature is boxed into the Float field.
        setTemperature(temperature);
    }

    public int getBattLvl()
    {
        return battLvl;
    }

    public boolean isBootload()
    {
        return bootload;
    }

    public Float getBattVoltage()
    {
        return battVoltage;
    }

    public void setBattVoltage(Float battVoltage)
    {
        this.battVoltage = battVoltage;
    }

    public Map<MasterFreqMode, StateRange> getStateRanges()
    {
        return stateRanges;
    }

    public void setStateRanges(Map<MasterFreqMode, StateRange> stateRanges)
    {
        // Unlike the constructor, this stores the given map itself, so the caller and this message
        // share it.
        this.stateRanges = stateRanges;
    }

    public Float getTemperature()
    {
        return temperature;
    }

    public void setTemperature(Float temperature)
    {
        this.temperature = temperature;
    }
}
