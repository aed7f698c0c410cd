package com.weldano.playrtc.http.message;

/**
 * HTTP 소스 클래스
 *
 */
public final class HttpResource extends HttpMessageBase implements MutableResource {

	/**
	 * 실제 원격지로 전달할 리소스 값
	 */
	private String resource = "*";

    @Override
    public final String getResource() {
        return resource;
    }

    @Override
    public final void setResource(String resource) throws IllegalArgumentException {
    	// Null is rejected so getResource never returns null; the default "*" applies until a
    	// resource is set.
    	if (resource == null) {
            throw new IllegalArgumentException("http resource descriptor must not be null");
    	}
        this.resource = resource;
    }
}
