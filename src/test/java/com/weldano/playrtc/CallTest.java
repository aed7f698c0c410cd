/*
 * Runs two or three PlayRTC instances in one process against ChannelServer, which is started once
 * for the class, and checks what each observer hears. Each Party records observer callbacks as
 * short strings and registers itself in parties; hangUp closes all of them after every test. The
 * helpers chain in a fixed order: interpreter creates the channel and waits for connect and local,
 * caller joins it by channel id, and call waits until both sides reach CONNECTED. All waiting goes
 * through waitUntil, which other test classes reuse, because callbacks only arrive while the
 * paused main looper is advanced.
 */
package com.weldano.playrtc;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.pelmemex.aggaby.stubs.ChannelServer;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.connector.ChannelConnector;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.connector.websocket.SignalingChannel;
import com.weldano.playrtc.media.MediaManager;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.android.StopwatchTask;
import com.weldano.playrtc.util.net.websocket.SecureWebSocket;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two SDK instances call each other through the replacement channel server (REST + signalling) and the org.webrtc stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Every Party adds itself here, so hangUp can close it even when a test failed midway.
     */
    static final List<Party> parties = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ChannelServer.start(0);
    }

    @After
    public void hangUp() throws InterruptedException {
        for (Party p : parties) p.rtc.close();
        parties.clear();
        // The always-false condition makes this a plain 300 ms wait that keeps running the looper,
        // so closing completes before the next test.
        waitUntil(() -> false, 300);
    }

    /** One peer (audio only: Robolectric has no camera): its PlayRTC and the events its observer saw. */
    static final class Party extends PlayRTCObserver {
        /**
         * Copy-on-write lets await read the list while callbacks append to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final PlayRTC rtc;
        /**
         * The reply to a ring: TRUE accepts, FALSE rejects, and null leaves the ring unanswered.
         */
        Boolean answer;
        /**
         * The peer id of the other side, taken from onAddRemoteStream and used as the target of
         * userCommand.
         */
        String other;

        Party(boolean ring) throws Exception {
            // The default setup only turns video off; the two-argument form lets a test change
            // more.
            this(ring, config -> config.video.setEnable(false));
        }

        /** setup adjusts the config (e.g. video, data) before the PlayRTC is made. */
        Party(boolean ring, Consumer<PlayRTCConfig> setup) throws Exception {
            PlayRTCConfig config = PlayRTCFactory.createConfig();
            config.setAndroidContext(RuntimeEnvironment.getApplication());
            // With ring on, a joining peer must be accepted through onRing before the call
            // connects, as the ring tests below expect.
            config.setRingEnable(ring);
            setup.accept(config);
            rtc = PlayRTCFactory.createPlayRTC(config, this);
            parties.add(this);
        }

        @Override public void onConnectChannel(PlayRTC r, String channelId, String reason) { events.add("connect"); }
        @Override public void onAddLocalStream(PlayRTC r, PlayRTCMedia m) { events.add("local"); }
        @Override public void onAddRemoteStream(PlayRTC r, String peerId, String uid, PlayRTCMedia m) { events.add("remote"); other = peerId; }
        @Override public void onStateChange(PlayRTC r, String peerId, String uid, PlayRTC.PlayRTCStatus s, String d) { events.add("state:" + s); }
        @Override public void onAccept(PlayRTC r, String peerId, String uid) { events.add("accept"); }
        @Override public void onReject(PlayRTC r, String peerId, String uid) { events.add("reject"); }
        @Override public void onUserCommand(PlayRTC r, String peerId, String uid, String data) { events.add("command:" + data); }
        @Override public void onDisconnectChannel(PlayRTC r, String reason) { events.add("disconnect"); }
        @Override public void onOtherDisconnectChannel(PlayRTC r, String peerId, String uid) { events.add("other-left"); }
        @Override public void onError(PlayRTC r, PlayRTC.PlayRTCStatus s, PlayRTC.PlayRTCCode c, String d) { events.add("error:" + c); }
        @Override public void onRing(PlayRTC r, String peerId, String uid) {
            events.add("ring");
            if (answer == Boolean.TRUE) r.accept(peerId); else if (answer == Boolean.FALSE) r.reject(peerId);
        }

        boolean saw(String event) { return events.contains(event); }

        Party await(String... wanted) throws InterruptedException {
            // Each event gets its own 15 s allowance, in order, and a failure message lists
            // everything seen so far.
            for (String event : wanted) assertTrue(event + " not seen; got " + events, waitUntil(() -> saw(event), 15000));
            return this;
        }
    }

    /** Runs the paused main looper (its clock in step with real time) until done or ms have passed. */
    public static boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each turn advances the looper clock by 10 ms and sleeps 10 ms, so looper time and real
        // time move together.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more after the deadline, so a result that arrives in the
        // last turn still counts.
        return done.getAsBoolean();
    }

    /** The channel's status on the REST side, or its error code. */
    static String status(PlayRTC rtc, String channelId) throws InterruptedException {
        String[] got = new String[1];
        rtc.getChannel(channelId, new PlayRTCServiceHelperListener() {
            @Override public void onServiceHelperResponse(int code, String text, Object data, JSONObject body) {
                // An error body yields its code, such as 40104 for a deleted channel; otherwise
                // the result is the channel's status, such as READY or BUSY.
                got[0] = body.has("error") ? body.optJSONObject("error").optString("code") : body.optString("status");
            }
            @Override public void onServiceHelperFail(int code, String text, Object data) { got[0] = "fail " + code; }
        });
        // Returns null if nothing arrived within 5 s.
        waitUntil(() -> got[0] != null, 5000);
        return got[0];
    }

    static Party interpreter(Party a, Boolean answer) throws Exception {
        a.answer = answer;
        // Waiting for local as well as connect means a's own stream is up before anyone joins.
        a.rtc.createChannel(new JSONObject().put("channel", new JSONObject().put("channelName", "ENGLISH")));
        return a.await("connect", "local");
    }

    static Party caller(Party a, Party b) throws Exception {
        // Does not wait; callers await b's events themselves.
        b.rtc.connectChannel(a.rtc.getChannelId(), new JSONObject());
        return b;
    }

    /**
     * The events both sides must see for a full connection, each awaited in turn.
     */
    static final String[] CONNECTED = {"connect", "local", "remote", "state:PeerConnected", "state:PeerSuccess"};

    /** a opens the channel and accepts, b joins; both connected. */
    static Party[] call(Party a, Party b) throws Exception {
        // a accepts any ring, so this works whether or not ringing is enabled.
        caller(interpreter(a, true), b);
        a.await(CONNECTED);
        b.await(CONNECTED);
        return new Party[]{a, b};
    }

    static Party[] call(boolean ring) throws Exception {
        return call(new Party(ring), new Party(ring));
    }

    @Test
    public void twoPeersConnect() throws Exception {
        Party[] p = call(false);
        // With ring disabled, the join connects without onRing, and each side's other is the peer
        // id of the opposite instance.
        assertFalse(p[0].saw("ring"));
        assertEquals(p[1].rtc.getPeerId(), p[0].other);
        assertEquals(p[0].rtc.getPeerId(), p[1].other);
    }

    @Test
    public void ringAcceptedThenConnects() throws Exception {
        Party[] p = call(true);
        // The channel owner rings and, answering TRUE, accepts; the caller is told.
        p[0].await("ring");
        p[1].await("accept");
    }

    @Test
    public void ringRejected() throws Exception {
        Party a = interpreter(new Party(true), false);
        Party b = caller(a, new Party(true));
        a.await("ring");
        b.await("reject");
        // An extra 500 ms means a late connection would still show up before the check.
        waitUntil(() -> false, 500);
        assertFalse(b.events.toString(), b.saw("state:PeerConnected"));
    }

    @Test
    public void userCommandReachesTheOtherPeer() throws Exception {
        Party[] p = call(false);
        p[1].rtc.userCommand(p[1].other, "hello");
        p[0].await("command:hello");
        p[0].rtc.userCommand(p[0].other, "hi back");
        p[1].await("command:hi back");
    }

    @Test
    public void disconnectTellsTheOtherPeer() throws Exception {
        Party[] p = call(false);
        String id = p[0].rtc.getChannelId();
        // The channel is BUSY while two peers share it and goes back to READY after the caller
        // leaves.
        assertEquals("BUSY", status(p[0].rtc, id));
        // Only the side that disconnects gets disconnect; the side left behind gets other-left.
        p[1].rtc.disconnectChannel(null);
        p[1].await("disconnect");
        p[0].await("other-left");
        assertFalse(p[0].saw("disconnect"));
        assertEquals("READY", status(p[0].rtc, id));
    }

    @Test
    public void aDroppedSocketTellsTheOtherPeer() throws Exception {
        Party[] p = call(false);
        // close without disconnectChannel still reaches the other side as other-left.
        p[1].rtc.close();
        p[0].await("other-left");
    }

    @Test
    public void deleteClosesTheChannelForBoth() throws Exception {
        Party[] p = call(false);
        // Deleting ends the channel for both sides: both get disconnect and neither gets
        // other-left, and the REST lookup then returns the same 40104 that ChannelServiceTest gets
        // for an unknown id.
        p[0].rtc.deleteChannel();
        p[0].await("disconnect");
        p[1].await("disconnect");
        assertFalse(p[0].saw("other-left") || p[1].saw("other-left"));
        assertEquals("40104", status(p[0].rtc, p[0].rtc.getChannelId()));
    }

    @Test
    public void statsReportsMeasuredRttUntilStopped() throws Exception {
        Party[] p = call(false);
        List<Integer> rtt = new CopyOnWriteArrayList<>();
        // Reports come every 1000 ms; the first RTT must be measured, at least 1 ms and under one
        // interval.
        p[1].rtc.startStatsReport(1000, report -> rtt.add(report.getRtt()));
        assertTrue("no stats report", waitUntil(() -> !rtt.isEmpty(), 8000));
        assertTrue(rtt.toString(), rtt.get(0) >= 1 && rtt.get(0) < 1000);
        p[1].rtc.stopStatsReport();
        // The 300 ms lets a report already in flight land before the count is taken; the 2500 ms
        // then spans two more intervals, in which no report is expected.
        waitUntil(() -> false, 300);
        int seen = rtt.size();
        waitUntil(() -> false, 2500);
        assertEquals(seen, rtt.size());
    }

    @Test
    public void aStopwatchStartsAgain() throws Exception {
        StopwatchTask watch = new StopwatchTask();
        AtomicInteger runs = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            // Two rounds show that a stopped watch can be started again; seen is read after each
            // start, so only new runs count.
            watch.startRepeating(20, runs::incrementAndGet);
            int seen = runs.get();
            assertTrue(waitUntil(() -> runs.get() > seen, 5000));
            watch.stopAndMeasure();
        }
    }

    @Test
    public void aThirdPeerIsRefused() throws Exception {
        Party[] p = call(false);
        Party c = caller(p[0], new Party(false));
        // The channel already holds two peers, so the third gets ConnectionFail and never gets
        // connect.
        c.await("error:ConnectionFail");
        assertFalse(c.saw("connect"));
    }

    @Test
    public void unknownChannelIsAnError() throws Exception {
        Party b = new Party(false);
        b.rtc.connectChannel("no-such-channel", new JSONObject());
        b.await("error:ConnectionFail");
    }

    @Test
    public void beforeAPeerJoinsItsStreamsAreNull() throws Exception {
        Party a = interpreter(new Party(false), null);
        assertNull(a.rtc.getRemoteMedia("someone"));
        assertNull(a.rtc.getData("someone"));
        // a peer made and dropped before it got a listener
        MediaManager media = (MediaManager) MediaControlTest.field(ChannelConnector.class, MediaControlTest.field(PlayRTCImpl.class, a.rtc, "connector"), "peerManager");
        // Reaches the peer manager through the private connector and peerManager fields and
        // disposes a new session at once. The 100 ms wait lets anything it posted run, and the
        // test passes if nothing throws.
        media.createPeerSession("someone", WebRTCPeer.PeerType.OFFER).dispose();
        waitUntil(() -> false, 100);
    }

    @Test
    public void acceptOrCommandWithoutAPeerIdIsAnError() throws Exception {
        Party a = interpreter(new Party(false), null);
        a.rtc.accept(null);
        a.await("error:PeerIdInvalid");
        // Cleared so that the second await needs a new error.
        a.events.clear();
        a.rtc.userCommand(null, "hello");
        a.await("error:PeerIdInvalid");
    }

    @Test
    public void aNetworkSwitchRefreshesTheTurnServer() throws Exception {
        // Debug console logging lets LoggingTest.logged find the updateNagTurn line.
        Consumer<PlayRTCConfig> setup = c -> { c.video.setEnable(false); c.log.console.setLevel(Log.DEBUG); };
        Party b = call(new Party(false, setup), new Party(false, setup))[1];
        // the switch drops the signalling socket, then the network is back
        SecureWebSocket socket = (SecureWebSocket) MediaControlTest.field(SignalingChannel.class, MediaControlTest.field(ChannelConnector.class, MediaControlTest.field(PlayRTCImpl.class, b.rtc, "connector"), "channelAdapter"), "socket");
        // Reaches b's signalling socket through the private connector, channelAdapter and socket
        // fields and closes it directly.
        socket.close();
        assertTrue(waitUntil(() -> !socket.isConnected(), 5000));
        // After the connectivity broadcast, ChannelConnector is expected to resend the TURN
        // request, which is checked through its debug log.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitUntil(() -> LoggingTest.logged("ChannelConnector", Log.DEBUG, "send updateNagTurn"), 5000));
    }
}
