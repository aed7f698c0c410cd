/*
 * Callbacks for a data channel: whole messages with header and body, per-fragment receive progress
 * with the byte count so far, errors tied to a data id with a code and text, and state changes.
 * Each one carries the channel plus the remote peer id and uid.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCDataHeader;

/**
 * Callbacks for data received on a PlayRTCData channel. peerUid is the remote peer's uid.
 */
public interface PlayRTCDataObserver {
  void onMessage(PlayRTCData data, String peerId, String peerUid, PlayRTCDataHeader header, byte[] body);
  void onProgress(PlayRTCData data, String peerId, String peerUid, int fragIndex, long receivedBytes, PlayRTCDataHeader header);
  void onError(PlayRTCData data, String peerId, String peerUid, long dataId, PlayRTCData.PlayRTCDataCode code, String desc);
  void onStateChange(PlayRTCData data, String peerId, String peerUid, PlayRTCData.PlayRTCDataStatus state);
}
