package com.weldano.playrtc.http.message;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * HTTP 메시지용 클래스
 *
 */
public class HttpMessageBase implements HeaderWriter {

	/**
	 * 실제 프로토콜로 전달할 body contents
	 */
	private byte[] body;
	
	/**
	 * 실제 프로토콜로 전달할 http header 맵 (키는 대소문자 구분 없음)
	 */
	private TreeMap headers;
	
    public HttpMessageBase() {
          // Case-insensitive ordering makes "Content-Type" and "content-type" the same key, and
          // headerNames returns keys in that order.
          this.headers =  new TreeMap(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public final void putHeader(String name, String value) {
    	// A repeated name replaces the value but keeps the spelling of the key first stored.
    	this.headers.put(name, value);
    }
    
    @Override
    public final void setBody(byte[] body) {
    	this.body = body;
    }

    @Override
    public final String getHeader(String str) {
    	String str2 = (String) this.headers.get(str);
        // An absent header reads as empty; use hasHeader to tell absent from empty.
        if (str2 == null) {
            str2 = "";
        }
        return str2;
    }

    @Override
    public final Iterator headerNames() {
        // The unmodifiable view stops callers removing headers through the iterator.
        return Collections.unmodifiableSet(this.headers.keySet()).iterator();
    }

    @Override
    public final boolean hasHeader(String str) {
        return this.headers.containsKey(str);
    }

    @Override
    public final byte[] getBody() {
        return this.body;
    }
}
