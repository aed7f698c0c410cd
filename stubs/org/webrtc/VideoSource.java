// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

public class VideoSource {
    final VideoCapturerAndroid capturer;
    private volatile boolean live = true;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
    }

    /**
     * Only clears a flag; no capture stops.
     */
    public void stop() {
        live = false;
    }

    public void restart() {
        live = true;
    }

    public void dispose() {
        live = false;
    }
}
