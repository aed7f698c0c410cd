/*
 * Builds a JSON string for a file-receive report from the common fields inherited from BaseReport
 * plus the received size; the constructor sets type to "data".
 */
package com.weldano.playrtc.util.logging;

/**
 * 파일 수신 정보를 JSON 형식으로 기록합니다.
 */
public final class FileReport extends BaseReport {
	public FileReport() {
		type = "data";
	}
	
	private long fileRcvSize = 0L;
	
	public final String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"channelId\":\"").append(channelId).append("\",");
		sb.append("\"tokenId\":\"").append(tokenId).append("\",");
		sb.append("\"type\":\"").append(type).append("\",");
		sb.append("\"callType\":\"").append(callType).append("\",");
		sb.append("\"resultCode\":\"").append(resultCode).append("\",");
		// fileRcvSize is the only numeric field, so it is written unquoted, and it is the last
		// field, so no trailing comma follows.
		sb.append("\"fileRcvSize\":").append(fileRcvSize);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * 파일 수신 크기를 리포팅하다.
	 * @param value
	 */
	public final void setFileRcvSize(long value) {
		fileRcvSize = value;
	}
}
