/*
 * Abstract setters for the audio, data and video bitrates in kbps. WebRTCPeer reads the video and
 * audio values back through the Impl class.
 */
package com.weldano.playrtc.config;

/**
 * Bandwidth 설정과 관련된 정보 입력 Class
 */
public abstract class PlayRTCBandWidthConfig {
    public abstract void setAudioBitrateKbps(int kbps);

    public abstract void setDataBitrateKbps(int kbps);

    public abstract void setVideoBitrateKbps(int kbps);
}
