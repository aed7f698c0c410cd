/*
 * Bundles one settings object per area in public fields, plus abstract setters for context,
 * referer, project id, ring and license. WebRTCPeer casts the bandwidth field to
 * PlayRTCBandWidthConfigImpl, so that field has to hold that class.
 */
package com.weldano.playrtc.config;

import android.content.Context;

/**
 * PlayRTC 환경 설정 정보 Class. PlayRTCFactory.createConfig()로 생성한다.
 */
public abstract class PlayRTCConfig {
    public PlayRTCVideoConfig video;
    public PlayRTCAudioConfig audio;
    public PlayRTCDataConfig data;
    /**
     * Read by every WebRTCPeer constructor; it must be non-null and of the Impl type before any
     * peer is created.
     */
    public PlayRTCBandWidthConfig bandwidth;
    public PlayRTCLogConfig log;
    public PlayRTCICEServerConfig iceServers;

    public abstract void setAndroidContext(Context context);

    public abstract void setHttpReferer(String referer);

    public abstract void setProjectId(String projectId);

    public abstract void setRingEnable(boolean enable);

    public abstract void setTDCLicense(String license);
}
