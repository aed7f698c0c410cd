// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /**
     * Always returns true here; WebRTC returns the native result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
