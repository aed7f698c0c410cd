/*
 * Callbacks for sending PlayRTCData, keyed by peer and sequence number: onSending carries progress
 * figures, onSuccess the size, and onError a code and message.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.stream.PlayRTCData;

public interface PlayRTCSendDataObserver {
  
  void onSuccess( PlayRTCData data, String peerId, String peerUid, long seqNo, long size );
  void onError( PlayRTCData data, String peerId, String peerUid, long seqNo, PlayRTCData.PlayRTCDataCode code, String message );
  void onSending(PlayRTCData data, String peerId, String peerUid, long seqNo, long sendBytes, long totalBytes, long speedBytes, long ratePercent);
}
