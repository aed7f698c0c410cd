package com.weldano.playrtc.http.message;

/**
 * HTTP 소스 인터페이스
 *
 */
public interface Resource extends HttpMessage {
	
    /**
     * 소스 조회
     * @return		원격지 리소스를 문자열로 반환
     */
    String getResource();
}
