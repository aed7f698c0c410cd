package com.weldano.playrtc.config;

/**
 * Audio 설정과 관련된 정보 입력 Class
 *
 */
public abstract class PlayRTCAudioConfig {
    /**
     * 로컬 오디오의 활성화 여부
     * @param enable
     */
    public abstract void setEnable(boolean enable);

    /**
     * 에코 제거 기능을 활성화 한다.
     * @param enable
     */
    public abstract void setEchoCancellationEnable(boolean enable);

    /**
     * Noise Suppression (잡음 삭제) 기능을 활성화 한다.
     * @param enable
     */
    public abstract void setNoiseSuppressionEnable(boolean enable);

    /**
     * Auto Gain Control 기능을 활성화 한다.
     * @param enable
     */
    public abstract void setAutoGainControlEnable(boolean enable);

    /**
     * Highpass Filter 기능을 활성화 한다.
     * @param enable
     */
    public abstract void setHighpassFilterEnable(boolean enable);

    /**
     * AudioManager 사용 여부를 설정한다.
     * @param enable
     */
    public abstract void setAudioManagerEnable(boolean enable);
}
