package com.weldano.playrtc.http.message;

/**
 * 매개변수를 설정 할 수 있는 HTTP 소스 인터페이스
 *
 */
public interface MutableResource extends Resource, HeaderWriter {
	
    /**
     * 리소스 지정
     * @param resource 원격지 요청 리소스
     */
    void setResource(String resource);
}
