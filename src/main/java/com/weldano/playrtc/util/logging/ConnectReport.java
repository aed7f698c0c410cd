package com.weldano.playrtc.util.logging;

/**
 * P2P 연결 정보를 JSON 형식으로 기록합니다.
 */
public final class ConnectReport extends BaseReport {
	/**
	 * type "p2p" tells connection reports apart from file reports, which use "data".
	 */
	public ConnectReport() {
		type = "p2p";
	}
	
	/**
	 * Defaults reported when setters are not called: connectTime 0, "wired", "local", and "Y" for
	 * both audio and video.
	 */
	private long connectTime = 0L;
	private String networkType = "wired";
	private String candidate = "local";
	private String audioYn = "Y";
	private String videoYn = "Y";
	
	/**
	 * Field order is fixed. connectTime is the only unquoted value, so it serializes as a JSON
	 * number.
	 */
	public final String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"channelId\":\"").append(channelId).append("\",");
		sb.append("\"tokenId\":\"").append(tokenId).append("\",");
		sb.append("\"type\":\"").append(type).append("\",");
		sb.append("\"callType\":\"").append(callType).append("\",");
		sb.append("\"resultCode\":\"").append(resultCode).append("\",");
		sb.append("\"connectTime\":").append(connectTime).append(",");
		sb.append("\"networkType\":\"").append(networkType).append("\",");
		sb.append("\"candidate\":\"").append(candidate).append("\",");
		sb.append("\"audioYn\":\"").append(audioYn).append("\",");
		sb.append("\"videoYn\":\"").append(videoYn).append("\"");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * P2P 연결 시간을 리포팅하다.
	 * @param value
	 */
	public final void setConnectTime(long value) {
		connectTime = value;
	}
	
	/**
	 * P2P 연결에 사용한 네트워크 정보를 설정하다.
	 * @param value
	 */
	public final void setNetworkType(String value) {
		networkType = value;
	}
	
	/**
	 * P2P 연결에 선택된 CANDIDATE 정보를 설정하다.
	 * @param value
	 */
	public final void setCandidate(String value) {
		candidate = value;
	}
	
	/**
	 * 오디오 송신 여부를 설정하다.
	 * @param value
	 */
	public final void setAudioYn(String value) {
		audioYn = value;
	}
	
	/**
	 * 비디오 송신 여부를 설정하다.
	 * @param value
	 */
	public final void setVideoYn(String value) {
		videoYn = value;
	}
}
