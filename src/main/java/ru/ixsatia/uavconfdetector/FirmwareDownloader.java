/*
 * Fetches update metadata over HTTP. A JSON index, at a fixed URL that a system property can
 * override, maps ids to further URLs. getOnlineUrlObject looks up an id there, downloads that URL
 * and parses the result with Gson into the requested type. The firmware lookup keeps only entries
 * whose hardware range covers the given version and returns the greatest by natural order. Each
 * lookup downloads the index again, and network, HTTP status and JSON errors all surface as
 * IOException.
 */
package ru.ixsatia.uavconfdetector;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.ixsatia.uavconfdetector.fragments.UploadFirmwareFragment;
import ru.ixsatia.uavpojo.misc.BlobVersion;
import ru.ixsatia.uavpojo.misc.OnlineFirmware;

public class FirmwareDownloader {
    private static final String URL_URLS = "https://updates.example/serv/urls";
    private static final String URL_FIRMWARES_ID = "firms";
    private static final String URL_APK = "alissum_apk";
    private static final String URL_HW = "alissum_hw";
    private static final Gson gson = new Gson();

    public static byte[] downloadFile(String url) throws IOException {
        // A new client is built for each call, and nothing is cached between downloads.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        try (Response response = client.newCall(request).execute()) {
            // Non-2xx statuses become IOException. Try-with-resources closes the response on every
            // path.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            if (response.body() != null) {
                return response.body().bytes();
            }
        }
        // Returned when the response has no body.
        return new byte[]{};
    }

    public static InputStream downloadFileAsStream(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // On success the response stays open, because the returned stream reads from it. The
        // caller must close that stream to release the connection.
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        if (response.body() != null) {
            return response.body().byteStream();
        }
        return new ByteArrayInputStream(new byte[]{});
    }

    public static UploadFirmwareFragment.Urls getOnlineUrls() throws IOException {
        // new String decodes with the platform default charset, which is UTF-8 on Android.
        String json = new String(downloadFile(System.getProperty("uavconf.updates.url", URL_URLS)));
        try {
            return gson.fromJson(json, UploadFirmwareFragment.Urls.class);
        } catch (JsonSyntaxException e) {
            throw new IOException("Malformed urls JSON", e);
        }
    }

    public static String getOnlineUrl(String id) throws IOException {
        UploadFirmwareFragment.Urls urls = getOnlineUrls();
        // Null when the index has no entry for id; getOnlineUrlObject turns that into an
        // IOException.
        return urls.urls.get(id);
    }

    public static <T> T getOnlineUrlObject(String id, Class<T> tClass) throws IOException {
        String url = getOnlineUrl(id);
        if (url == null) throw new IOException("No URL for id: " + id);

        String json = new String(downloadFile(url));

        try {
            return gson.fromJson(json, tClass);
        } catch (JsonSyntaxException e) {
            throw new IOException("Malformed JSON for " + tClass.getSimpleName() + " at " + id, e);
        }
    }

    public static OnlineFirmware getLastFirmware(long hwVersion) throws IOException {
        OnlineFirmware[] onlineFirmwares = getOnlineUrlObject(URL_FIRMWARES_ID, OnlineFirmware[].class);

        if (onlineFirmwares == null || onlineFirmwares.length == 0)
            return null;

        // Keeps entries whose bounds, mapped through getHwVersionNum, satisfy min <= hwVersion <=
        // max, with both ends inclusive. For example, with bounds 1 and 3, version 3 passes and 4
        // does not. sorted() uses natural order, so the last element is the greatest by
        // OnlineFirmware's compareTo.
        onlineFirmwares =
                Arrays.stream(onlineFirmwares)
                        .filter(Objects::nonNull)
                        .filter(e -> hwVersion >= OnlineFirmware.getHwVersionNum(e.getMinHwVersion())
                                && hwVersion <= OnlineFirmware.getHwVersionNum(e.getMaxHwVersion()))
                        .sorted()
                        .toArray(OnlineFirmware[]::new);

        // Null both for an empty list and when no entry fits the hardware version.
        if (onlineFirmwares.length == 0)
            return null;
        else
            return onlineFirmwares[onlineFirmwares.length - 1];
    }

    public static BlobVersion getApkInfo() throws IOException {
        return getOnlineUrlObject(URL_APK, BlobVersion.class);
    }

    public static BlobVersion getHwInfo() throws IOException {
        return getOnlineUrlObject(URL_HW, BlobVersion.class);
    }
}
