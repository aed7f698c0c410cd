/*
 * The events the signalling channel raises back to its owner: connection lifecycle, peer lists as
 * JSON objects, ring acceptance or rejection, relayed SDP and candidates, user data, and closes.
 * Errors carry the peer id together with the ChannelAdapter event and error values.
 */
package com.weldano.playrtc.connector.channel;

import org.json.JSONObject;

/**
 * ChannelAdapter(신호 채널)가 ChannelConnector에 전달하는 이벤트.
 */
public interface ChannelListener {
    void onChannelOpen();
    void onNetworkDisconnect();
    void onChannelError(String peerId, ChannelAdapter.ChannelEvent event, ChannelAdapter.ChannelError error);
    /**
     * Gives the local peer id assigned on connect and the peers already present.
     */
    void onChannelConnect(String localPeerId, JSONObject[] peers);
    void onConnectPeer(JSONObject[] peers);
    void onReconnect(JSONObject[] peers);
    void onReconnectPeer(JSONObject peer);
    void onRingAccepted(String peerId);
    void onRingRejected(String peerId);
    void onChannelReady(String peerId);
    void onOtherPeers(JSONObject[] peers);
    void onSdpReceived(String peerId, JSONObject sdp);
    void onCandidateReceived(String peerId, JSONObject candidate);
    void onChannelClose();
    void onChannelDisconnected(String peerId);
    void onPeerClose(String peerId);
    void onUserDefined(String peerId, String data);
}
