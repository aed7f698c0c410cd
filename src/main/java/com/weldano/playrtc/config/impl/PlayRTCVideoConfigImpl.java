/*
 * Stores video capture preferences: whether video is on, the default camera, frame size limits
 * with their aspect ratios, and frame rate limits. The size setters keep each aspect ratio in step
 * with its width and height, and the getters return the stored values.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCVideoConfig;

/**
 * 채널 접속시 사용되는 Video 구성 정보를 구현한 클래스
 */
public class PlayRTCVideoConfigImpl extends PlayRTCVideoConfig {

    /**
     * 비디오 송, 수신 가능 여부
     */
    private boolean enable = true;

    /**
     * 비디오 캡처시 사용될 기본 카메라
     */
    private CameraType cameraType = CameraType.Front;

    private int maxFrameWidth = 640;
    private int maxFrameHeight = 480;
    /**
     * This is 640 divided by 480 as a float, matching the default size, so the stored ratio is
     * consistent before any setter runs.
     */
    private float maxAspectRatio = 1.3333334f;
    private int minFrameWidth = 640;
    private int minFrameHeight = 480;
    private float minAspectRatio = 1.3333334f;
    private int maxFrameRate = 30;
    private int minFrameRate = 15;

    /**
     * 기본 생성자
     */
    public PlayRTCVideoConfigImpl() {

    }

    public final boolean isEnable() {
        return this.enable;
    }

    public final CameraType getCameraType() {
        return this.cameraType;
    }

    public final int getMaxFrameWidth() {
        return this.maxFrameWidth;
    }

    public final int getMaxFrameHeight() {
        return this.maxFrameHeight;
    }

    public final float getMaxAspectRatio() {
        return this.maxAspectRatio;
    }

    public final float getMinAspectRatio() {
        return this.minAspectRatio;
    }

    public final int getMaxFrameRate() {
        return this.maxFrameRate;
    }

    public final int getMinFrameRate() {
        return this.minFrameRate;
    }

    @Override
    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void setMaxFrameRate(int rate) {
        this.maxFrameRate = rate;
    }

    @Override
    public void setMaxFrameSize(int width, int height) {
        this.maxFrameWidth = width;
        this.maxFrameHeight = height;
        // Both values are converted to float before dividing, so integer division cannot truncate:
        // 1280 by 720 gives about 1.7777778, not 1. A height of 0 gives Infinity, or NaN when the
        // width is also 0.
        this.maxAspectRatio = this.maxFrameWidth * 1.0f / (this.maxFrameHeight * 1.0f);
    }

    @Override
    public void setMinFrameRate(int rate) {
        this.minFrameRate = rate;
    }

    @Override
    public void setMinFrameSize(int width, int height) {
        this.minFrameWidth = width;
        this.minFrameHeight = height;
        // The minimum ratio is recomputed the same way as the maximum. There is no check that
        // minimum values stay at or below the maximum values.
        this.minAspectRatio = this.minFrameWidth * 1.0f / (this.minFrameHeight * 1.0f);
    }
}
