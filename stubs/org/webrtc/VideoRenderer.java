// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

public class VideoRenderer {
    public static class I420Frame {
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);

        boolean canApplyRotation();
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
