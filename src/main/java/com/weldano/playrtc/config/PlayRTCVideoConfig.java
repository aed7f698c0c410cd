package com.weldano.playrtc.config;

/**
 * Video 설정과 관련된 정보 입력 Class
 *
 */
public abstract class PlayRTCVideoConfig {
    /**
     * Video 장치 활성화 여부 설정
     * @param enable
     */
    public abstract void setEnable(boolean enable);

    /**
     * 카메라 타입 설정
     * @param type PlayRTCVideoConfig.CameraType.Front(0) / PlayRTCVideoConfig.CameraType.Back(1)
     */
    public abstract void setCameraType(CameraType type);

    /**
     * Frame Size 최대값 설정
     * @param width 가로 pixel
     * @param height 세로 pixel
     */
    public abstract void setMaxFrameSize(int width, int height);

    /**
     * Frame Size 최소값 설정
     * @param width 가로 pixel
     * @param height 세로 pixel
     */
    public abstract void setMinFrameSize(int width, int height);

    /**
     * Frame Rate 최대값 설정
     * @param maxRate FPS(frame)
     */
    public abstract void setMaxFrameRate(int maxRate);

    /**
     * Frame Rate 최소값 설정
     * @param minRate FPS(frame)
     */
    public abstract void setMinFrameRate(int minRate);

    /**
     * Camera Type(front, back)
     *
     */
    public enum CameraType {
        /**
         * Front and Back have ordinals 0 and 1, the values named in setCameraType's docs.
         * Reordering the constants changes them.
         */
        Front, Back
    }
}
