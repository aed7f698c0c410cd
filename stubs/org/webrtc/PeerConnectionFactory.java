// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    /**
     * Always returns true and initializes nothing in this stub.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
            boolean hwAcceleration, Object renderEGLContext) {
        return true;
    }

    /**
     * The ICE servers and constraints are ignored here; WebRTC uses them for gathering and
     * connection setup.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
    }
}
