package ru.ixsatia.uavconfdetpojo;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import lombok.Getter;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * Манифест сбора отчёта о работе детектора. Read with Gson from the server's JSON, so field names
 * are the JSON keys. Keys absent from the JSON keep the defaults below.
 */
@Getter
public class DetStatisticsRequest {
    /** Сообщения, ответы на которые включаются в отчёт */
    List<ExchangeTuple> reqStats = new ArrayList<>();
    /** Настройки сбора результатов сканирования */
    ScanConfigurer scanConfigurer = new ScanConfigurer();
    /** Количество последних записей журнала устройства (0 - весь журнал) */
    int logLength;

    /**
     * Пара запрос - ответ.
     */
    @Getter
    public static class ExchangeTuple {
        /** Тип запроса */
        MsgType reqTypeMsg;
        /** Тип ответа */
        MsgType respTypeMsg;
    }

    /**
     * Сбор результатов сканирования и данных AI/SDR по отобранным частотам. Each filter is a jq
     * script run on the JSON array of the scan entries found at one frequency (FreqScanResult
     * fields: freqMHz, rssi, visible, type); the frequency is chosen when the script's output is
     * true. Without a script no frequency is chosen.
     */
    @Getter
    public static class ScanConfigurer {
        private static final Gson GSON = new Gson();

        /** Количество результатов сканирования */
        int scanCount;
        /** Количество сообщений AI_DATA на диапазон */
        int aiDataCount;
        /** Количество сообщений SDR_DATA на частоту */
        int sdrDataCount;
        /** jq-фильтр частот для AI_DATA */
        String aiDataFilter;
        /** jq-фильтр частот для SDR_DATA */
        String sdrDataFilter;

        public boolean filterScanResultsForAiData(List<FreqScanResult> fsrs, JqProcessorFactory factory) {
            return filter(aiDataFilter, fsrs, factory);
        }

        public boolean filterScanResultsForSdr(List<FreqScanResult> fsrs, JqProcessorFactory factory) {
            return filter(sdrDataFilter, fsrs, factory);
        }

        private static boolean filter(String script, List<FreqScanResult> fsrs, JqProcessorFactory factory) {
            if (script == null || script.trim().isEmpty()) {
                return false;
            }
            return Boolean.parseBoolean(factory.create(script).apply(GSON.toJson(fsrs)));
        }
    }

    /**
     * Runs a jq script on a JSON document and gives the text of its result.
     */
    @FunctionalInterface
    public interface JqProcessor {
        String apply(String json);
    }

    @FunctionalInterface
    public interface JqProcessorFactory {
        JqProcessor create(String script);
    }
}
