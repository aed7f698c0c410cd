/*
 * Sets console, file and HTTP logging through PlayRTCConfig.log, creates a PlayRTC with it and
 * checks each output. Logcat lines are read through Robolectric's ShadowLog, log files are named
 * by day under the app cache, and reports are read from the channel server's /stat route. The
 * second half changes levels and creates a new PlayRTC before checking again.
 */
package com.weldano.playrtc;

import android.util.Log;

import com.pelmemex.aggaby.stubs.ChannelServer;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import static com.weldano.playrtc.CallTest.waitUntil;
import static org.junit.Assert.*;

/** PlayRTCLogConfig's console, file and HTTP (/stat of the replacement server) settings. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ChannelServer.start(0);
    }

    /** The reports the replacement server recorded at /stat (none if it cannot be read). */
    static JSONArray stats() {
        // Any failure, including an unreachable server, gives an empty array, so callers polling
        // with waitUntil keep waiting instead of throwing.
        try (InputStream in = new URL(System.getProperty("playrtc.serverUrl") + "/stat").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("stats");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static boolean logged(String tag, int priority, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.type == priority && l.msg.contains(text));
    }

    @Test
    public void consoleFileAndHttpSettingsTakeEffect() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "playrtc-log");
        dir.mkdirs();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        // Files are named by yyyyMMdd day; yesterday is now minus 86400000 ms, which is one day.
        File old = new File(dir, "20000101.log"), yesterday = new File(dir, day.format(new Date().getTime() - 86400000L) + ".log");
        // Both files exist before the PlayRTC is created, so whether they survive depends only on
        // the rolling setting.
        assertTrue(old.createNewFile() && yesterday.createNewFile());

        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(RuntimeEnvironment.getApplication());
        config.log.console.setLevel(Log.DEBUG);
        config.log.file.setLogPath(dir.getPath());
        config.log.file.setLevel(Log.WARN);
        config.log.file.setRolling(2);
        ShadowLog.clear();
        PlayRTC rtc = PlayRTCFactory.createPlayRTC(config, new PlayRTCObserver() { });
        assertTrue(logged("PlayRTC", Log.DEBUG, "PlayRTC Start"));
        // rolling keeps the last 2 days' files
        assertFalse(old.exists());
        assertTrue(yesterday.exists());

        // a failed connect sends its report through the HTTP appender to /stat
        rtc.connectChannel("no-such-log-channel", new JSONObject());
        assertTrue(waitUntil(() -> stats().toString().contains("\"channelId\":\"no-such-log-channel\",\"tokenId\":\"\",\"type\":\"p2p\""), 5000));

        PlayRTCLogger.info("LoggingTest", "info line");
        PlayRTCLogger.warn("LoggingTest", "warn line");
        // The day file is read only after the file log has been closed.
        PlayRTCLogger.closeFileLog();
        String today = new String(Files.readAllBytes(new File(dir, day.format(new Date()) + ".log").toPath()), "UTF-8");
        assertTrue(today, today.contains("[WARN] [LoggingTest] warn line"));
        // The file level WARN keeps INFO and DEBUG lines out of the file, while the console level
        // DEBUG still lets the info line reach Logcat.
        assertFalse(today.contains("[DEBUG]") || today.contains("[INFO]"));
        assertTrue(logged("LoggingTest", Log.INFO, "info line"));

        // a console level of ERROR drops warnings
        config.log.console.setLevel(Log.ERROR);
        config.log.file.setLogPath(null);
        // This PlayRTC is created only to apply the changed levels; ShadowLog is cleared after it,
        // so its own start lines are not counted.
        PlayRTCFactory.createPlayRTC(config, new PlayRTCObserver() { });
        ShadowLog.clear();
        PlayRTCLogger.warn("LoggingTest", "quiet");
        PlayRTCLogger.error("LoggingTest", "loud");
        assertTrue(logged("LoggingTest", Log.ERROR, "loud"));
        // Only the error line reached Logcat under this tag.
        assertEquals(1, ShadowLog.getLogsForTag("LoggingTest").size());
    }
}
