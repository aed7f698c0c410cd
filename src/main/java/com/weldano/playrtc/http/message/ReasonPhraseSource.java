package com.weldano.playrtc.http.message;

/**
 * reason phrase정보를 반환하기 위한 메서드 명시
 *
 */
public interface ReasonPhraseSource extends HttpMessage {

    /**
     * reason phrase 반환
     * @return	문자열 형태로 reason phrase return
     */
    String getReasonPhrase();
}
