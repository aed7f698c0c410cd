/*
 * A single callback through which a media object reports that its stream for a given peer and
 * source has closed.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.stream.PlayRTCMedia;

/**
 * MediaImpl이 미디어 종료를 connector에 알리는 콜백.
 */
public interface MediaConnector {
    void onMediaClosed(String peerId, PlayRTCMedia.MediaSource source);
}
