package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCBandWidthConfig;

/**
 * 채널 접속시 사용되는 Bandwidth 구성 정보를 구현한 클래스
 */
public class PlayRTCBandWidthConfigImpl extends PlayRTCBandWidthConfig {

    /**
     * 비디오 최대 사용 수신 대역폭
     */
    private int videoBitrateKbps = 2500;

    /**
     * 오디오 최대 사용 수신 대역폭
     */
    private int audioBitrateKbps = 50;

    /**
     * 데이터 최대 사용 수신 대역폭
     */
    private int dataBitrateKbps = 1024 * 8 / 5;

    /**
     * 기본 생성자
     *
     */
    public PlayRTCBandWidthConfigImpl() {

    }

    public final int getVideoBitrateKbps() {
        return videoBitrateKbps;
    }

    public final int getAudioBitrateKbps() {
        return audioBitrateKbps;
    }

    @Override
    public void setAudioBitrateKbps(int audioBitrate) {
        this.audioBitrateKbps = audioBitrate;
    }

    /**
     * The data field starts at 1024 * 8 / 5, which integer division makes 1638, not 1638.4. None
     * of these setters checks the range, so zero or negative values are stored as given.
     */
    @Override
    public void setDataBitrateKbps(int dataBitrateKbps) {
        this.dataBitrateKbps = dataBitrateKbps;
    }

    @Override
    public void setVideoBitrateKbps(int videoBitrateKbps) {
        this.videoBitrateKbps = videoBitrateKbps;
    }
}
