/*
 * Checks PlayRTCAudioManager's audio routing under Robolectric by faking a proximity sensor and by
 * plugging or unplugging output devices on the shadow AudioManager. The main looper is idled after
 * each change so that the reactions run. One test records every device the manager selects through
 * its change callback. The other builds the call screen, swaps its private playrtc field for a
 * recording proxy and collects the audio types it reports. Both drive the same walk through
 * devices, so the two expected lists line up step by step.
 */
package com.weldano.playrtc;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.*;
import android.media.*;

import com.pelmemex.aggaby.jmpcall.PlayRTCCall;
import com.weldano.playrtc.PlayRTC.PlayRTCAudioType;
import com.weldano.playrtc.util.android.PlayRTCAudioManager;
import com.weldano.playrtc.util.android.PlayRTCAudioManager.AudioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PlayRTCAudioManager's device choice (speaker, earpiece when near, wired headset, bluetooth) and the call screen's mapping. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    static final Application app = RuntimeEnvironment.getApplication();
    /** Output devices are kept per AudioManager instance: plug into the one the code under test uses. */
    static AudioManager audio = app.getSystemService(AudioManager.class);

    /** A phone with a proximity sensor (5 cm range). */
    static Sensor phone() {
        // With a maximum range of 5, walkThroughDevices uses distance 0 as a near reading and 5,
        // the full range, as a far one.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        return proximity;
    }

    static void distance(Sensor proximity, float cm) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{cm}).build());
        // Idling runs whatever the sensor listener posted before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    static AudioDeviceInfo plug(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The true flag notifies registered device callbacks; idling then lets the manager react.
        shadowOf(audio).addOutputDevice(device, true);
        shadowOf(getMainLooper()).idle();
        return device;
    }

    static void unplug(AudioDeviceInfo device) {
        shadowOf(audio).removeOutputDevice(device, true);
        shadowOf(getMainLooper()).idle();
    }

    /** Near, wired headset, bluetooth, then back out the same way. */
    static void walkThroughDevices(Sensor proximity) {
        // Expected steps: near picks the earpiece, the wired headset takes over, bluetooth takes
        // over with SCO on, unplugging goes back to the headset and then the earpiece, and moving
        // far returns to the speaker.
        distance(proximity, 0f);
        AudioDeviceInfo wired = plug(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        AudioDeviceInfo bluetooth = plug(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        assertTrue(audio.isBluetoothScoOn());
        unplug(bluetooth);
        assertFalse(audio.isBluetoothScoOn());
        unplug(wired);
        distance(proximity, 5f);
    }

    @Test
    public void picksSpeakerEarpieceHeadsetAndBluetooth() {
        Sensor proximity = phone();
        // Read again so that plug and unplug reach the AudioManager this test's manager uses.
        audio = app.getSystemService(AudioManager.class);
        List<AudioDevice> chosen = new ArrayList<>();
        PlayRTCAudioManager[] manager = new PlayRTCAudioManager[1];
        // The one-element array lets the callback reach the manager created on this same line;
        // each call appends the currently selected device.
        manager[0] = PlayRTCAudioManager.create(app, () -> chosen.add(manager[0].getSelectedAudioDevice()));
        manager[0].init();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // init alone selects the speaker, which is the first entry of the expected list.
        assertTrue(audio.isSpeakerphoneOn());
        walkThroughDevices(proximity);
        assertEquals(Arrays.asList(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE, AudioDevice.WIRED_HEADSET,
                AudioDevice.BLUETOOTH, AudioDevice.WIRED_HEADSET, AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE), chosen);
        manager[0].close();
        // close puts the audio mode back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void theCallScreenMapsEachDeviceToAnAudioType() throws Exception {
        com.pelmemex.aggaby.stubs.ChannelServer.start(0);
        Sensor proximity = phone();
        // Built with an English language extra; the activity's own AudioManager is the one the
        // devices must be plugged into.
        PlayRTCCall call = Robolectric.buildActivity(PlayRTCCall.class, new Intent(app, PlayRTCCall.class).putExtra("Language", "English")).setup().get();
        audio = call.getSystemService(AudioManager.class);
        List<Object> types = new ArrayList<>();
        Field playrtc = PlayRTCCall.class.getDeclaredField("playrtc");
        playrtc.setAccessible(true);
        // Installed after setup, so the initial speaker choice is not recorded and the list starts
        // at the earpiece. The proxy answers false for boolean methods and null for everything
        // else.
        playrtc.set(call, Proxy.newProxyInstance(PlayRTC.class.getClassLoader(), new Class<?>[]{PlayRTC.class}, (p, m, args) -> {
            if (m.getName().equals("notificationAudioType")) types.add(args[0]);
            return m.getReturnType() == boolean.class ? false : null;
        }));
        walkThroughDevices(proximity);
        // Step by step, this maps the earpiece to AudioEarphone, the wired headset to
        // AudioReceiver, bluetooth to AudioBluetooth and the speaker to AudioSpeaker.
        assertEquals(Arrays.asList(PlayRTCAudioType.AudioEarphone, PlayRTCAudioType.AudioReceiver, PlayRTCAudioType.AudioBluetooth,
                PlayRTCAudioType.AudioReceiver, PlayRTCAudioType.AudioEarphone, PlayRTCAudioType.AudioSpeaker), types);
    }
}
