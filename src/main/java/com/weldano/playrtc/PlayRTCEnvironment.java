/*
 * Holds device details read from Build, the active configuration with its Android context, SDK
 * environment info and a network type string. It also holds static state shared by all instances:
 * the channel server base URL and the audio and video loss-rating lists. setEnvInfo must be called
 * before getSdkVersion, which otherwise dereferences a null envInfo.
 */
package com.weldano.playrtc;

import android.content.Context;
import android.os.Build;

import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;

import java.util.ArrayList;

/**
 * 브라우저나 디바이스의 정보를 보유하고, SDK 동작에 필요한 환경변수를 저장한다.
 *
 */
public final class PlayRTCEnvironment {
    // url (the JVM property playrtc.serverUrl points it at another channel server)
    private static String baseUrl = System.getProperty("playrtc.serverUrl", "https://apis.weldano.com/v3/playrtc");
    /**
     * Static, so every instance sees the same list. The add methods append with addAll, keeping
     * duplicates, and the getters return this list object itself.
     */
    private static ArrayList audioLossRatings = new ArrayList<>();
    private static ArrayList videoLossRatings = new ArrayList<>();

    private PlayRTCConfigImpl config = null;
    private SDKEnvInfo envInfo;
    private boolean ready = false;
    private String networkType = "wf";
    private Context context = null;

    private String deviceInfo;
    private String modelName;

    // static
    public static int getSdkInt() { return Build.VERSION.SDK_INT; }
    public static String getModel() { return Build.MODEL; }
    public static String getBaseUrl() { return baseUrl; }
    public static ArrayList getAudioLossRatings() { return audioLossRatings; }
    public static void addAudioLossRatings(java.util.List list)
    {
        audioLossRatings.addAll(list);
    }
    public static ArrayList getVideoLossRatings() { return videoLossRatings; }
    public static void addVideoLossRatings(java.util.List list)
    {
        videoLossRatings.addAll(list);
    }

    public PlayRTCEnvironment()
    {
        deviceInfo = Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL;
        // Hyphens are stripped, so a model string "AB-12-C" becomes "AB12C"; deviceInfo keeps the
        // raw model.
        modelName = Build.MODEL.replaceAll("-", "");
    }
    public final void setEnvInfo(SDKEnvInfo info) { envInfo = info; }
    /**
     * Also caches the config's Android context, so value must be non-null.
     */
    public final void setConfig(PlayRTCConfigImpl value) { config = value; context = value.getAndroidContext(); }
    public final void setNetworkType(String value) { networkType= value; }

    public final String getDeviceInfo() { return deviceInfo; }
    public final String getModelName() { return modelName; }
    public final String getSdkVersion() { return envInfo.getSdkVersion(); }

    public final boolean isReady() { return ready; }
    public final PlayRTCConfigImpl getConfig() { return config; }
    public final String getNetworkType() { return networkType; }
    public final Context getContext() { return context; }
    public final SDKEnvInfo getEnvInfo() { return envInfo; }
}
