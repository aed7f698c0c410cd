package com.weldano.playrtc.config;

/**
 * ICE Server 설정과 관련된 정보 입력 Class
 *
 */
public abstract class PlayRTCICEServerConfig {
    /**
     * ICE Server 를 추가 한다.
     * @param url 해당 ICE Server 의 url
     * @param username 사용자 이름
     * @param password 사용자 비밀번호
     * 
     */
    public abstract void add(String url, String username, String password);
}
