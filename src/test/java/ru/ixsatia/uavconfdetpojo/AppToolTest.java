/*
 * Runs the App tool's main entry, which writes message samples, docs and a zip under a fixed /tmp
 * path, and checks those outputs. A second test generates the C++ library into a temporary folder
 * and checks one header.
 */
package ru.ixsatia.uavconfdetpojo;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;

import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/** The App tool writes samples and docs of every message, and the C++ library. */
public class AppToolTest {

    /**
     * A fresh folder for each test; only the C++ test uses it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesSamplesAndDocs() throws Exception {
        // With no arguments the outputs go to the fixed path below, not into tmp.
        App.main(new String[0]);
        Path dir = Path.of("/tmp/uavconf-jsons-2.8.0");
        String all = Files.readString(dir.resolve("all-jsons.txt"));
        assertTrue(all.contains("PROTOS:\nA1 ["));
        assertTrue(all.contains("---DEFAULT SETTINGS [proto: A8]---"));
        String doc = Files.readString(dir.resolve("uavdoc.txt"));
        // Each message type must appear either as a sample heading or somewhere in the doc text.
        for (MsgType type : MsgType.values()) {
            assertTrue(type.name(), all.contains("---TYPE MSG: " + type.name()) || doc.contains(type.name()));
        }
        assertTrue(Files.exists(dir.resolve("CONFIG.txt")));
        assertTrue(Files.size(dir.resolve("uavdoc.csv")) > 0);
        assertTrue(Files.exists(Path.of("/tmp/uavconf-jsons-2.8.0.zip")));
    }

    /** --cpp-gen: a pointer field is compared by the value it points to. */
    @Test
    public void cppGenComparesPointerFieldsByValue() throws Exception {
        Path dir = tmp.newFolder().toPath();
        App.cppGenerate(dir.toString(), false);
        // freqList is dereferenced on both sides, so the pointed-to values are compared, not the
        // addresses.
        assertTrue(Files.readString(dir.resolve("uavconfdetpojo/msg/freqs-msg.h"))
                .contains("*this->freqList != *other.freqList"));
    }
}
