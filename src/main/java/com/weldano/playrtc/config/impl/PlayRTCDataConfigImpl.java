package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCDataConfig;

/**
 * 채널 접속시 사용되는 Data 구성 정보를 구현한 클래스
 */
public class PlayRTCDataConfigImpl extends PlayRTCDataConfig {

    /**
     * 데이터 송, 수신 가능 여부
     */
    private boolean enable = false;

    /**
     * 기본 생성자
     */
    public PlayRTCDataConfigImpl() {
        
    }

    /**
     * Data exchange starts off, unlike video, which starts enabled.
     */
    public final boolean isEnable() {
        return this.enable;
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
