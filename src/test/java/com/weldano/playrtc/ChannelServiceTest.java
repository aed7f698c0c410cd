/*
 * Exercises PlayRTC's channel REST calls against ChannelServer, which is started once on a free
 * port, with Robolectric's Conscrypt mode off for the class. Each service call goes through
 * call(), which hands a one-shot listener to the request and polls the main looper until a reply
 * arrives. create() makes a channel with its own PlayRTC and waits for onConnectChannel. The last
 * test bypasses PlayRTC and drives HttpClient directly against a JDK HttpServer that answers with
 * whatever status the path names.
 */
package com.weldano.playrtc;

import android.os.Looper;

import com.pelmemex.aggaby.stubs.ChannelServer;
import com.sun.net.httpserver.HttpServer;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.util.http.BaseHttpClient;
import com.weldano.playrtc.util.http.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's channel service calls against the replacement channel server (stubs/ChannelServer). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChannelServiceTest {
    private static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // The first test checks that PlayRTCEnvironment.getBaseUrl reports this returned address.
        baseUrl = ChannelServer.start(0);
    }

    /**
     * Keeps only the last connected channel id and the last error, stored as the code followed by
     * the description.
     */
    static final class Observer extends PlayRTCObserver {
        String connected, error;

        @Override
        public void onConnectChannel(PlayRTC rtc, String channelId, String reason) {
            connected = channelId;
        }

        @Override
        public void onError(PlayRTC rtc, PlayRTC.PlayRTCStatus status, PlayRTC.PlayRTCCode code, String desc) {
            error = code + " " + desc;
        }
    }

    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // Runs at most 300 rounds of idling the looper and sleeping 20 ms, about 6 s, and returns
        // null if the result never appears.
        for (int i = 0; i < 300 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    /** Runs one service call and returns the JSON handed to PlayRTCServiceHelperListener. */
    private static JSONObject call(Consumer<PlayRTCServiceHelperListener> request) throws InterruptedException {
        final JSONObject[] reply = new JSONObject[1];
        request.accept(new PlayRTCServiceHelperListener() {
            @Override
            public void onServiceHelperResponse(int status, String text, Object data, JSONObject body) {
                reply[0] = body;
            }

            @Override
            public void onServiceHelperFail(int status, String text, Object data) {
                // A failure becomes an empty object, so the wait ends at once and the caller's
                // field lookup then throws, instead of waiting out the timeout.
                reply[0] = new JSONObject();
            }
        });
        JSONObject json = await(() -> reply[0]);
        // The assertion fails only when neither callback fired in time.
        assertNotNull("no reply", json);
        return json;
    }

    private static PlayRTC newPlayRTC(Observer observer) throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(RuntimeEnvironment.getApplication());
        return PlayRTCFactory.createPlayRTC(config, observer);
    }

    private static String create(String name) throws Exception {
        Observer observer = new Observer();
        PlayRTC rtc = newPlayRTC(observer);
        // The uid is user- followed by the name, which the peer lookup later checks.
        rtc.createChannel(new JSONObject().put("channel", new JSONObject().put("channelName", name))
                .put("peer", new JSONObject().put("uid", "user-" + name)));
        // Comparing against "created" puts the error text into the failure message when connecting
        // fails.
        assertEquals("created", await(() -> observer.connected != null ? "created" : observer.error));
        assertEquals(observer.connected, rtc.getChannelId());
        return observer.connected;
    }

    @Test
    public void createdChannelsAreListedFoundAndJoinable() throws Exception {
        assertEquals(baseUrl, PlayRTCEnvironment.getBaseUrl());
        String id = create("English");
        Observer observer = new Observer();
        PlayRTC rtc = newPlayRTC(observer);

        JSONArray list = call(rtc::getChannelList).getJSONArray("channels");
        JSONObject listed = null;
        // Scans the whole list, because channels from the other tests share this server.
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("channelId").equals(id)) listed = list.getJSONObject(i);
        assertEquals("English", listed.getString("channelName"));
        // A channel holding only its creator is READY.
        assertEquals("READY", listed.getString("status"));

        assertEquals("English", call(l -> rtc.getChannel(id, l)).getString("channelName"));
        assertEquals(id, call(l -> rtc.searchChannelById(id, l)).getJSONArray("channels").getJSONObject(0).getString("channelId"));
        // The name search with "engl" still finds "English", a partial match in different case.
        assertTrue(call(l -> rtc.searchChannelByName("engl", l)).getJSONArray("channels").toString().contains(id));

        JSONArray peers = call(l -> rtc.getPeerList(id, l)).getJSONArray("peers");
        // Only the creator is a peer before anyone joins.
        assertEquals(1, peers.length());
        String peerId = peers.getJSONObject(0).getString("id");
        assertEquals("user-English", call(l -> rtc.getPeer(id, peerId, l)).getString("uid"));

        // Joining as guest makes the channel BUSY with two peers.
        rtc.connectChannel(id, new JSONObject().put("peer", new JSONObject().put("uid", "guest")));
        assertEquals("connected", await(() -> observer.connected != null ? "connected" : observer.error));
        assertEquals(id, observer.connected);
        assertEquals("BUSY", call(l -> rtc.getChannel(id, l)).getString("status"));
        assertEquals(2, call(l -> rtc.getPeerList(id, l)).getJSONArray("peers").length());
    }

    @Test
    public void unknownChannelReachesTheErrorPath() throws Exception {
        Observer observer = new Observer();
        PlayRTC rtc = newPlayRTC(observer);
        // A lookup of an unknown id comes back as a response whose error object carries code
        // 40104, while the id search returns an empty list rather than an error.
        assertEquals("40104", call(l -> rtc.getChannel("no-such-channel", l)).getJSONObject("error").getString("code"));
        assertEquals(0, call(l -> rtc.searchChannelById("no-such-channel", l)).getJSONArray("channels").length());

        rtc.connectChannel("no-such-channel", new JSONObject());
        String error = await(() -> observer.error != null ? observer.error : observer.connected);
        // Connecting fails through onError with ConnectionFail, not through onConnectChannel.
        assertTrue(error, error.startsWith("ConnectionFail"));
    }

    @Test
    public void eachHttpRequestGetsItsOwnStatusEvenWithoutABody() throws Exception {
        // answers /{code} with that status and no body
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The path after the slash is parsed as the status, and -1 as the length sends no body.
        server.createContext("/", ex -> { ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().substring(1)), -1); ex.close(); });
        server.start();
        Map<Object, Integer> codes = new ConcurrentHashMap<>();
        HttpClient.ResponseListener listener = new HttpClient.ResponseListener() {
            // Both callbacks record the code under the request's userData, which is the code
            // string.
            @Override public void onResponse(int code, String message, Object userData) { codes.put(userData, code); }
            @Override public void onResponseBody(int code, String message, String body, Object userData) { codes.put(userData, code); }
        };
        HttpClient client = new HttpClient();
        try {
            for (String code : new String[]{"200", "500"}) {
                // Joining the worker thread, read from BaseHttpClient's private field, makes the
                // 200 request finish before the 500 request starts.
                client.get("http://127.0.0.1:" + server.getAddress().getPort() + "/" + code, null, code, listener);
                ((Thread) MediaControlTest.field(BaseHttpClient.class, client, "workerThread")).join(5000);
            }
            // The 500 reply is awaited, and then the 200 request must still show its own code.
            assertEquals(Integer.valueOf(500), await(() -> codes.get("500")));
            assertEquals(Integer.valueOf(200), codes.get("200"));
        } finally {
            server.stop(0);
        }
    }
}
