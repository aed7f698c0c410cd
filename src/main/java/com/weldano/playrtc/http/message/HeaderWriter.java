package com.weldano.playrtc.http.message;

/**
 * HTTP 패킷 header, body를 설정할 수 있는 인터페이스
 *
 */
public interface HeaderWriter extends HttpMessage {
	
    /**
     * header 값 지정
     * @param name		헤더의 키
     * @param value		헤더의 값
     */
    void putHeader(String name, String value);

    /**
     * body 값 지정
     * @param body		실제 전달할 body 데이터 바이트 형태로 지정
     */
    void setBody(byte[] body);
}
