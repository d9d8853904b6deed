/*
 * Creates sample files under the folder given as the first argument: a text report, a PNG, an
 * animated GIF, and WAV and AU tones. It then sends them through three reporters to a
 * TelegramStandIn opened on the received folder and CHAT. Each reporter's answer is printed by
 * print. The unknown-chat calls show how each reporter fails. The received folder is listed only
 * after the try block has closed the TelegramStandIn.
 */
package ru.zenletro.reporter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import ru.zenletro.reporter.exception.ReportException;
import ru.zenletro.reporter.exception.TelegramReportException;
import teststand.telegram.TelegramStandIn;

/**
 * README example: sends a document, a photo, an audio, a video and a voice through
 * TelegramMediaReporter to the Bot API stand-in (stubs/telegram), posts multipart data with
 * MultiDataPostReporter and a file with FilePostReporter, and prints what came back. The argument
 * is the folder for the sample files and for what the stand-in receives.
 */
public class ReporterExample {

    /**
     * Goes into the Bot API path after /bot, both in the URLs the media reporter builds and in the
     * hand-built sendMessage URL.
     */
    static final String TOKEN = "123456:example-token";
    /**
     * The chat the TelegramStandIn is opened with; any other id, such as UNKNOWN_CHAT, drives the
     * error paths.
     */
    static final long CHAT = 1001L;
    static final long UNKNOWN_CHAT = 42L;

    /** The delegate the example's PostReporterFactory gives: a MultiDataPostReporter that prints each answer. */
    static class PrintingReporter extends MultiDataPostReporter {
        PrintingReporter(String url) {
            super(url);
        }

        @Override
        protected HttpResponse<String> doPost(Map<String, Object> data) throws ReportException {
            return print(super.doPost(data));
        }
    }

    public static void main(String[] args) throws Exception {
        // With no argument the output goes under target/reporter-example.
        Path dir = Path.of(args.length > 0 ? args[0] : "target/reporter-example");
        Path samples = Files.createDirectories(dir.resolve("samples"));
        try (TelegramStandIn api = new TelegramStandIn(dir.resolve("received"), CHAT)) {
            // the reporter builds https://api.telegram.org/bot<token>: the factory points it at the stand-in
            TelegramMediaReporter telegram = new TelegramMediaReporter(TOKEN,
                    url -> new PrintingReporter(url.replace("https://api.telegram.org", api.url())));
            // The same PNG is reused for the unknown-chat photo and for the FilePostReporter
            // upload.
            Path photo = png(samples.resolve("photo.png"));
            List<TelegramMedia> media = List.of(
                    TelegramMediaCreator.documentCreator().withChatId(CHAT).withCaption("Отчёт")
                            .withDocument(Files.writeString(samples.resolve("report.txt"), "scan report\n")).create(),
                    TelegramMediaCreator.photoCreator().withChatId(CHAT).withCaption("Фото").withPhoto(photo).create(),
                    TelegramMediaCreator.audioCreator().withChatId(CHAT).withTitle("Tone").withPerformer("ReporterExample")
                            .withDuration(1).withAudio(tone(samples.resolve("tone.wav"), AudioFileFormat.Type.WAVE)).create(),
                    new TelegramMediaCreator.VideoMediaCreator().withChatId(CHAT).withDuration(1)
                            .withVideo(gif(samples.resolve("clip.gif"))).create(),
                    TelegramMediaCreator.voiceCreator().withChatId(CHAT).withDuration(1)
                            .withVoice(tone(samples.resolve("voice.au"), AudioFileFormat.Type.AU)).create());
            // Sent in list order, one request per item; a failure here is not caught and ends
            // main.
            for (TelegramMedia m : media) {
                System.out.println("TelegramMediaReporter " + m.method());
                telegram.report(m);
            }

            System.out.println("TelegramMediaReporter sendPhoto to unknown chat " + UNKNOWN_CHAT);
            try {
                // Expected to throw TelegramReportException, as ReporterTest asserts for chat 42
                // with a "chat not found" message.
                telegram.report(TelegramMediaCreator.photoCreator().withChatId(UNKNOWN_CHAT).withPhoto(photo).create());
            } catch (TelegramReportException e) {
                System.out.println("  TelegramReportException: " + e.getMessage());
            }

            // Built by hand from api.url(), unlike the media reporter, whose factory rewrites the
            // host.
            String sendMessage = api.url() + "/bot" + TOKEN + "/sendMessage";
            System.out.println("MultiDataPostReporter sendMessage");
            new PrintingReporter(sendMessage).report(Map.of("chat_id", CHAT, "text", "Привет from MultiDataPostReporter"));
            System.out.println("MultiDataPostReporter sendMessage to unknown chat " + UNKNOWN_CHAT);
            try {
                // A plain MultiDataPostReporter prints nothing itself, so the failure shows only
                // through the caught ReportException.
                new MultiDataPostReporter(sendMessage).report(Map.of("chat_id", UNKNOWN_CHAT, "text", "lost"));
            } catch (ReportException e) {
                System.out.println("  ReportException: " + e.getMessage());
            }

            System.out.println("FilePostReporter " + photo.getFileName());
            // An anonymous subclass that prints each answer the way PrintingReporter does, posting
            // the file to the /upload path.
            new FilePostReporter(api.url() + "/upload") {
                @Override
                protected HttpResponse<String> doPost(Path path) throws ReportException {
                    return print(super.doPost(path));
                }
            }.report(photo);
        }
        try (Stream<Path> files = Files.list(dir.resolve("received"))) {
            // Names are sorted so the printed list does not depend on the order Files.list
            // returns.
            System.out.println("Stored in " + dir.resolve("received") + ": " + files.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    static HttpResponse<String> print(HttpResponse<String> response) {
        System.out.println("  " + response.statusCode() + " " + response.body());
        return response;
    }

    static Path png(Path file) throws IOException {
        // Frame 0 puts the red square at x = 4.
        ImageIO.write(frame(0), "png", file.toFile());
        return file;
    }

    /** Four frames of a square moving right, as an animated GIF. */
    static Path gif(Path file) throws IOException {
        // createImageOutputStream writes into an existing file without truncating it, so bytes
        // from a longer earlier file would otherwise remain after the new GIF.
        Files.deleteIfExists(file);
        // next() throws NoSuchElementException if no GIF writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 4; i++) {
                writer.writeToSequence(new IIOImage(frame(i), null, null), null);
            }
            writer.endWriteSequence();
        } finally {
            // The writer is disposed in finally even when a frame fails to write.
            writer.dispose();
        }
        return file;
    }

    private static BufferedImage frame(int i) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x93cddd));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.RED);
        // x = 4 + 14·i gives 4, 18, 32 and 46 for frames 0 to 3; the last square spans 46 to 62,
        // inside the 64-pixel width.
        g.fillRect(4 + i * 14, 16, 16, 16);
        g.dispose();
        return image;
    }

    /** One second of a 440 Hz tone, 8 kHz 8-bit mono. */
    static Path tone(Path file, AudioFileFormat.Type type) throws IOException {
        // 8000 samples at 8000 Hz make one second.
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) {
            // Amplitude 60 stays inside the signed 8-bit range of -128 to 127; one period of 440
            // Hz is about 18.2 samples.
            pcm[i] = (byte) (60 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // The length is counted in frames, and with one byte per frame it equals pcm.length.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), type, file.toFile());
        return file;
    }
}
