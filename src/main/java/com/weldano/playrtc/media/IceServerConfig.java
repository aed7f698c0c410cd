package com.weldano.playrtc.media;

/**
 * STUN, TURN 서버 설정관련 정보 저장하고 있는 클래스
 *
 */
public class IceServerConfig {
	
	/**
	 * Media 전송 중계하기 위한 server url(stun/turn)
	 */
	private String url = null;
	
	/**
	 * Media 전송 중계하기 위한 server 접속사용자 명
	 */
	private String username = "";
	
	/**
	 * Media 전송 중계하기 위한 server 접속사용자 비밀번호
	 */
	private String credential = "";
	
	/**
	 * url 조회
	 * @return
	 */
	public final String getUrl() {
		// Null until set; MediaManager.getIceServers leaves out entries whose url is null.
		return this.url;
	}
	
	/**
	 * url 지정
	 * @param url	stun/turn 서버의 url
	 */
	public final void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * username 조회
	 * @return
	 */
	public final String getUsername() {
		// Username and credential default to empty rather than null, so a url-only STUN entry
		// still passes non-null values.
		return this.username;
	}
	
	/**
	 * username 지정
	 * @param username
	 */
	public final void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * credential 조회
	 * @return
	 */
	public final String getCredential() {
		return this.credential;
	}
	
	/**
	 * credential 지정
	 * @param credential
	 */
	public final void setCredential(String credential) {
		this.credential = credential;
	}
	
}
