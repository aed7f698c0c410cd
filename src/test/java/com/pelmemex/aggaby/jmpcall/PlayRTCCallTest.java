/*
 * Drives the call screen through real calls to an InterpreterParty, a second SDK instance with its
 * own channel, over a local channel server shared by the whole class. interpreter() starts the
 * party and waits until it is in its channel. opened() builds the screen step by step so its
 * random channel pick can be fixed first. connected() then waits for the fixed sequence of state
 * and log texts of a connected call. Each test checks one ending, and tearDown stops the party and
 * the travel server.
 */
package com.pelmemex.aggaby.jmpcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.pelmemex.aggaby.stubs.ChannelServer;
import com.pelmemex.aggaby.stubs.InterpreterParty;
import com.pelmemex.aggaby.stubs.TravelServer;
import com.weldano.playrtc.PlayRTC;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;

import static com.weldano.playrtc.CallTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call screen against an interpreter party (a second SDK instance) over the replacement channel server. */
@RunWith(RobolectricTestRunner.class)
public class PlayRTCCallTest {
    private InterpreterParty party;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, and not stopped here, so every test and the channels they
        // leave behind share one server.
        ChannelServer.start(0);
    }

    @After
    public void stop() throws InterruptedException {
        // Waits up to 5 s for a party that is still joining, then stops it. A party that never got
        // into its channel is left as it is.
        if (party != null && waitUntil(() -> party.inChannel, 5000)) party.stop();
        TravelServer.stop();
        // The condition is never true, so this only pauses 500 ms before the next test starts.
        waitUntil(() -> false, 500);
    }

    void interpreter() throws Exception {
        party = InterpreterParty.start(RuntimeEnvironment.getApplication());
        // Fails the test if the party is not in its channel within 10 s; every call test needs
        // someone to answer.
        assertTrue("party not in its channel", waitUntil(() -> party.inChannel, 10000));
    }

    static ActivityController<PlayRTCCall> screen(String language) {
        return Robolectric.buildActivity(PlayRTCCall.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayRTCCall.class).putExtra("Language", language));
    }

    /** Other test classes leave READY channels nobody answers: of the matching READY ones take the newest (the party's). */
    static PlayRTCCall open(String language) {
        return opened(language).get();
    }

    static ActivityController<PlayRTCCall> opened(String language) {
        // Only create() runs first. mRand is replaced before start(), so the channel choice made
        // later in the lifecycle uses it. The remaining steps are the ones setup() would run.
        ActivityController<PlayRTCCall> c = screen(language).create();
        // Always returning n - 1 makes the pick the last of the n candidates.
        c.get().mRand = new Random() { @Override public int nextInt(int n) { return n - 1; } };
        return c.start().postCreate(null).resume().visible();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void await(Activity a, int id, String regex) throws InterruptedException {
        // The regex is wrapped as "(?s).*regex.*", so it may match anywhere in a multi-line log.
        // The check is repeated for up to 15 s, and on failure the message shows the text as it
        // stands.
        assertTrue(regex + " not in " + text(a, id), waitUntil(() -> text(a, id).matches("(?s).*" + regex + ".*"), 15000));
    }

    static PlayRTCCall connected(PlayRTCCall a) throws InterruptedException {
        // A connected call passes through these texts in order: "Calling...", an onAccept log
        // entry, then an mm:ss clock. By then onConnectChannel must be in the log too.
        await(a, R.id.callstate, "Calling\\.\\.\\.");
        await(a, R.id.infotext, "onAccept");
        await(a, R.id.callstate, "^\\d\\d:\\d\\d$");
        assertTrue(text(a, R.id.infotext).contains("onConnectChannel"));
        return a;
    }

    @Test
    public void englishCallConnectsPlotsRttAndEnds() throws Exception {
        interpreter();
        PlayRTC served = party.rtc;
        ActivityController<PlayRTCCall> c = opened("ENGLISH");
        PlayRTCCall a = connected(c.get());
        // a pause and a resume keep the call clock running
        c.pause().resume();
        String paused = text(a, R.id.callstate);
        // The negative lookahead accepts only an mm:ss value different from the one read after
        // resuming. For example, "00:03" must change to "00:04", so the clock is shown still
        // running.
        await(a, R.id.callstate, "^(?!" + paused + "$)\\d\\d:\\d\\d$");
        await(a, R.id.infotext, "Rtt value : \\d+");
        XYSeries rtt = ((XYPlot) a.findViewById(R.id.aprHistoryPlot)).getSeriesSet().iterator().next();
        // The plot's first series must hold at least one point, and its first round-trip time must
        // be at least 1.
        assertTrue(rtt.size() > 0 && rtt.getY(0).intValue() >= 1);
        a.findViewById(R.id.endcall_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The party replaces its rtc once the other side has hung up. A changed reference
        // therefore shows the end of the call reached it.
        assertTrue("interpreter not told", waitUntil(() -> party.rtc != served, 10000));
        // once the screen is gone its timer stops
        c.pause().stop().destroy();
        // running_time is read after destroy, and it must not change over 2.5 s of real time.
        int ticks = a.running_time;
        Thread.sleep(2500);
        assertEquals(ticks, a.running_time);
    }

    @Test
    public void anyTakesAReadyChannelAndBackAsksFirst() throws Exception {
        interpreter();
        PlayRTC served = party.rtc;
        PlayRTCCall a = connected(open("ANY"));
        // Back does not end a connected call at once; it shows a confirmation dialog. Only its
        // positive button finishes the screen.
        a.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertTrue("interpreter not told", waitUntil(() -> party.rtc != served, 10000));
    }

    @Test
    public void otherSideLeavingEndsTheCall() throws Exception {
        interpreter();
        PlayRTCCall a = connected(open("ENGLISH"));
        // The party leaves from its side. The screen must log the other side's departure, show
        // "Call ended." and then log its own disconnect.
        party.rtc.disconnectChannel(null);
        await(a, R.id.infotext, "onOtherDisconnectChannel");
        await(a, R.id.callstate, "Call ended\\.");
        await(a, R.id.infotext, "onDisconnectChannel");
    }

    @Test
    public void noMatchingChannelShowsBusy() throws Exception {
        // No party is started, so no KOREAN channel is waiting. The screen logs that no channel is
        // open (the Korean message) and shows the busy text.
        PlayRTCCall a = open("KOREAN");
        await(a, R.id.infotext, "개설된 채널이 없습니다");
        await(a, R.id.callstate, "The line is busy\\.");
    }

    @Test
    public void sendPositionReachesThePhoneMap() throws Exception {
        TravelServer.startAsProxy(0);
        TravelServer.positions.clear();
        // The agreement flag and location permissions are what the position feature needs. The
        // position list is cleared so that only this test's upload is read.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("PositionAgree", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        interpreter();
        PlayRTCCall a = connected(open("ENGLISH"));
        // Advances Robolectric's clock by 11 s, so the simulated fix is newer than anything before
        // it, as in MapActivityTest.fix.
        SystemClock.sleep(11000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(37.5665);
        l.setLongitude(126.978);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(a.manager).simulateLocation(l);
        a.onClickSendPosition(null);
        // Sending asks for confirmation first. The upload starts only after the positive button,
        // and it is then awaited for up to 10 s.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("nothing sent", waitUntil(() -> !TravelServer.positions.isEmpty(), 10000));
        String[] sent = TravelServer.positions.get(0);
        // The server records each upload as phone number, latitude, longitude and a fourth field,
        // which must be "https".
        assertEquals(a.telephone, sent[0]);
        assertEquals(37.5665, Double.parseDouble(sent[1]), 1e-6);
        assertEquals(126.978, Double.parseDouble(sent[2]), 1e-6);
        assertEquals("https", sent[3]);
    }
}
