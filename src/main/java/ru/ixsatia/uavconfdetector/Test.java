/*
 * Builds fixed sample messages (a scan result, a configuration and a state) from hard-coded
 * values, so code that consumes these message types can run without a live device. Each static
 * method builds a new object on every call, and the methods share no state.
 */
package ru.ixsatia.uavconfdetector;

import java.util.List;

import ru.ixsatia.uavconfdetpojo.DetMode;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.StateMsg;

public class Test {

    /**
     * Returns 31 entries stepping by 5 through three separate ranges: 2450 to 2525 (16 entries),
     * 4800 to 4840 (9) and 5725 to 5750 (6).
     */
    public static ScanResultMsg getTestResult(){
        // List.of gives an unmodifiable list that rejects nulls. Neighbouring entries share a
        // SigType in runs, for example FPV from 2455 to 2470 and WIFI from 2490 to 2510. Peaks
        // such as -86 at 2495 and -87 at 5740 fall inside typed runs, while every NONE entry lies
        // between -105 and -99.
        List<FreqScanResult> scanResultList = List.of(
                new FreqScanResult(2450, -105, true, SigType.NONE),
                new FreqScanResult(2455, -102, true, SigType.FPV),
                new FreqScanResult(2460, -90, true, SigType.FPV),
                new FreqScanResult(2465, -88, true, SigType.FPV),
                new FreqScanResult(2470, -95, true, SigType.FPV),
                new FreqScanResult(2475, -104, true, SigType.NONE),
                new FreqScanResult(2480, -105, true, SigType.NONE),
                new FreqScanResult(2485, -104, true, SigType.NONE),
                new FreqScanResult(2490, -95, true, SigType.WIFI),
                new FreqScanResult(2495, -86, true, SigType.WIFI),
                new FreqScanResult(2500, -89, true, SigType.WIFI),
                new FreqScanResult(2505, -91, true, SigType.WIFI),
                new FreqScanResult(2510, -94, true, SigType.WIFI),
                new FreqScanResult(2515, -99, true, SigType.NONE),
                new FreqScanResult(2520, -90, true, SigType.DIG),
                new FreqScanResult(2525, -103, true, SigType.NONE),
                new FreqScanResult(4800, -104, true, SigType.NONE),
                new FreqScanResult(4805, -105, true, SigType.NONE),
                new FreqScanResult(4810, -100, true, SigType.NONE),
                new FreqScanResult(4815, -94, true, SigType.FPV),
                new FreqScanResult(4820, -92, true, SigType.FPV),
                new FreqScanResult(4825, -95, true, SigType.FPV),
                new FreqScanResult(4830, -99, true, SigType.NONE),
                new FreqScanResult(4835, -103, true, SigType.NONE),
                new FreqScanResult(4840, -105, true, SigType.NONE),
                new FreqScanResult(5725, -105, true, SigType.NONE),
                new FreqScanResult(5730, -105, true, SigType.NONE),
                new FreqScanResult(5735, -91, true, SigType.DIG),
                new FreqScanResult(5740, -87, true, SigType.DIG),
                new FreqScanResult(5745, -89, true, SigType.DIG),
                new FreqScanResult(5750, -105, true, SigType.NONE)
        );

        return new ScanResultMsg(scanResultList, false);
    }

    public static ConfigMsg getTestConfig(){
        // The three FreqMode values are passed as an unmodifiable List.of, so the receiver cannot
        // add or remove modes through this reference.
        return new ConfigMsg(true, true, true, 75, 100, DetMode.BASE, true, true, 0,
                List.of(FreqMode.STD_2400, FreqMode.EXT_4900, FreqMode.STD_5800));
    }

    public static StateMsg getTestStateMsg(){
        // Each call returns a new StateMsg with the same two values, so a caller that changes one
        // instance does not affect later calls.
        return new StateMsg(42, false);
    }
}
