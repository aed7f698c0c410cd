package com.weldano.playrtc.http.message;

/**
 * status 및 reason phrase를 응답 메시지에 저장하기 위한 용도의 인터페이스
 *
 */
public interface MutableStatus extends HeaderWriter, ReasonPhraseSource {
	
    /**
     * reason phrase 지정
     * @param reasonPhrase	reason phrase
     */
    void setReasonPhrase(String reasonPhrase);

    /**
     * status code 지정
     * @param statusCode	응답 status code
     */
    void setStatusCode(short statusCode);
}
