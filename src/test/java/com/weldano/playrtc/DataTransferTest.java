/*
 * Checks how PlayRTCDataImpl splits, reassembles and reports data by pairing two PeerConnections
 * in one process. Each side's ICE candidates are handed straight to the other, and the offer and
 * answer are set on both ends. Each connection's channel labelled "datachannel" is wrapped in a
 * DataChannelSender and a PlayRTCDataImpl. Side a (connection 0) sends, and side b (connection 1)
 * receives into Recorder rb, whose event lines and bodies are what the tests assert. pair runs
 * before every test and blocks until both recorders have seen the Open state, so each test starts
 * on open channels.
 */
package com.weldano.playrtc;

import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.connector.DataConnector;
import com.weldano.playrtc.datachannel.DataChannelSender;
import com.weldano.playrtc.observer.*;
import com.weldano.playrtc.stream.*;
import com.weldano.playrtc.stream.transfer.PlayRTCDataImpl;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import static com.weldano.playrtc.CallTest.waitUntil;
import static org.junit.Assert.*;

/** Branches of the data transfer over a loopback pair of stand-in data channels. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    /** Records a data observer's and a send observer's calls as short lines. */
    static final class Recorder implements PlayRTCDataObserver, PlayRTCSendDataObserver {
        /**
         * One line per callback, in arrival order; copy-on-write lists let the test thread stream
         * over and count them while callbacks may still append.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Message bodies only, kept across receive calls, so a body's index tells which send it
         * came from.
         */
        final List<byte[]> bodies = new CopyOnWriteArrayList<>();

        public void onMessage(PlayRTCData d, String p, String l, PlayRTCDataHeader h, byte[] body) {
            // The line holds type, file name, MIME type and size, so one string comparison checks
            // the whole header; a missing name or type prints as null.
            events.add("message " + h.getType() + " " + h.getFileName() + " " + h.getMimeType() + " " + h.getSize());
            bodies.add(body);
        }
        /**
         * index counts from 0, so the last progress line of an n-fragment transfer has index n -
         * 1.
         */
        public void onProgress(PlayRTCData d, String p, String l, int index, long size, PlayRTCDataHeader h) { events.add("progress " + index + " " + size); }
        public void onError(PlayRTCData d, String p, String l, long id, PlayRTCData.PlayRTCDataCode code, String s) { events.add("error " + code); }
        public void onStateChange(PlayRTCData d, String p, String l, PlayRTCData.PlayRTCDataStatus state) { events.add("state " + state); }
        public void onSuccess(PlayRTCData d, String p, String l, long id, long size) { events.add("sent " + size); }
        public void onSending(PlayRTCData d, String p, String l, long id, long sent, long total, long speed, long rate) { events.add("sending " + sent + "/" + total + " " + rate); }
        long count(String prefix) { return events.stream().filter(e -> e.startsWith(prefix)).count(); }
        /**
         * Folds to the last matching line, or null when none matched; receive relies on that null
         * to wait for a's success line.
         */
        String last(String prefix) { return events.stream().filter(e -> e.startsWith(prefix)).reduce(null, (a, b) -> b); }
    }

    /** The SDK reads the server URL once: start it before PlayRTCEnvironment loads. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 returns the server this JVM already started, if any, so several test classes can
        // call this without starting a second one.
        com.pelmemex.aggaby.stubs.ChannelServer.start(0);
    }

    /**
     * Builds an interface instance that passes every call's method name and arguments to calls and
     * returns null; it only fits interfaces whose methods return void or objects, because a null
     * for a primitive return throws NullPointerException.
     */
    static <T> T proxy(Class<T> type, BiConsumer<String, Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            calls.accept(m.getName(), args);
            return null;
        }));
    }

    /**
     * One environment, holding the config set in pair, shared by both sides' senders and data
     * objects.
     */
    private final PlayRTCEnvironment env = new PlayRTCEnvironment();
    /**
     * Index 0 is the offering side a and index 1 the answering side b; channel[i] belongs to
     * pc[i].
     */
    private final PeerConnection[] pc = new PeerConnection[2];
    private final DataChannel[] channel = new DataChannel[2];
    private PlayRTCDataImpl a;
    /**
     * ra gets a's send results (success and sending lines) and a's states; rb gets what b
     * receives.
     */
    private final Recorder ra = new Recorder(), rb = new Recorder();

    /**
     * Both the sender and the data object get peer id "peer" and the OFFER type, whichever side
     * they are built for; all callbacks go to recorder.
     */
    private PlayRTCDataImpl data(DataChannel dc, Recorder recorder) {
        DataChannelSender sender = new DataChannelSender(env, WebRTCPeer.PeerType.OFFER, "peer", dc, "datachannel");
        PlayRTCDataImpl data = new PlayRTCDataImpl(env, "peer", "datachannel", sender, new DataConnector() {});
        data.setEventObserver(recorder);
        return data;
    }

    /** Two stand-in connections exchange offer, answer and candidates; their same-label channels pair and open. */
    @Before
    public void pair() throws Exception {
        PlayRTCConfigImpl config = (PlayRTCConfigImpl) PlayRTCFactory.createConfig();
        config.setAndroidContext(RuntimeEnvironment.getApplication());
        env.setConfig(config);
        for (int i = 0; i < 2; i++) {
            int other = 1 - i;
            // other is fixed per iteration, so each connection's ICE candidates are added directly
            // to the other connection.
            pc[i] = new PeerConnectionFactory().createPeerConnection(null, null, proxy(PeerConnection.Observer.class, (name, args) -> {
                if (name.equals("onIceCandidate")) pc[other].addIceCandidate((IceCandidate) args[0]);
            }));
            // Both channels exist before the offer is made, so the offer carries the data channel
            // and the two same-label channels pair.
            channel[i] = pc[i].createDataChannel("datachannel", new DataChannel.Init());
        }
        a = data(channel[0], ra);
        // b's data object is reachable only through rb. File mode changes what named files deliver
        // (a path), but sendByte and sendText still arrive as their bytes, as
        // fragmentCountsAtTheBoundaries asserts.
        data(channel[1], rb).setFileReveMode(PlayRTCData.PlayRTCFileReveType.File);
        SdpObserver none = proxy(SdpObserver.class, (name, args) -> { });
        // Only onCreateSuccess moves on. The offer is set locally on 0 and remotely on 1, then 1's
        // answer is set locally on 1 and remotely on 0. Each step is nested in the callback of the
        // step it needs.
        pc[0].createOffer(proxy(SdpObserver.class, (name, offer) -> {
            if (!name.equals("onCreateSuccess")) return;
            pc[0].setLocalDescription(none, (SessionDescription) offer[0]);
            pc[1].setRemoteDescription(none, (SessionDescription) offer[0]);
            pc[1].createAnswer(proxy(SdpObserver.class, (n, answer) -> {
                if (!n.equals("onCreateSuccess")) return;
                pc[1].setLocalDescription(none, (SessionDescription) answer[0]);
                pc[0].setRemoteDescription(none, (SessionDescription) answer[0]);
            }), null);
        }), null);
        assertTrue(waitUntil(() -> ra.events.contains("state Open") && rb.events.contains("state Open"), 5000));
    }

    /** Runs one send from a and returns what b's observer got. */
    private byte[] receive(Runnable send) throws InterruptedException {
        // Bodies are never cleared, so the count before sending is the index the new body will
        // get.
        int messages = rb.bodies.size();
        // Events are cleared so that the counts the caller asserts cover only this send.
        ra.events.clear();
        rb.events.clear();
        send.run();
        // Waits for both ends, a new body at b and a success line at a, and fails after 5 s.
        assertTrue(waitUntil(() -> rb.bodies.size() > messages && ra.last("sent") != null, 5000));
        return rb.bodies.get(messages);
    }

    /**
     * Each pair is {byte count, expected fragments}. With a first fragment of 7644 bytes and later
     * ones of 8172, 7645 bytes need 2 fragments (7644 + 1), and 15817 need 3 (15816 = 7644 + 8172,
     * plus 1). An empty array still takes one fragment.
     */
    @Test
    public void fragmentCountsAtTheBoundaries() throws Exception {
        // bytes: first fragment 7644, later ones 8172
        for (int[] c : new int[][]{{0, 1}, {7643, 1}, {7644, 1}, {7645, 2}, {15816, 2}, {15817, 3}}) {
            byte[] bytes = new byte[c[0]];
            // Seeding with the size keeps each case's content the same from run to run.
            new Random(c[0]).nextBytes(bytes);
            assertArrayEquals(bytes, receive(() -> a.sendByte(bytes, "application/x-test", ra)));
            assertEquals("size " + c[0], c[1], rb.count("progress"));
            assertEquals("message 1 null application/x-test " + c[0], rb.last("message"));
            // The last progress line carries index count - 1 and the whole size, not the
            // fragment's.
            assertEquals("progress " + (c[1] - 1) + " " + c[0], rb.last("progress"));
            assertEquals("sent " + c[0], ra.last("sent"));
            // a reports one sending line per fragment, and the last one shows every byte sent and
            // a rate of 100.
            assertEquals(c[1], ra.count("sending"));
            assertEquals("sending " + c[0] + "/" + c[0] + " 100", ra.last("sending"));
        }
        // text: first fragment 8156 bytes = 4078 chars; the receiver counts UTF-16 bytes; an emoji is a surrogate pair
        for (int[] c : new int[][]{{4078, 1}, {4079, 2}}) {
            char[] chars = new char[c[0]];
            // The emoji overwrites the first two 'é' chars, so the text keeps c[0] chars and 2 *
            // c[0] UTF-16 bytes and begins with a surrogate pair. For example, 4078 chars are 8156
            // bytes and fit one fragment, while 4079 chars are 8158 bytes and need two.
            Arrays.fill(chars, 'é');
            "🍗".getChars(0, 2, chars, 0);
            String text = new String(chars);
            assertEquals(text, new String(receive(() -> a.sendText(text, ra))));
            assertEquals(c[1], rb.count("progress"));
            // For text, the header's size is the char count, while progress and sending lines
            // count UTF-16 bytes; text has header type 0 and bytes have type 1.
            assertEquals("message 0 null null " + c[0], rb.last("message"));
            assertEquals("progress " + (c[1] - 1) + " " + 2 * c[0], rb.last("progress"));
            assertEquals("sending " + 2 * c[0] + "/" + 2 * c[0] + " 100", ra.last("sending"));
        }
    }

    /** b keeps File mode: a named stream arrives as a file, whose path is the message. */
    @Test
    public void streamsArriveWholeUnderLongNames() throws Exception {
        byte[] bytes = new byte[20000];
        new Random(1).nextBytes(bytes);
        // The name is 204 chars; the received file is named by its first 128, so ".bin" is cut off
        // too.
        String name = "n".repeat(200) + ".bin";
        // a name over the 128 chars the header holds, then a stream whose available() counts only its first part
        for (InputStream in : new InputStream[]{new ByteArrayInputStream(bytes),
                new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 100), new ByteArrayInputStream(bytes, 100, 19900))}) {
            // Under File mode, the message body is the received file's path.
            File got = new File(new String(receive(() -> a.sendFile(in, name, ra))));
            assertEquals("n".repeat(128), got.getName());
            assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(got.toPath()));
        }
    }

    /** A receiver built off the main thread takes a file and then a text before the main thread delivers either. */
    @Test
    public void aFileThenATextReachAReceiverOffTheMainThread() throws Exception {
        android.os.HandlerThread thread = new android.os.HandlerThread("receiver");
        thread.start();
        Recorder rc = new Recorder();
        List<PlayRTCData> b = new CopyOnWriteArrayList<>();
        // The receiver is built on the HandlerThread's looper and handed back through a list,
        // since the lambda cannot assign a local.
        new android.os.Handler(thread.getLooper()).post(() -> b.add(data(channel[1], rc)));
        assertTrue(waitUntil(() -> !b.isEmpty(), 5000));
        b.get(0).setFileReveMode(PlayRTCData.PlayRTCFileReveType.File);
        byte[] bytes = {1, 2, 3};
        a.sendFile(new ByteArrayInputStream(bytes), "b.bin", ra);
        a.sendText("hi", ra);
        // Waits, without failing, until a has reported both sends or 5 s pass, then gives the
        // receiver 300 ms more before rc is checked.
        for (long end = System.currentTimeMillis() + 5000; ra.count("sent") < 2 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Thread.sleep(300);
        assertTrue(waitUntil(() -> rc.bodies.size() == 2, 5000));
        // The file comes first and the text second, so delivery keeps the order of sending.
        assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(new File(new String(rc.bodies.get(0))).toPath()));
        assertEquals("hi", new String(rc.bodies.get(1)));
        thread.quit();
    }

    @Test
    public void parseErrorsAndClosedChannels() throws Exception {
        // an unknown header type, a fragment header whose size exceeds the packet, a plain text shorter than a header
        for (ByteBuffer packet : new ByteBuffer[]{ByteBuffer.allocate(12).putDouble(1).putInt(7),
                ByteBuffer.allocate(24).putDouble(2).putInt(1).putInt(0).putInt(100), ByteBuffer.allocate(2).put("hi".getBytes())}) {
            // put left the position at the end; without rewinding, the buffer would have nothing
            // remaining to send.
            packet.position(0);
            // Only the 2-byte text packet goes as non-binary; all three bypass a's sender and
            // reach b's parser raw.
            channel[0].send(new DataChannel.Buffer(packet, packet.capacity() > 2));
        }
        assertTrue(waitUntil(() -> rb.count("error ParseFail") == 3, 5000));
        assertEquals(0, rb.count("message"));

        // a channel that never opened reports NotOpen to the send observer
        PeerConnection lone = new PeerConnectionFactory().createPeerConnection(null, null, proxy(PeerConnection.Observer.class, (n, x) -> { }));
        Recorder rc = new Recorder();
        // lone has no remote end, so this channel never opens.
        PlayRTCDataImpl closed = data(lone.createDataChannel("datachannel", new DataChannel.Init()), rc);
        closed.sendByte(new byte[3], null, rc);
        closed.sendFile(new ByteArrayInputStream(new byte[3]), "x.bin", rc);
        assertTrue(waitUntil(() -> rc.count("error NotOpen") == 2, 5000));
        lone.dispose();
    }
}
