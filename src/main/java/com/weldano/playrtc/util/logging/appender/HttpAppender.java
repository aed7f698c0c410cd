/*
 * Sends monitoring log text to the service helper adapter and logs the result of each request
 * through PlayRTCLogger, acting as the adapter's listener. sendLog sends nothing until setAdapter
 * has supplied an adapter, and replies arrive on onServiceHelperResponse or onServiceHelperFail.
 */
package com.weldano.playrtc.util.logging.appender;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import org.json.JSONObject;

/**
 * HTTP(s) 로그에 대한 정보를 제어합니다.
 */
public final class HttpAppender implements PlayRTCServiceHelperListener {
	private PlayRTCServiceHelperAdapter adapter = null;
	
	public HttpAppender() {
	}
	
	/**
	 * null이 아닌 경우에만 어댑터를 교체합니다.
	 * @param adapter
	 */
	public final void setAdapter(PlayRTCServiceHelperAdapter adapter) {
		if (adapter != null)
			this.adapter = adapter;
	}
	
	public final void sendLog(String message) {
		HttpRequest request = new HttpRequest();
		request.body = message;
		// Without an adapter the message is discarded. The body and its wrapping request are both
		// passed, with this appender as the callback.
		if (adapter != null)
			adapter.sendMonitorLog(request.body, request, this);
	}
	
	private final class HttpRequest {
		String body = "";
	}

	@Override
	public final void onServiceHelperFail(int code, String statusMsg, Object data) {
		// The outcome goes to the console and file appenders only, not back over HTTP, so
		// reporting a failure does not start another send.
		PlayRTCLogger.error("HttpAppender", "code=" + code + " statusMsg=" + statusMsg);
	}

	@Override
	public final void onServiceHelperResponse(int code, String statusMsg, Object data, JSONObject sData) {
		PlayRTCLogger.debug("HttpAppender", "code=" + code + " statusMsg=" + statusMsg + " sData=" + sData.toString());
	}
}
