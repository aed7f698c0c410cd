/*
 * Stores the audio switches behind the PlayRTCAudioConfig setters and exposes them through final
 * getters. The overall enable flag and every processing flag start true, and audioManagerEnable
 * starts false. A config nobody touches therefore means audio on, all processing on, and no audio
 * manager. Each setter simply overwrites its own flag: the last call wins, and no flag depends on
 * another.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCAudioConfig;

/**
 * 채널 접속시 사용되는 Audio 구성 정보를 구현한 클래스
 */
public class PlayRTCAudioConfigImpl extends PlayRTCAudioConfig {
    private boolean enable = true;
    private boolean echoCancellation = true;
    private boolean noiseSuppression = true;
    private boolean autoGainControl = true;
    private boolean highpassFilter = true;
    /**
     * The only flag that defaults to off; it has to be turned on explicitly.
     */
    private boolean audioManagerEnable = false;

    public PlayRTCAudioConfigImpl() {
    }

    public final boolean isEnable() {
        return enable;
    }

    public final boolean isEchoCancellation() {
        return echoCancellation;
    }

    public final boolean isNoiseSuppression() {
        return noiseSuppression;
    }

    public final boolean isAutoGainControl() {
        return autoGainControl;
    }

    public final boolean isHighpassFilter() {
        return highpassFilter;
    }

    public final boolean isAudioManagerEnable() {
        return audioManagerEnable;
    }

    @Override
    public void setEnable(boolean enable) {
        // Turning audio off leaves the processing flags untouched; their getters still report the
        // earlier values.
        this.enable = enable;
    }

    @Override
    public void setEchoCancellationEnable(boolean enable) {
        this.echoCancellation = enable;
    }

    @Override
    public void setNoiseSuppressionEnable(boolean enable) {
        this.noiseSuppression = enable;
    }

    @Override
    public void setAutoGainControlEnable(boolean enable) {
        this.autoGainControl = enable;
    }

    @Override
    public void setHighpassFilterEnable(boolean enable) {
        this.highpassFilter = enable;
    }

    @Override
    public void setAudioManagerEnable(boolean enable) {
        this.audioManagerEnable = enable;
    }
}
