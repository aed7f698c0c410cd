/*
 * Callbacks through which the data-channel sender reports one peer's channel: for each queued
 * request its send thread calls onSendStarted, then onSendProgress after each sent fragment, then
 * onSendComplete. Send errors arrive later through a handler, and receive events are forwarded
 * with the sender's remote peer id added.
 */
package com.weldano.playrtc.datachannel;

import com.weldano.playrtc.observer.PlayRTCSendDataObserver;

public interface DataChannelListener {

	public abstract void onReceiveCompleteEvent(String peerId, String label, long requestId);

	public abstract void onTextReceivedEvent(String peerId, String label,
			long requestId, int index, int fragSize, String fragment);

	public abstract void onBytesReceivedEvent(String peerId, String label,
			long requestId, int index, int fragSize, byte[] fragment);

	public abstract void onReceiveErrorEvent(String peerId, String label,
			long requestId, int errorCode, String errorMessage);

	/**
	 * Posted through a handler 100 ms after the failure, so it can arrive after onSendComplete for
	 * the same request.
	 */
	public abstract void onSendError(String peerId, String label,
			long requestId, int errorCode, String errorMessage, PlayRTCSendDataObserver listener);

	/**
	 * Example: totalBytes is the whole payload size; sentBytes grows by one fragment per
	 * successful send; speedBytes is bytes per second since the send began.
	 */
	public abstract void onSendProgress(String peerId, String label,
			long requestId, long totalBytes, long sentBytes, long speedBytes, PlayRTCSendDataObserver listener);

	/**
	 * Also called when a send failed or was stopped; totalBytes stays 0 if the request ended
	 * before its size was set.
	 */
	public abstract void onSendComplete(String peerId, String label,
			long requestId, long totalBytes, PlayRTCSendDataObserver listener);

	public abstract void onReceiveHeaderEvent(String peerId, String label,
			long requestId, BlockInfo headerInfo);

	/**
	 * Any channel state other than OPEN, CLOSING or CLOSED is reported as CONNECTING.
	 */
	public abstract void onStateChanged(String peerId, String label,
			DataChannelSender.ChannelState state);

	public abstract void onSendStarted(String peerId, String label,
			long requestId);

}
