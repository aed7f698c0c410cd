/*
 * Runs Robolectric tests of CallActivity's board against a local ChannelServer that is started
 * once for the class. channel() makes named channels through the SDK, and can also join a second
 * peer to them. Each test then builds CallActivity instances, waits for the board to show its
 * counts, and checks button texts, toasts, the result intent's "Language" extra and the
 * "SelectLanguage" int. All of this state sits in the shared "settings" preferences. The server
 * and the preferences persist between steps, so a later activity sees channels and choices left by
 * an earlier one.
 */
package com.pelmemex.aggaby.jmpcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelmemex.aggaby.stubs.ChannelServer;
import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCFactory;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.observer.PlayRTCObserver;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.pelmemex.aggaby.jmpcall.PlayRTCCallTest.text;
import static com.pelmemex.aggaby.jmpcall.SearchActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interpreter board against the replacement channel server, with channels made by the SDK's createChannel. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ChannelServer.start(0);
    }

    private static SharedPreferences settings() {
        // The test seeds number slots and reads back SelectLanguage through this same "settings"
        // file, so the name must match what the activity uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Creates a channel through the SDK; a second peer joining it makes it BUSY. */
    private static void channel(String name, boolean full) throws Exception {
        // A one-element array lets the anonymous observer hand the channel id from its callback
        // back to the waiting test.
        final String[] id = new String[1];
        PlayRTCObserver observer = new PlayRTCObserver() {
            @Override
            public void onConnectChannel(PlayRTC rtc, String channelId, String reason) {
                id[0] = channelId;
            }
        };
        newPlayRTC(observer).createChannel(new JSONObject().put("channel", new JSONObject().put("channelName", name)));
        // Blocks until onConnectChannel has stored the new channel's id.
        await(() -> id[0] != null);
        if (full) {
            String channelId = id[0];
            // Cleared before the second peer connects, so the next await waits for a fresh
            // callback instead of passing on the old id.
            id[0] = null;
            newPlayRTC(observer).connectChannel(channelId, new JSONObject());
            await(() -> id[0] != null);
        }
    }

    private static PlayRTC newPlayRTC(PlayRTCObserver observer) throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        // The SDK needs the application context in the config before createPlayRTC builds the
        // instance.
        config.setAndroidContext(RuntimeEnvironment.getApplication());
        return PlayRTCFactory.createPlayRTC(config, observer);
    }

    @Test
    public void boardCountsChannelsAndReturnsAReadyChoice() throws Exception {
        // "French" and "FRENCH" are expected to count together as 2/2 on language4. Full "german"
        // gives 0/1 on language5, and language6 shows 0/0.
        channel("French", false);
        channel("FRENCH", false);
        channel("german", true);
        channel("10010000107777", false);
        // Slot 1 stores "0107777", which the board is expected to pair with channel
        // "10010000107777" as 1/1.
        settings().edit().putString("phoneNumber1", "0107777").putString("phoneName1", "Desk").commit();

        CallActivity first = Robolectric.buildActivity(CallActivity.class).setup().get();
        // The first poll goes out after 1 s.
        await(() -> text(first, R.id.btn_language4).endsWith("2/2"));
        assertTrue(text(first, R.id.btn_language5).endsWith("0/1"));
        assertTrue(text(first, R.id.btn_language6).endsWith("0/0"));
        assertEquals("0107777\nDesk\n1/1", text(first, R.id.btn_number1));

        // The empty and full buttons each show their own toast and leave the activity open.
        first.onBtnLanguage6(null);
        assertEquals(first.getString(R.string.string_no_channel1), ShadowToast.getTextOfLatestToast());
        first.onBtnLanguage5(null);
        assertEquals(first.getString(R.string.string_no_channel2), ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());

        first.onBtnNumber1(null);
        // The slot returns the whole channel name, not the stored number, and records choice 6.
        assertEquals("10010000107777", shadowOf(first).getResultIntent().getStringExtra("Language"));
        assertEquals(6, settings().getInt("SelectLanguage", -1));

        CallActivity second = Robolectric.buildActivity(CallActivity.class).setup().get();
        await(() -> text(second, R.id.btn_language4).endsWith("2/2"));
        second.onBtnLanguage4(null);
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // Of the two same-name channels, "FRENCH" is the one returned, and choice 3 is stored.
        assertEquals("FRENCH", shadowOf(second).getResultIntent().getStringExtra("Language"));
        assertEquals(3, settings().getInt("SelectLanguage", -1));
        assertTrue(second.isFinishing());

        // onBtnCall returns the stored choice.
        CallActivity third = Robolectric.buildActivity(CallActivity.class).setup().get();
        await(() -> text(third, R.id.btn_language4).endsWith("2/2"));
        // Nothing is pressed here, so the result comes from SelectLanguage 3 left behind by the
        // second activity.
        third.onBtnCall(null);
        assertEquals("FRENCH", shadowOf(third).getResultIntent().getStringExtra("Language"));
    }

    @Test
    public void longPressEditsANumberSlotAndTheBoardRereadsIt() {
        CallActivity board = Robolectric.buildActivity(CallActivity.class).setup().get();
        // An unset slot shows the long-click prompt instead of a number.
        assertEquals(board.getString(R.string.string_rtc_longclick), text(board, R.id.btn_number2));

        // a person's long press: held past the timeout, then lifted; it does not also click the slot
        View slot = board.findViewById(R.id.btn_number2);
        long t = SystemClock.uptimeMillis();
        slot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper past the long-press timeout, plus a 100 ms margin, lets the
        // long-press callback run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        slot.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no toast, the release did not also fire the slot's click handler.
        assertNull(ShadowToast.getLatestToast());
        ShadowActivity.IntentForResult edit = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(".PhoneNumberActivity", edit.intent.getComponent().getShortClassName());
        assertEquals("phoneNumber2", edit.intent.getStringExtra("phoneNumber"));

        // The preferences are written before the result is delivered, since the board rereads the
        // slot only when the result arrives.
        settings().edit().putString("phoneNumber2", "0105555").putString("phoneName2", "Hotel").commit();
        shadowOf(board).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertEquals("0105555\nHotel", text(board, R.id.btn_number2));
    }
}
