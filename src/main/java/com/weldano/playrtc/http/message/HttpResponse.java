package com.weldano.playrtc.http.message;

/**
 * 응답용 HTTP status 정보를 저장하기 위한 클래스
 *
 */
public final class HttpResponse extends HttpMessageBase implements MutableStatus {

	/**
	 * 응답 메시지의 reason phrase 저장
	 */
    private String reasonPhrase;
    
    /**
     * 응답 메시지의 status code 저장
     */
    private short statusCode;

    @Override
    public final String getReasonPhrase() {
        return reasonPhrase;
    }
    
    @Override
    public final void setReasonPhrase(String reasonPhrase) {
    	// Stored as given, so getReasonPhrase returns null until a phrase is set.
    	this.reasonPhrase = reasonPhrase;
    }
    
    public final short getStatusCode() {
        return statusCode;
    }

    @Override
    public final void setStatusCode(short statusCode) {
    	// A short holds values up to 32767, enough for any three-digit status code.
    	this.statusCode = statusCode;
    }
}
