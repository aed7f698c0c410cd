package com.weldano.playrtc.config;

/**
 * Data 설정과 관련된 정보 입력 Class
 *
 */
public abstract class PlayRTCDataConfig {
    /**
     * 데이터 활성화 여부
     * @param enable
     */
    public abstract void setEnable(boolean enable);
}
