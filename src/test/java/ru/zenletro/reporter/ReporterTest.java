/*
 * Checks one round trip of TelegramMediaReporter through a TelegramStandIn opened on chat 1001. A
 * captioned document must arrive as sendDocument with its chat_id, caption and identical bytes. A
 * send to chat 42 must throw TelegramReportException mentioning "chat not found".
 */
package ru.zenletro.reporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.zenletro.reporter.exception.TelegramReportException;
import teststand.telegram.TelegramStandIn;

public class ReporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void documentReachesTheBotApiWithItsFields() throws Exception {
        Path doc = Files.writeString(tmp.getRoot().toPath().resolve("report.txt"), "scan report\n");
        try (TelegramStandIn api = new TelegramStandIn(tmp.newFolder("received").toPath(), 1001L)) {
            TelegramMediaReporter reporter = new TelegramMediaReporter("1:t",
                    url -> new MultiDataPostReporter(url.replace("https://api.telegram.org", api.url())));
            reporter.report(TelegramMediaCreator.documentCreator().withChatId(1001).withCaption("Отчёт").withDocument(doc).create());
            // Index 0 holds because this is the first request the new TelegramStandIn receives.
            TelegramStandIn.Received got = api.received().get(0);
            assertEquals("sendDocument", got.method());
            // Compared as the string "1001", as the form field is received.
            assertEquals("1001", got.fields().get("chat_id"));
            assertEquals("Отчёт", got.fields().get("caption"));
            assertArrayEquals(Files.readAllBytes(doc), Files.readAllBytes(got.files().get("document")));

            TelegramReportException e = assertThrows(TelegramReportException.class, () -> reporter.report(
                    TelegramMediaCreator.documentCreator().withChatId(42).withDocument(doc).create()));
            // The message is also the assertion text, so a failure shows what the reporter
            // actually got.
            assertTrue(e.getMessage(), e.getMessage().contains("chat not found"));
        }
    }
}
