/*
 * Checks which requests the app sends to the detector on connect, in what order, and what the UI
 * shows afterwards, for several scenarios. Each test starts the app through the LinkedAppTest
 * helpers and waits for the connection. It then compares the first requests the Detector logged
 * against an expected list, and inspects a dialog, the signal type switches, the help screen or a
 * toast. The request prefix depends on the scenario: some add GET_SIG_TYPES, GET_AI_PRIOR or
 * GET_FINE_MODE before SCAN, and one goes straight to SCAN.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_AI_PRIOR;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_CONFIG;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_FINE_MODE;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_SIG_TYPES;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_STATE;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.SCAN;

import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.detector.Scenario;

/** The connect handshake's branches by the detector's protocol. */
public class HandshakeTest extends LinkedAppTest {

    /** The signal type switches: label → on. */
    Map<String, Boolean> sigTypeSwitches() {
        // Every child of controlSwitchesLayout is cast to CompoundButton, so any other kind of
        // child there throws ClassCastException; if two switches share a label, only the later
        // one's state is kept.
        ViewGroup panel = (ViewGroup) view(R.id.controlSwitchesLayout);
        Map<String, Boolean> switches = new HashMap<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            CompoundButton sw = (CompoundButton) panel.getChildAt(i);
            switches.put(sw.getText().toString(), sw.isChecked());
        }
        return switches;
    }

    @Test
    public void a1IsToldOutdatedAndAskedNothingNewer() throws Exception {
        start(scenario("connect-a1"), false);
        awaitConnected();
        // GET_STATE comes twice, before and after GET_CONFIG. subList(0, 4) pins only the prefix,
        // so later requests don't fail the test, but fewer than four requests throw
        // IndexOutOfBoundsException.
        assertEquals(List.of(GET_STATE, GET_CONFIG, GET_STATE, SCAN), requests().subList(0, 4));
        assertEquals(activity.getString(R.string.the_app_is_outdated_and_not_support_this_version_of_the_device), dialogText());
    }

    @Test
    public void anSProtoReadsItsSignalTypesAndFineMode() throws Exception {
        start(scenario("connect-a8efs"), false);
        awaitConnected();
        // Compared with connect-a1, this scenario adds GET_SIG_TYPES, GET_AI_PRIOR and
        // GET_FINE_MODE between the second GET_STATE and SCAN.
        assertEquals(List.of(GET_STATE, GET_CONFIG, GET_STATE, GET_SIG_TYPES, GET_AI_PRIOR, GET_FINE_MODE, SCAN), requests().subList(0, 7));
        Map<String, Boolean> bySigTypes = Map.of(activity.getString(R.string.wi_fi_std), true, activity.getString(R.string.wi_fi_mod), false,
                activity.getString(R.string.digital), false, activity.getString(R.string.fpv), true);
        // Map.equals needs exactly these four labels with these states, so an extra switch in the
        // panel also keeps the wait failing until it times out.
        await("the switches follow SIG_TYPES", () -> bySigTypes.equals(sigTypeSwitches()));
    }

    @Test
    public void aFineModeProtoShowsItsFineModeInHelp() throws Exception {
        start(scenario("connect-a8eef"), false);
        awaitConnected();
        assertEquals(List.of(GET_STATE, GET_CONFIG, GET_STATE, GET_AI_PRIOR, GET_FINE_MODE, SCAN), requests().subList(0, 6));
        click(R.id.btnHelp);
        // view() returns null until the help screen is inflated, so the null check keeps text()
        // from throwing while the wait polls.
        await("help shows fine mode on", () -> view(R.id.fineFreqValue) != null && text(R.id.fineFreqValue).equals(activity.getString(R.string.on)));
    }

    @Test
    public void aRefusedConfigReadIsReportedAndDisconnects() throws Exception {
        Scenario sc = scenario("connect-a8");
        // The Detector is told to fail GET_CONFIG, and the expected toast shows that failure
        // reaching the app with the reason "not supported".
        sc.fail.add(GET_CONFIG);
        // The assertions follow start directly, with no await, so the failed read and the
        // disconnect must already have happened by the time setup() returns.
        start(sc, true);
        assertEquals(activity.getString(R.string.error_read_config_cln_ps, "not supported"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isConnected());
        assertTrue(view(R.id.btnConnect).isEnabled());
    }
}
