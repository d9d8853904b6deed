/*
 * Maps the plotted scan results to the results that get a legend, each paired with its label text.
 */
package ru.ixsatia.uavconfdetector.plotter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;

public interface Legender extends Function<Collection<FreqScanResult>, List<Map.Entry<FreqScanResult, String>>> {
}
