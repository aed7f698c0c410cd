/*
 * The contract for the signalling channel. It opens a URL, connects or reconnects with channel id,
 * token, project id and environment data, then exchanges SDP, candidates, ring replies, user data
 * and health checks with peers. It reports back through the ChannelListener given to setListener.
 * Every action returns a boolean instead of throwing.
 */
package com.weldano.playrtc.connector.channel;

import com.weldano.playrtc.SDKEnvInfo;

import org.json.JSONObject;

/**
 * 신호 채널 (SignalingChannel) 인터페이스.
 */
public interface ChannelAdapter {
    /**
     * Names the step that was under way when onChannelError is raised; NONE stands for no
     * particular step.
     */
    enum ChannelEvent {
        NONE, OPEN, CONNECT, ON_CONNECT, ON_PEER_CONNECT, RECONNECT, ON_RECONNECT, ON_RECONNECT_PEER,
        PEER_READY, PEER_PARTNER_ACCEPTED, PEER_PARTNER_REJECTED, ON_PEER_READY, ON_PEER_ACCEPT, ON_PEER_REJECT,
        PEER_OTHER, ON_PEER_OTHER, USER_DEFINED, ON_USER_DEFINED, PEER_ON_CLOSE, PEER_CLOSE, ON_CLOSE, CLOSE,
        SEND_SDP, RECV_SDP, SEND_CANDIDATE, RECV_CANDIDATE
    }

    /**
     * Paired with ChannelEvent in onChannelError; NONE stands for no error code.
     */
    enum ChannelError {
        NONE, SOCKET_ERROR, MESSAGE_SYNTAX, PROJECTID_INVALID, TOKEN_INVALID, TOKEN_EXPIRED, CHANNELID_INVALID,
        PEERID_INVALID, STATUS_INVALID, UNKNOWN_URI, REGISTRATION_PEER_ALREADY, PEER_BAD_CLOSE
    }

    void setListener(ChannelListener listener);
    void open(String url);
    boolean reconnect(SDKEnvInfo env);
    boolean connect(String channelId, String token, String projectId, SDKEnvInfo env);
    boolean close();
    boolean disposeChannel();
    boolean deleteChannel();
    boolean disconnectChannel(String peerId);
    boolean sendSdp(String peerId, String sdpType, JSONObject sdp);
    boolean sendCandidate(String peerId, JSONObject candidate);
    boolean sendUserDefined(String[] peerIds, String data);
    boolean ready(String peerId);
    boolean accept(String peerId);
    boolean reject(String peerId);
    boolean sendHealthCheck();
}
