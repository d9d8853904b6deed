/*
 * Checks that Msg.parseMsg picks the message class from the JSON "type" field, and that toJson and
 * parseMsg undo each other. Round trips cover every sample from App.getMsgs. Hand-written device
 * JSON covers field order, missing fields and unknown fields.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

import ru.ixsatia.uavconfdetpojo.App;
import ru.ixsatia.uavconfdetpojo.FreqMode;

/** Messages go to and come from the device as JSON that names its own type. */
public class MessageRoundTripTest {

    @Test
    public void everySampleSurvivesJsonRoundTrip() {
        for (Msg msg : App.getMsgs()) {
            String name = msg.getType().name();
            String json = msg.toJson();
            Msg back = Msg.parseMsg(json);
            // The first argument labels a failing sample by its type name. The class must match
            // the one MsgType declares, both before and after parsing.
            assertSame(name, msg.getType().getClazz(), msg.getClass());
            assertSame(name, msg.getClass(), back.getClass());
            assertSame(name, msg.getType(), back.getType());
            // Getting the same JSON again means parsing lost or changed no field.
            assertEquals(name, json, back.toJson());
        }
    }

    @Test
    public void compactDeviceJsonParsesToItsClass() {
        // Here "type" comes last, so the parser does not need it first. A missing deviceId stays
        // null.
        OkMsg ok = (OkMsg) Msg.parseMsg("{\"respOn\":\"SCAN\",\"type\":\"OK\"}");
        assertEquals(MsgType.SCAN, ok.getRespOn());
        assertNull(ok.getDeviceId());

        // fields the app does not know are skipped, deviceId is kept
        FailMsg fail = (FailMsg) Msg.parseMsg(
                "{\"type\":\"FAIL\",\"deviceId\":2,\"respOn\":\"GET_CONFIG\",\"failMsg\":\"busy\",\"newField\":[1,2]}");
        assertEquals(MsgType.GET_CONFIG, fail.getRespOn());
        assertEquals("busy", fail.getFailMsg());
        assertEquals(Integer.valueOf(2), fail.getDeviceId());

        ConfigMsg config = (ConfigMsg) Msg.parseMsg(
                "{\"type\":\"CONFIG\",\"indLedLvl\":40,\"ranges\":[\"EXT_2400\",\"STD_4900\"],\"proto\":\"A8EEF\",\"fwVers\":\"4.2\"}");
        assertEquals(40, config.getIndLedLvl());
        assertEquals(List.of(FreqMode.EXT_2400, FreqMode.STD_4900), config.getRanges());
        assertEquals(Proto.A8EEF, config.getProto());
        assertEquals("4.2", config.getFwVers());
    }

    @Test
    public void unknownTypeGivesNoMessage() {
        // An unknown type name is expected to end in NullPointerException, not in a message or
        // null.
        assertThrows(NullPointerException.class, () -> Msg.parseMsg("{\"type\":\"NO_SUCH_TYPE\",\"x\":1}"));
    }
}
