/*
 * Checks Proto's table of supported message types and the default message lists Defaults builds
 * for each Proto. supporting() turns the per-protocol check into the set of protocols that carry a
 * type, so ranges can be compared with EnumSet literals. The defaults tests also check three
 * things: each list holds only supported types, it starts with a ConfigMsg for that proto, and it
 * is built anew on each call.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.ixsatia.uavconfdetpojo.msg.Proto.*;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import ru.ixsatia.uavconfdetpojo.AiPrior;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;

/** Which message types each device protocol carries, and the factory defaults built from that. */
public class ProtoSupportTest {

    private static Set<Proto> supporting(MsgType type) {
        return Arrays.stream(Proto.values()).filter(p -> p.supported(type))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(Proto.class)));
    }

    @Test
    public void openEndedRangeRunsFromItsProtoToTheLast() {
        assertEquals(EnumSet.allOf(Proto.class), supporting(MsgType.OK));
        // GET_FINE_MODE support starts at A8EEF. The protocols before it in the enum lack it, and
        // the later ones checked have it.
        assertFalse(A8.supported(MsgType.GET_FINE_MODE));
        assertFalse(A8EE.supported(MsgType.GET_FINE_MODE));
        assertTrue(A8EEF.supported(MsgType.GET_FINE_MODE));
        assertTrue(A8DEEFR.supported(MsgType.GET_FINE_MODE));
        assertTrue(AVNEES.supported(MsgType.GET_FINE_MODE));
    }

    @Test
    public void boundedAndExactRanges() {
        assertEquals(EnumSet.of(A7, A7EW, A7EWL, A7TT), supporting(MsgType.GET_CONFIG_FREQ_CALIB));
        assertEquals(EnumSet.of(A8TTSPB), supporting(MsgType.GET_FB_STATE));
        // exact middle protos plus everything from ASK on
        Set<Proto> sig = EnumSet.of(A8EFS, A8EEFS, A8DEEFRS, A8DEEFREES, AMKRS, AVNS, ASK, A8DEEFREESB, AMKREES, AVNEES);
        assertEquals(sig, supporting(MsgType.GET_SIG_TYPES));
        // GET_SIG_TYPES support matches exactly the protocols whose signal types include WIFINS.
        assertEquals(sig, Arrays.stream(Proto.values()).filter(p -> p.getSigTypes().contains(SigType.WIFINS))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(Proto.class))));
    }

    @Test
    public void unknownConfigProtoMeansA1() {
        // No config and a config without a proto both fall back to A1, which lacks FINE_MODE.
        assertSame(A1, Proto.byConfig(null));
        assertSame(A1, Proto.byConfig(new ConfigMsg()));
        assertFalse(new ConfigMsg().isSupport(MsgType.FINE_MODE));
        ConfigMsg a8eef = ConfigMsg.getDefault(A8EEF);
        assertSame(A8EEF, Proto.byConfig(a8eef));
        assertTrue(a8eef.isSupport(MsgType.FINE_MODE));
    }

    @Test
    public void defaultsHoldOnlySupportedMessagesInOrder() {
        // A1 gets only CONFIG. Richer protocols add messages in a fixed order, with CONFIG first.
        assertEquals(List.of(MsgType.CONFIG), types(Defaults.getDefaultsMsg(A1)));
        assertEquals(List.of(MsgType.CONFIG, MsgType.CONFIG_A7, MsgType.AI_PRIOR), types(Defaults.getDefaultsMsg(A7)));
        assertEquals(List.of(MsgType.CONFIG, MsgType.CONFIG_A7, MsgType.CONFIG_A8, MsgType.CONFIG_TT, MsgType.AI_PRIOR),
                types(Defaults.getDefaultsMsg(A8TT)));
        assertEquals(List.of(MsgType.CONFIG, MsgType.CONFIG_A7, MsgType.CONFIG_A8, MsgType.AI_PRIOR, MsgType.FINE_MODE),
                types(Defaults.getDefaultsMsg(A8EEF)));
        for (Proto proto : Proto.values()) {
            List<Msg> msgs = Defaults.getDefaultsMsg(proto);
            msgs.forEach(m -> assertTrue(proto + " " + m.getType(), proto.supported(m.getType())));
            // The cast holds only if the first default is a ConfigMsg, which the loop requires of
            // every proto.
            ConfigMsg config = (ConfigMsg) msgs.get(0);
            assertSame(proto, config.getProto());
            // Default ranges hold one entry per master mode, taken from getMaxRangeFreqMode, in
            // the same order.
            assertEquals(proto.name(), Arrays.stream(proto.getMasterModes()).map(MasterFreqMode::getMaxRangeFreqMode)
                    .collect(Collectors.toList()), config.getRanges());
        }
    }

    @Test
    public void defaultsAreFreshOnEveryCall() {
        List<Msg> first = Defaults.getDefaultsMsg(A8EEF);
        String before = json(first);
        ConfigMsg config = (ConfigMsg) first.get(0);
        // Changes to a message, to its range list and to the list itself must not reach the next
        // call's result.
        config.setIndLed(false);
        config.getRanges().clear();
        first.stream().filter(m -> m instanceof AiPriorMsg).forEach(m -> ((AiPriorMsg) m).setAiPrior(AiPrior.CITY));
        first.remove(first.size() - 1);
        assertEquals(before, json(Defaults.getDefaultsMsg(A8EEF)));
    }

    private static String json(List<Msg> msgs) {
        return msgs.stream().map(Msg::toJson).collect(Collectors.joining());
    }

    private static List<MsgType> types(List<Msg> msgs) {
        return msgs.stream().map(Msg::getType).collect(Collectors.toList());
    }
}
