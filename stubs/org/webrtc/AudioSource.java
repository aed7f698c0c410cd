// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

public class AudioSource {
    private volatile int audioPath;

    public void setCurrentAudioPath(int path) {
        audioPath = path;
    }

    public int getCurrentAudioPath() {
        return audioPath;
    }

    /**
     * Does nothing in this stub; WebRTC frees the native source.
     */
    public void dispose() {
    }
}
