package com.weldano.playrtc.util.logging;

/**
 * 리포트의 공통 정보를 기록합니다.
 */
public class BaseReport {
	/**
	 * Defaults sent when a setter is never called: empty ids, callType "caller" and resultCode
	 * "200". Subclasses set type in their constructors.
	 */
	protected String channelId = "";
	protected String tokenId = "";
	protected String type = "";
	protected String callType = "caller";
	protected String resultCode = "200";
	
	/**
	 * 채널 아이디를 설정하다.
	 * @param value
	 */
	public final void setChannelId(String value) {
		channelId = value;
	}
	
	/**
	 * 토큰 아이디를 설정하다.
	 * @param value
	 */
	public final void setTokenId(String value) {
		tokenId = value;
	}
	
	/**
	 * 생성 유형 (Caller, Callee)을 설정하다.
	 * @param value
	 */
	public final void setCallType(String value) {
		callType = value;
	}
	
	/**
	 * P2P 수행 결과를 리포팅하다.
	 * @param value
	 */
	public final void setResultCode(String value) {
		resultCode = value;
	}
}
