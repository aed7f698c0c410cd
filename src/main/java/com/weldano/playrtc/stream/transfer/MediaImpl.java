/*
 * Wraps one WebRTC MediaStream for a user, local or remote, and exposes its audio and video tracks
 * to the app. The track flags are fixed once in the constructor from whether the stream has any
 * tracks. Muting and rendering act only on the first audio or video track. A remote media reports
 * its closing to the connector through notifyClosed.
 */
package com.weldano.playrtc.stream.transfer;

import com.weldano.playrtc.connector.MediaConnector;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.logging.PlayRTCLogger;
import com.weldano.playrtc.util.ui.PlayRTCVideoView;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;

public final class MediaImpl implements PlayRTCMedia {

    private static final String                 TAG        = "PlayRTCMedia";
    /** video renderer */
    private PlayRTCVideoView.PlayRTCVideoRenderer videoRenderer = null;
    /**
     * The WebRTC renderer built around videoRenderer; it is kept so that removeVideoRenderer can
     * detach the same instance from the track.
     */
    VideoRenderer renderer = null;

    private PlayRTCMedia.MediaSource sourceType = null;

    /** media의 주인 id */
    private String              userId        = null;
    /** meida의 주인 pid */
    private String              userPid       = null;

    /** 영상 스트림 수신 여부 */
    private boolean             hasVideo      = false;
    /** 음성 스트림 수신 여부 */
    private boolean             hasAudio      = false;

    /**
     * 1. local => LocalMediaStream
     * 2. remote => RemoteMediaStream
     */
    private MediaStream         mediaStream   = null;

    /** media signaling 대상 */
    private MediaConnector      mediaConnector  = null;

    /**
     * @param stream
     * @param pid
     * @param id
     * @param type
     * @param connector
     */
    public MediaImpl(MediaStream stream, String pid, String id,
            PlayRTCMedia.MediaSource type, MediaConnector connector) {
        this.userId         = id;
        this.userPid        = pid;
        this.sourceType     = type;

        this.mediaStream    = stream;
        this.mediaConnector = connector;

        // A null stream leaves both flags false, so hasAudioStream and hasVideoStream report
        // false.
        if (this.mediaStream != null) {
            if (!this.mediaStream.videoTracks.isEmpty()) {
                this.hasVideo = true;
            }

            if (!this.mediaStream.audioTracks.isEmpty()) {
                this.hasAudio = true;
            }
        }
    }

    public final void  notifyClosed() {
        // Local media never notifies the connector; only remote media with a connector set does,
        // passing its pid and source type.
        if ((this.sourceType == PlayRTCMedia.MediaSource.Remote)
                && (this.mediaConnector != null)) {
            this.mediaConnector.onMediaClosed(this.userPid, this.sourceType);
        }
    }

    //
    //                         PlayRTCMedia
    //

    @Override
    public final PlayRTCMedia.MediaSource getSourceType() {
        return this.sourceType;
    }

    @Override
    public final String getUserId() {
        return this.userId;
    }

    @Override
    public final String getUserPid() {
        return this.userPid;
    }

    @Override
    public final boolean hasAudioStream() {
        return this.hasAudio;
    }

    @Override
    public final boolean hasVideoStream() {
        return this.hasVideo;
    }

    @Override
    public final void removeVideoRenderer() {
        // Detaches from the first video track; the renderer field keeps its value afterwards.
        if (!this.mediaStream.videoTracks.isEmpty() && (this.renderer != null)) {
            this.mediaStream.videoTracks.get(0).removeRenderer(this.renderer);
        }
    }

    @Override
    public final boolean setAudioMute(boolean state) {
        boolean bResult = true;

        if ((this.mediaStream != null) && !this.mediaStream.audioTracks.isEmpty()) {
            // Mute is the inverse of enabled, so state true disables the track. The method returns
            // false with no change when there is no stream or no audio track.
            this.mediaStream.audioTracks.get(0).setEnabled(!state);
        } else {
            bResult = false;
        }
        return bResult;
    }

    @Override
    public final boolean setVideoMute(boolean state) {
        boolean bResult = true;

        if ((this.mediaStream != null) && !this.mediaStream.videoTracks.isEmpty()) {
            // As with audio, true disables the first video track and false enables it again.
            this.mediaStream.videoTracks.get(0).setEnabled(!state);
        } else {
            bResult = false;
        }

        return bResult;
    }

    @Override
    public final void setVideoRenderer(PlayRTCVideoView.PlayRTCVideoRenderer renderer) {
        PlayRTCLogger.debug(TAG,  "setVideoRenderer ");

        // A null renderer is ignored and the previous one stays attached.
        if (renderer != null) {
            this.videoRenderer = renderer;

            // With no video track the app renderer is still stored, but nothing is attached.
            if (!this.mediaStream.videoTracks.isEmpty()) {
                // create
                this.renderer = new VideoRenderer(renderer);

                // add
                this.mediaStream.videoTracks.get(0).addRenderer(this.renderer);
            }

        }
    }

}
