package com.weldano.playrtc.http.message;

import java.util.Iterator;

/**
 * HTTP 메시지 인터페이스
 *
 */
public interface HttpMessage {

    /**
     * 헤더값 조회
     * @param name	조회하고자 하는 헤더의 키
     * @return		결과값을 문자열 형태로 반환
     */
    String getHeader(String name);

    /**
     * 모든 header 키 반환
     * @return		모든 헤더 키의 iterator
     */
    Iterator headerNames();

    /**
     * 해당 header 존재 여부 확인
     * @param name	조회하고자 하는 헤더의 키
     * @return		헤더값이 존재하면 true, 아니면 false
     */
    boolean hasHeader(String name);

    /**
     * body content 조회
     * @return	byte array 형태로 body 반환
     */
    byte[] getBody();
}
