package ru.ixsatia.uavconfdetector.utils;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.ixsatia.uavconfdetector.FirmwareDownloader;
import ru.ixsatia.uavconfdetpojo.DetStatisticsRequest;

/**
 * Источник запроса статистики
 */
public class DetStatisticsRequestReaders {
    private DetStatisticsRequestReaders() {}

    /**
     * По ссылке на JSON манифест DetStatisticsRequest
     *
     * @param url ссылка на json
     * @return объект чтения
     */
    public static UrlDetStatisticsRequestReader ofUrl(String url) {
        return new UrlDetStatisticsRequestReader(url);
    }

    /**
     * На онлайн JSON манифест DetStatisticsRequest
     * по md5 serial Конфигуратора
     *
     * @param md5Serial md5 Конфигуратора
     * @return объект чтения
     * @throws IOException если не удалось получить адрес
     */
    public static UrlDetStatisticsRequestReader ofOnlineManifestByMd5Serial(String md5Serial) throws IOException {
        // The URL is the online "report_manifest" address plus "/" and md5Serial.
        return ofUrl(FirmwareDownloader.getOnlineUrl("report_manifest") + "/" + md5Serial);
    }

    /**
     * На онлайн JSON манифест DetStatisticsRequest
     * по md5 serial Конфигуратора по умолчанию
     *
     * @return объект чтения
     * @throws IOException если не удалось получить адрес
     */
    public static UrlDetStatisticsRequestReader ofOnlineManifestByDefault() throws IOException {
        return ofOnlineManifestByMd5Serial(HexDump.convert(new byte[16]));
    }

    /**
     * A reader signals failure by returning null from get(); the cause is kept for getLastError.
     */
    public abstract static class DetStatisticsRequestReader implements Supplier<DetStatisticsRequest> {
        protected Exception error;

        /**
         * This is never cleared on success, so it may hold an earlier failure.
         */
        public Exception getLastError() {
            return error;
        }
    }

    public static class UrlDetStatisticsRequestReader extends DetStatisticsRequestReader {
        private final OkHttpClient client;
        private final Request request;

        /**
         * Each reader has its own OkHttpClient, and one Request is reused on every get(). A
         * malformed url makes Request.Builder throw here.
         */
        public UrlDetStatisticsRequestReader(String url) {
            this.client = new OkHttpClient();
            this.request = new Request.Builder().url(url).build();
        }

        @Override
        public DetStatisticsRequest get() {
            // try-with-resources closes the response on every path, including the thrown ones.
            try (Response response = client.newCall(request).execute()) {
                if (response.body() == null) throw new IOException("Response body of statistics request is null");
                if (response.code() != 200) throw new IOException("Error: HTTP response code " + response.code());
                String jsonReport = response.body().byteString().string(StandardCharsets.UTF_8);
                DetStatisticsRequest req = new Gson().fromJson(jsonReport, DetStatisticsRequest.class);
                // Gson returns null for empty input, so an empty body ends here.
                if (req == null) throw new IOException("Illegal json format: " + jsonReport);
                return req;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }
    }
}
