/*
 * Picks and applies the call audio route. init saves the current mode and speaker state, switches
 * to MODE_IN_COMMUNICATION, and starts the device callback and the proximity sensor, both of which
 * call update. update recomputes the best device and only touches AudioManager, then runs the
 * change Runnable, when the choice differs from selected. close stops both sources, releases
 * Bluetooth SCO if it was in use, and restores the saved mode and speaker state. The initialized
 * flag keeps update inert outside the init..close window.
 */
package com.weldano.playrtc.util.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.weldano.playrtc.util.logging.PlayRTCLogger;

/**
 * Routes call audio on Android's AudioManager: a bluetooth headset first, then a wired headset,
 * else the speaker phone, or the earpiece while the proximity sensor reads near. The Runnable given
 * to create runs (on the calling thread) whenever the selected device changes. create, init and
 * close must run on the same thread, which needs a Looper.
 */
public final class PlayRTCAudioManager {
  public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH }

  private static final String TAG = "PlayRTCAudioManager";
  private final Context context;
  private final AudioManager audioManager;
  private final Runnable onDeviceChange;
  private final ProximitySensor proximitySensor;
  /**
   * Null before the first update after init, and again after close.
   */
  private AudioDevice selected = null;
  /**
   * Guards init and close against running twice, and makes late callbacks from the sensor or
   * device list do nothing.
   */
  private boolean initialized = false;
  /**
   * Captured by init, put back by close; a second init before close is skipped, so these keep the
   * pre-call values.
   */
  private int savedMode;
  private boolean savedSpeakerOn;

  private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
      update();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
      update();
    }
  };

  public static PlayRTCAudioManager create(Context context, Runnable onDeviceChange) {
    return new PlayRTCAudioManager(context, onDeviceChange);
  }

  private PlayRTCAudioManager(Context context, Runnable onDeviceChange) {
    this.context = context;
    this.onDeviceChange = onDeviceChange;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Near/far changes re-run update, which is how the route moves between earpiece and speaker
    // during a call.
    proximitySensor = ProximitySensor.create(context, new Runnable() {
      @Override
      public void run() {
        update();
      }
    });
  }

  public void init() {
    // The early return stops a second init from saving MODE_IN_COMMUNICATION as the mode to
    // restore.
    if (initialized) return;
    savedMode = audioManager.getMode();
    savedSpeakerOn = audioManager.isSpeakerphoneOn();
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.registerAudioDeviceCallback(deviceCallback, null);
    proximitySensor.start();
    // Set before update, which returns at once while this is false.
    initialized = true;
    update();
  }

  public void close() {
    if (!initialized) return;
    // Cleared first, so a device or sensor callback arriving during teardown is ignored.
    initialized = false;
    proximitySensor.stop();
    audioManager.unregisterAudioDeviceCallback(deviceCallback);
    // SCO is only stopped when Bluetooth was the selected device.
    if (selected == AudioDevice.BLUETOOTH) {
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }
    audioManager.setSpeakerphoneOn(savedSpeakerOn);
    audioManager.setMode(savedMode);
    selected = null;
  }

  public AudioDevice getSelectedAudioDevice() {
    return selected;
  }

  private boolean hasDevice(int... types) {
    // Only output devices are checked; with several types, any single match returns true.
    for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      for (int type : types) {
        if (info.getType() == type) return true;
      }
    }
    return false;
  }

  private void update() {
    if (!initialized) return;
    AudioDevice device;
    if (hasDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
      device = AudioDevice.BLUETOOTH;
    } else if (hasDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET)) {
      device = AudioDevice.WIRED_HEADSET;
    } else if (proximitySensor.isNear() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      device = AudioDevice.EARPIECE;
    } else {
      device = AudioDevice.SPEAKER_PHONE;
    }
    // With no change there are no AudioManager calls and no onDeviceChange run, so repeated
    // callbacks are cheap.
    if (device == selected) return;
    PlayRTCLogger.debug(TAG, "audio device " + selected + " => " + device);
    // For example, going from BLUETOOTH to WIRED_HEADSET takes the else branch, which stops SCO,
    // then turns the speaker off.
    if (device == AudioDevice.BLUETOOTH) {
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
    } else if (selected == AudioDevice.BLUETOOTH) {
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }
    // The speaker is on only for SPEAKER_PHONE; every other choice switches it off.
    audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    selected = device;
    // Runs on whichever thread delivered the triggering callback.
    if (onDeviceChange != null) onDeviceChange.run();
  }
}
