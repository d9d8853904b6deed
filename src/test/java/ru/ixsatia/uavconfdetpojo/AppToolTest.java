package ru.ixsatia.uavconfdetpojo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/** The App tool writes samples and docs of every message. */
public class AppToolTest {

    @Test
    public void writesSamplesAndDocs() throws Exception {
        App.main(new String[0]);
        Path dir = Path.of("/tmp/uavconf-jsons-2.8.0");
        String all = Files.readString(dir.resolve("all-jsons.txt"));
        assertTrue(all.contains("PROTOS:\nA1 ["));
        assertTrue(all.contains("---DEFAULT SETTINGS [proto: A8]---"));
        String doc = Files.readString(dir.resolve("uavdoc.txt"));
        for (MsgType type : MsgType.values()) {
            assertTrue(type.name(), all.contains("---TYPE MSG: " + type.name()) || doc.contains(type.name()));
        }
        assertTrue(Files.exists(dir.resolve("CONFIG.txt")));
        assertTrue(Files.size(dir.resolve("uavdoc.csv")) > 0);
        assertTrue(Files.exists(Path.of("/tmp/uavconf-jsons-2.8.0.zip")));
    }
}
