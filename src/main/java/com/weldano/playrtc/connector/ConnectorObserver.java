/*
 * The callback set through which the channel connector reports ring, media, data, command, status,
 * error and close events, each keyed by the peer id it concerns. Local media readiness and
 * channel-wide closes carry no peer id.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

/**
 * ChannelConnector가 PlayRTC에 채널, 피어, 스트림 이벤트를 전달하는 인터페이스.
 */
public interface ConnectorObserver {
    void onLocalMediaReady();
    void onRingReady(String peerUid);
    void onMedia(String peerId, PlayRTCMedia media);
    void onData(String peerId, PlayRTCData data);
    void onCommand(String peerId, String data);
    void onStatus(String peerId, int status);
    void onError(String peerId, int status, int error);
    void onClosed();
    void onRingRejected(String peerId);
    void onChannelClosed();
    void onRingAccepted(String peerId);
    void onOtherDisconnectChannel(String peerId);
}
