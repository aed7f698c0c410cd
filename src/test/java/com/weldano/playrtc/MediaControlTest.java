/*
 * Connects two PlayRTC parties through CallTest.call and checks features of the live call. The
 * tests cover data sent each way, the stats monitor file, camera switching with flash, pause and
 * resume, audio routing, and the connect reports at /stat. Where no public call exposes a result,
 * field and media read private fields along PlayRTCImpl.connector, then
 * ChannelConnector.peerManager, then MediaManager. Each test starts its own call, and hangUp ends
 * it afterwards.
 */
package com.weldano.playrtc;

import android.hardware.Camera;
import android.media.*;

import com.pelmemex.aggaby.stubs.ChannelServer;
import com.weldano.playrtc.CallTest.Party;
import com.weldano.playrtc.DataTransferTest.Recorder;
import com.weldano.playrtc.config.PlayRTCVideoConfig;
import com.weldano.playrtc.connector.ChannelConnector;
import com.weldano.playrtc.media.MediaManager;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.util.StatsFileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static com.weldano.playrtc.CallTest.waitUntil;
import static org.junit.Assert.*;

/** Data, stats monitor, camera and flash, pause/resume, audio routing and the connect report between two connected peers. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ChannelServer.start(0);
    }

    @After
    public void hangUp() throws InterruptedException {
        new CallTest().hangUp();
    }

    static Party[] call(boolean video, boolean data) throws Exception {
        // Both camera facings are registered, so the back camera asked for by the first party (the
        // second keeps its default) and a later switch both find a camera.
        for (int facing = 0; facing < 2; facing++) ShadowCamera.addCameraInfo(facing, new Camera.CameraInfo());
        return CallTest.call(new Party(false, c -> { c.video.setEnable(video); c.video.setCameraType(PlayRTCVideoConfig.CameraType.Back); c.data.setEnable(data); }),
                new Party(false, c -> { c.video.setEnable(video); c.data.setEnable(data); }));
    }

    /** A private field (declared in type) of the SDK or the stand-in that no public call shows. */
    static Object field(Class<?> type, Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared in type itself, so type must be the declaring
        // class, not a subclass.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The local media source the connector's PlayRTCPeerFactory made. */
    static Object media(Party p, String name) throws Exception {
        return field(MediaManager.class, field(ChannelConnector.class, field(PlayRTCImpl.class, p.rtc, "connector"), "peerManager"), name);
    }

    @Test
    public void dataReachesTheOtherPeer() throws Exception {
        Party[] p = call(false, true);
        PlayRTCData da = p[0].rtc.getData(p[0].other), db = p[1].rtc.getData(p[1].other);
        Recorder ra = new Recorder(), rb = new Recorder();
        da.setEventObserver(ra);
        db.setEventObserver(rb);
        // The text goes from b to a and arrives with header type 0, no name or MIME type, and size
        // 5.
        db.sendText("hello", rb);
        assertTrue(waitUntil(() -> ra.bodies.size() == 1 && rb.last("sent") != null, 5000));
        assertEquals("hello", new String(ra.bodies.get(0)));
        assertEquals("message 0 null null 5", ra.last("message"));

        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 7);
        // 20000 bytes take 3 fragments (7644 + 8172 = 15816 < 20000), and the file below takes 3
        // as well, hence 3 + 3 progress lines.
        da.sendByte(bytes, "application/octet-stream", ra);
        // Set after the bytes are sent: the bytes arrive as bytes either way, while the file needs
        // File mode to arrive as a path.
        db.setFileReveMode(PlayRTCData.PlayRTCFileReveType.File);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.3ga");
        Files.write(file.toPath(), bytes);
        da.sendFile(file, ra);
        assertTrue(waitUntil(() -> rb.bodies.size() == 2 && ra.count("sent") == 2, 5000));
        assertArrayEquals(bytes, rb.bodies.get(0));
        assertEquals(3 + 3, rb.count("progress"));
        // The MIME type follows the .3ga name, for a File as for a stream (clip.3ga below).
        assertEquals("message 1 song.3ga audio/3gpp 20000", rb.last("message"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(new String(rb.bodies.get(1))).toPath()));
        db.sendFile(new ByteArrayInputStream(bytes, 0, 9), "clip.3ga", rb);
        assertTrue(waitUntil(() -> ra.bodies.size() == 2, 5000));
        // a is not in File mode, so the 9 streamed bytes arrive as the body itself.
        assertArrayEquals(Arrays.copyOf(bytes, 9), ra.bodies.get(1));
        assertEquals("message 1 clip.3ga audio/3gpp 9", ra.last("message"));

        p[1].rtc.disconnectChannel(null);
        p[0].await("other-left");
        // After the other side has left, a send on a's channel reports NotOpen to its send
        // observer.
        da.sendText("too late", ra);
        assertTrue(waitUntil(() -> ra.count("error NotOpen") == 1, 5000));
        // the side closing last hears the other end close
        assertTrue(waitUntil(() -> ra.events.contains("state Closed") || rb.events.contains("state Closed"), 5000));
    }

    @Test
    public void statMonitorWritesItsJsonFile() throws Exception {
        Party[] p = call(false, false);
        PlayRTCImpl rtc = (PlayRTCImpl) p[1].rtc;
        // started twice on the same writer; the second file also gets a stats result with no reports
        for (String name : new String[]{"monitor.json", "monitor2.json"}) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // The monitor is started twice on one PlayRTC, and each round writes its own file;
            // start returns true and getMonitorFileName reports the path given.
            assertTrue(rtc.startStatMonitor(file.getPath(), 400));
            assertEquals(file.getPath(), rtc.getMonitorFileName());
            // With a condition that is never true, waitUntil serves as a plain 1500 ms wait while
            // the monitor writes entries.
            waitUntil(() -> false, 1500);
            StatsFileWriter writer = (StatsFileWriter) field(ChannelConnector.class, field(PlayRTCImpl.class, rtc, "connector"), "reportHelper");
            // A ReportWriter of the live writer is handed an empty stats result directly, and the
            // file must still parse with its header, data and footer.
            if (name.equals("monitor2.json")) writer.new ReportWriter(null).onComplete(new StatsReport[0]);
            assertTrue(rtc.stopStatMonitor());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
            JSONObject header = json.getJSONObject("header");
            assertEquals(rtc.getChannelId(), header.getString("channelid"));
            assertEquals(rtc.getPeerId(), header.getString("localPeerid"));
            assertEquals(p[1].other, header.getString("remotePeerid"));
            JSONArray data = json.getJSONArray("data");
            // There must be at least two data entries, the first led by a googCandidatePair
            // report, and the footer's end time can't precede the header's start time.
            assertTrue(data.toString(), data.length() >= 2);
            assertEquals("googCandidatePair", data.getJSONObject(0).getJSONArray("report").getJSONObject(0).getString("type"));
            assertTrue(json.getJSONObject("footer").getLong("endTime") >= header.getLong("startTime"));
        }
    }

    @Test
    public void camerasFlashAndPauseResumeWorkOnTheLocalVideo() throws Exception {
        Party a = call(true, false)[0];
        PlayRTC rtc = a.rtc;
        // The first party uses the back camera, so its flash starts off and can be turned on.
        assertFalse(rtc.isBackCameraFlashOn());
        assertTrue(rtc.setBackCameraFlash(true) && rtc.isBackCameraFlashOn());
        assertTrue(rtc.switchVideoCamera());
        // On the front camera, the flash reads off and can't be set.
        assertFalse(rtc.isBackCameraFlashOn() || rtc.setBackCameraFlash(true));
        assertTrue(rtc.switchVideoCamera());
        assertTrue(rtc.setBackCameraFlash(true) && rtc.isBackCameraFlashOn());

        // VideoSource's private live flag shows the effect of pause and resume, which no public
        // getter exposes.
        Object source = media(a, "videoSource");
        assertEquals(true, field(VideoSource.class, source, "live"));
        rtc.pause();
        assertEquals(false, field(VideoSource.class, source, "live"));
        rtc.resume();
        assertEquals(true, field(VideoSource.class, source, "live"));
    }

    @Test
    public void theChosenAudioDeviceReachesTheAudioSource() throws Exception {
        Party a = call(false, false)[0];
        a.rtc.startAudioManager();
        AudioSource source = (AudioSource) media(a, "audioSource");
        // The source reports its route as a PlayRTCAudioType ordinal: speaker before any device is
        // plugged, receiver once a wired headset is.
        assertEquals(PlayRTC.PlayRTCAudioType.AudioSpeaker.ordinal(), source.getCurrentAudioPath());
        AudioRoutingTest.audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioRoutingTest.plug(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        assertEquals(PlayRTC.PlayRTCAudioType.AudioReceiver.ordinal(), source.getCurrentAudioPath());
        a.rtc.stopAudioManager();
    }

    @Test
    public void connectReportsReachStat() throws Exception {
        String channel = call(false, false)[0].rtc.getChannelId();
        for (String side : new String[]{"caller", "callee"}) {
            // Each side posts one report. The tokenId must be 36 chars of hex and hyphens, the
            // form of the UUID tokens ChannelServer's join issues, and POST /stat answers 401 for
            // a non-empty token it never issued.
            String report = ".*\\{\"channelId\":\"" + channel + "\",\"tokenId\":\"[-0-9a-f]{36}\",\"type\":\"p2p\",\"callType\":\"" + side + "\",\"resultCode\":\"200\".*";
            assertTrue(side, waitUntil(() -> LoggingTest.stats().toString().matches(report), 5000));
        }
    }
}
