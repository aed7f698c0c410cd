package com.weldano.playrtc.stream;

import com.weldano.playrtc.util.ui.PlayRTCVideoView;

/**
 * Session에서 전달 받은 사용자의 Media에 대한 정보와 기능를 제공한다.<br>
 * <p>
 * PlayRTCVideoRenderer를 추가하여 비디오 스트림을 출력할 수 있다.
 * PlayRTCVideoRenderer를 통한 비디오 출력은 hasVideoStream() 함수를 통해 반환된 값이 true일 경우에만
 * 정상동작 한다.
 * </p>
 */
public interface PlayRTCMedia {
    public static enum MediaSource {
        Local, Remote
    }

    MediaSource getSourceType();

    String getUserId();

    String getUserPid();

    /**
     * Both flags are fixed when the media is built from its stream; later track changes do not
     * update them.
     */
    boolean hasAudioStream();

    boolean hasVideoStream();

    /**
     * @param mute
     * @return
     */
    boolean setAudioMute(boolean mute);

    /**
     * @param mute
     * @return
     */
    boolean setVideoMute(boolean mute);

    /**
     * @param videoRenderer
     */
    void setVideoRenderer(PlayRTCVideoView.PlayRTCVideoRenderer videoRenderer);

    /**
     * Detaches only the renderer added by the most recent setVideoRenderer call.
     */
    void removeVideoRenderer();
}
