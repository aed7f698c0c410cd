package com.weldano.playrtc;

import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredConfigMissingException;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

import org.json.JSONObject;

/**
 * The Class PlayRTC is an interface for create new PlayRTC instance and that supports peer-to-peer communication among multiple clients.
 */
public interface PlayRTC {
    /**
     * PlayRTC의 상태 값
     */
    enum PlayRTCStatus {
        /** 초기 상태 */
        None(0),
        /** 초기화 완료 */
        Initialize(2),
        /** 채널 시작 */
        ChannelStart(4),
        /** 채널 연결 완료 */
        ChannelConnect(8),
        /** 로컬 미디어 설정 */
        LocalMedia(16),
        /** 채널 상태 */
        Channeling(32),
        /** 채널 링 */
        Ring(64),
        /** 피어 생성 */
        PeerCreation(128),
        /** 시그널링 */
        Signaling(256),
        /** 피어 연결 중 */
        PeerConnecting(512),
        /** 피어 데이터 채널 */
        PeerDataChannel(1024),
        /** 피어 미디어 */
        PeerMedia(2048),
        /** 피어 연결 성공 */
        PeerSuccess(4096),
        /** 피어 연결 */
        PeerConnected(8192),
        /** 피어 연결 끊김 */
        PeerDisconnected(16384),
        /** 피어 종료 */
        PeerClosed(32768),
        /** 사용자 명령 */
        UserCommand(65536),
        /** 채널 연결 끊김 */
        ChannelDisconnected(131072),
        /** 종료 */
        Closed(262144),
        /** 네트워크 연결 */
        NetworkConnected(524288),
        /** 네트워크 연결 끊김 */
        NetworkDisconnected(1048576);

        /**
         * Every value except None is a single distinct bit, so statuses can be OR-ed together and
         * tested with &. For example, ChannelConnect | LocalMedia = 8 | 16 = 24. Bit 1 is never
         * used.
         */
        public int value;
        PlayRTCStatus(int value) { this.value = value; }
    }

    /**
     * PlayRTC에서 사용되는 코드
     */
    enum PlayRTCCode {
        /**
         * 초기값.
         */
        None,
        /**
         * 파라미터가 누락되어 함수 실행에 실패하였습니다.
         */
        MissingParameter,
        /**
         * 파라미터 값이 잘못되어 실행에 실패하였습니다. 파라미터의 값을 확인해주시기 바랍니다.
         */
        InvalidParameter,
        /**
         * 지원되지 않는 버전입니다.
         */
        VersionUnsupported,
        /**
         * 일부 초기 설정이 완료되지 않아도 API 호출 시 발생합니다.
         */
        InitializeFail,
        /**
         * 지원되지 않는 미디어가 있습니다. 리턴코드의 message를 확인해주시기 바랍니다.
         */
        MediaUnsupported,
        /**
         * 지원되지 않는 해상도입니다. 리턴코드의 message를 확인해주시기 바랍니다.
         */
        MediaResolution,
        /**
         * 알 수 없는 이유로 미디어 설정에 실패하였습니다. 로그를 확인해주시기 바랍니다.
         */
        MediaCreationFail,
        /**
         * 처리 중 타임아웃, JSON Parsing Error 등 내부 오류가 발생하였습니다. 로그를 확인해주시기 바랍니다.
         * 알 수 없는 이유로 연결에 실패하였습니다. 로그를 확인해주시기 바랍니다.
         */
        ConnectionFail,
        /**
         * 연결이 끊기는 과정에서 에러가 발생하였습니다. 로그를 확인해주시기 바랍니다.
         */
        DisconnectFail,
        /**
         * 요청 전송에 실패하였습니다. 로그를 확인해주시기 바랍니다.
         */
        SendRequestFail,
        /**
         * API 호출 결과를 파싱 중에 오류가 발생하였습니다. 로그를 확인해주시기 바랍니다.
         */
        MessageSyntax,
        /**
         * projectId가 잘못된 값입니다.
         */
        ProjectIdInvalid,
        /**
         * token의 형식이 잘못되었거나 사용이 허가되지 않은 상태입니다.
         */
        TokenInavlid,
        /**
         * 토큰의 사용 기간이 만료되었습니다.
         */
        TokenExpired,
        /**
         * 채널ID가 잘못된 값입니다.
         */
        ChannelIdInvalid,
        /**
         * 내부 서비스에서 오류가 발생하였습니다. 처리 중 타임아웃 등에 의해서 발생합니다.
         */
        ServiceError,
        /**
         * 최대 피어 수를 초과하여 채널생성이 거부되었습니다.
         */
        PeerMaxCount,
        /**
         * PeerID가 잘못된 값입니다.
         */
        PeerIdInvalid,
        /**
         * 기존의 PeerID가 연결된 상태로 유지되어 채널생성을 거부하였습니다.
         */
        PeerIdAlready,
        /**
         * 내부 서비스에서 오류가 발생하였습니다. 처리 중 타임아웃 등에 의해서 발생합니다.
         */
        PeerInternalError,
        /**
         * 연결 도중에 오류가 발생하였습니다. 상대방의 Peer 정보를 확인해주시기 바랍니다.
         */
        PeerConnectionFail,
        /**
         * 알 수 없는 이유로 로컬 SDP 생성에 실패하였습니다. 로그를 확인해주시기 바랍니다.
         */
        SdpCreationFail,
        /**
         * 채널리스너에서 SDP의 등록에 실패했을 경우 발생합니다. 파라미터 값을 확인해주시기 바랍니다.
         */
        SdpRegistrationFail,
        /**
         * WebRTC의 Data Channel을 생성하는 과정에서 오류가 발생하였습니다. 로그를 확인해주시기 바랍니다.
         */
        DataChannelCreationFail,
        /**
         * 채널 또는 피어에 연결이 되어 있지 않은 상태입니다.
         */
        NotConnect,
        /**
         * 채널 또는 피어에 연결 후 다시 연결요청을 하였습니다.
         */
        ConnectAlready,
        /**
         * 미디어 전환 중 에러가 발생하였습니다.
         */
        MediaChangeFail,
    }

