package ru.ixsatia.uavconfdetector.utils;

import android.graphics.Paint;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.ixsatia.uavconfdetector.History;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;

// выдает список серий для рисования от истории
public class SeriesFromHistory {

    //Из history с частотами = freqs заданного мод и с rssi > minRssi берет maxCount штук (выбирая из них топовые)
    // рисует только серии не NONE и не BLOCK
    public static List<SeriesParams> getSeries(History history,
                                               MasterFreqMode mode,
                                               float minRssi,
                                               int maxCount,
                                               String freqSuffix) {
        // Each column is one time step, with one point per frequency at the same index as in
        // getHistoryFreqs. Every column must be at least as long as the last one, or col.get below
        // throws IndexOutOfBoundsException.
        ArrayList<LinkedList<History.HistoryPoint>> hists = new ArrayList<>(history.getHistoryLevels(mode));
        // все частоты
        float[] historyFreqs = history.getHistoryFreqs(mode);
        float[] freqs = Arrays.copyOf(historyFreqs, historyFreqs.length);
        // Returning here keeps hists.size() - 1 from being used on an empty list.
        if (hists.isEmpty()) {
            return Collections.emptyList();
        }

        //Сделать по топовые значения на момент последней истории
        //Берем из ллоследней hists пары (индекс i, HistoryPoint), где rssi>minRssi и этот sigType не NONE и BLOCK и сортируем
        LinkedList<History.HistoryPoint> lastHist = hists.get(hists.size() - 1);
        ArrayList<Map.Entry<Integer, History.HistoryPoint>> lastLevel = new ArrayList<>();

        // i counts every point, including skipped ones, so the key stays the position in the
        // column and in freqs.
        int i = 0;
        for (History.HistoryPoint point : lastHist) {
            // The comparison is strict, so a point equal to minRssi is left out.
            if (point.getRssi() > minRssi) {
                if (point.getSigType() != SigType.NONE && point.getSigType() != SigType.BLOCK) {
                    final Map.Entry<Integer, History.HistoryPoint> e = Map.entry(i, point);
                    lastLevel.add(e);
                }
            }
            i++;
        }

        // отсортировать от меньших к большим
        Collections.sort(lastLevel, (e1, e2) -> Float.compare(e1.getValue().getRssi(), e2.getValue().getRssi()));

        //оставить только maxCount наибольших
        while (lastLevel.size() > maxCount) {
            lastLevel.remove(0);
        }

        // По получившимся индексам делаем серии.
        ArrayList<SeriesParams> list = new ArrayList<>(lastLevel.size()); //массив с сериями
        // Walking backwards puts the strongest series first in the returned list.
        for (int k = lastLevel.size() - 1; k >= 0; k--) {
            Map.Entry<Integer, History.HistoryPoint> e = lastLevel.get(k);
            SigType sigType = e.getValue().getSigType();
            int freqIndex = e.getKey();
            DataPoint[] series = new DataPoint[hists.size()];
            for (i = 0; i < hists.size(); i++) {
                LinkedList<History.HistoryPoint> col = hists.get(i); //столбец за i-е время
                series[i] = new DataPoint(col.get(freqIndex).getTimeMs(), col.get(freqIndex).getRssi()); //значение i-того времени из колонки freqIndex
                // уровень сверху ограничиваем -75
                if(series[i].getY()>-75) series[i]=new DataPoint(col.get(freqIndex).getTimeMs(), -75);
            }
            LineGraphSeries<DataPoint> ser = new LineGraphSeries<>(series);
            // The frequency is truncated to int and the suffix is joined with no space: 5805.5
            // with "MHz" gives "5805MHz DIG".
            ser.setTitle((int)freqs[e.getKey()]+freqSuffix + " " + sigType.name()); // название серии

            // The same color goes both to the series and to its 10-pixel anti-aliased stroke
            // paint.
            Paint paint = new Paint();
            int color = SigType.getColor(sigType);

            ser.setColor(color);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10f);
            ser.setCustomPaint(paint);
            list.add(new SeriesParams(ser, freqs[e.getKey()], sigType));
        }
        return list;
    }

    public static class SeriesParams {
        public LineGraphSeries<DataPoint> series;
        public float freq;
        public SigType sigType;

        public SeriesParams(LineGraphSeries<DataPoint> series, float freq, SigType sigType) {
            this.series = series;
            this.freq = freq;
            this.sigType = sigType;
        }
    }


}