    /**
     * 오디오 장치 유형
     */
    enum PlayRTCAudioType {
        /**
         * These constants have no explicit values, so their ordinals follow this order. Inserting
         * a constant shifts the ordinals of all later ones.
         */
        AudioNone,
        AudioReceiver,
        AudioSpeaker,
        AudioEarphone,
        AudioBluetooth
    }

    /**
     * Start the PlayRTC audio manager.
     */
    void startAudioManager();

    /**
     * Stop the PlayRTC audio manager.
     */
    void stopAudioManager();

    /**
     * Send specific data to the other peer.
     *
     * @param peerId the target peer id
     * @param data the string data
     */
    void userCommand(String peerId, String data);

    /**
     * Notify the current audio type.
     */
    void notificationAudioType(PlayRTCAudioType type);

    /**
     * Connect to a channel with configuration.
     *
     * @param channelId the target channel id
     * @param config the channel configuration
     * @throws RequiredConfigMissingException if you ignore required parameters
     */
    void connectChannel(String channelId, JSONObject config) throws RequiredConfigMissingException;

    /**
     * Disconnect from the specified channel.
     *
     * @param peerId the peer to disconnect; null or empty for the local peer
     */
    void disconnectChannel(String peerId);

    /**
     * Create a new channel with configuration.
     *
     * @param config the channel configuration
     * @throws RequiredConfigMissingException if you ignore required parameters
     */
    void createChannel(JSONObject config) throws RequiredConfigMissingException;

    /**
     * Delete the current channel from the server.
     */
    void deleteChannel();

    /**
     * Accept a peer&#39;s offer and begin peer-to-peer communication.
     *
     * @param peerId the accept target id
     */
    void accept(String peerId);

    /**
     * Reject a peer&#39;s offer.
     *
     * @param peerId the reject target id
     */
    void reject(String peerId);

    /**
     * Start the statistics report.
     *
     * @param interval the measurement interval
     * @param listener the observer to retrieve statistics data
     */
    void startStatsReport(long interval, PlayRTCStatsReportObserver listener);

    /**
     * Stop the statistics report.
     */
    void stopStatsReport();

    /**
     * Switches camera between the back camera and the front camera.
     *
     * @return {@code true} if device has multiple camera sources
     */
    boolean switchVideoCamera();

    /**
     * Enable or disable the back camera's flash light.
     *
     * @param enable value specifying whether the back camera's flash light should be enabled
     * @return value indicating the result of operation, {@code true} if successful, {@code false} otherwise
     */
    boolean setBackCameraFlash(boolean enable);

    /**
     * Identifies whether the back camera's flash light is currently powered on.
     */
    boolean isBackCameraFlashOn();

    /**
     * Whether to retrieve the specified channel information through the server.
     *
     * @param channelId the channel id
     * @param listenerAsync specifies the context to emit events in
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean getChannel(String channelId, PlayRTCServiceHelperListener listenerAsync);

    /**
     * Get the current channel id.
     *
     * @return the channel id
     */
    String getChannelId();

    /**
     * Get the channel list of your project.
     *
     * @param listenerAsync specifies the context to emit events in
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean getChannelList(PlayRTCServiceHelperListener listenerAsync);

    /**
     * Get the specified channel by channel id of your project.
     *
     * @param channelId the channel id
     * @param listenerAsync specifies the context to emit events in
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean searchChannelById(String channelId, PlayRTCServiceHelperListener listenerAsync);

    /**
     * Get the specified channel by channel name of your project.
     *
     * @param channelName the channel name
     * @param listenerAsync specifies the context to emit events in
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean searchChannelByName(String channelName, PlayRTCServiceHelperListener listenerAsync);

    /**
     * Close the current PlayRTC instance.
     */
    void close();

    /**
     * Pause the current PlayRTC instance.
     */
    void pause();

    /**
     * Resume the current PlayRTC instance.
     */
    void resume();

    /**
     * Get the peer information, connected through a specific channel.
     *
     * @param channelId the channel id
     * @param peerId the peer id
     * @param listenerAsync specifies the context to emit events in
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean getPeer(String channelId, String peerId, PlayRTCServiceHelperListener listenerAsync);

    /**
     * Get the connected peer list of the specified channel.
     *
     * @param channelId the channel id
     * @param listenerAsync specifies the context to emit events in
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean getPeerList(String channelId, PlayRTCServiceHelperListener listenerAsync);

    /**
     * Retrieve the peer_id of the current session to identify.
     *
     * @return the peer id
     */
    String getPeerId();

    /**
     * Retrieve the uid of the current session.
     *
     * @return the peer uid
     */
    String getPeerUid();

    /**
     * Get the data channel of the specified peer.
     *
     * @param peerId the remote peer id
     * @return the PlayRTCData instance
     */
    PlayRTCData getData(String peerId);

    /**
     * Get the local media(audio and video) and the data channel.
     *
     * @return the PlayRTCMedia instance.
     */
    PlayRTCMedia getLocalMedia();

    /**
     * Get the remote media.
     *
     * @param peerId the remote peer id
     * @return the PlayRTCMedia instance
     */
    PlayRTCMedia getRemoteMedia(String peerId);

    /**
     * Get this plugin version.
     *
     * @return the plugin version
     */
    String getVersion();

    /**
     * Get the PlayRTC settings.
     *
     * @return the PlayRTCSettings instance
     */
    PlayRTCSettings getSettings();
}
