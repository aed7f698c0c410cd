package com.weldano.playrtc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.config.PlayRTCVideoConfig;
import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCDataConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.connector.ChannelConnector;
import com.weldano.playrtc.connector.ConnectorObserver;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredConfigMissingException;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.exception.UnsupportedPlatformVersionException;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.android.ConnectivityReceiver;
import com.weldano.playrtc.util.android.PlayRTCAudioManager;
import com.weldano.playrtc.util.android.StopwatchTask;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.ConnectReport;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayRTC Android SDK Interface의 구현체 이다.
 */
public final class PlayRTCImpl implements PlayRTC {
    
    /** Application Environment */
    PlayRTCEnvironment environment = null;
    
    /* 채널 아이디를 저장한다. */
    private String channelId            = "";
    
    /**
     * connectChannel, createChannel
     */
    private String requestType          = "none";
    
    /**
     * disconnectChannel, deleteChannel
     */
    private String disconnectMode       = "none";
    
    /**
     * Uid read from the "peer" object of the request JSON that the service helper hands back as
     * arg in the connect and create response handlers. It stays empty when no uid is found, and in
     * that case connector.connect receives "none" instead. It is separate from getPeerUid(), which
     * asks the connector.
     */
    private String peerUid              = "";
    
    /**
     * Milliseconds from System.currentTimeMillis(), stored by connectChannel and createChannel.
     * onStatus subtracts it from the current time when code 33 arrives; for example, a start at
     * 1000 and code 33 at 4500 gives 3500.
     */
    private long startTime                  = 0;
    
    /**
     * Repeating task created by startTurnUpdateTick and stopped and set to null by
     * stopTurnUpdateTick. Being non-null is the only thing that stops startTurnUpdateTick from
     * creating a second timer, so every stop path has to null it.
     */
    private StopwatchTask turnTimer         = null;
    
    /** 오디오 장치 관리 */
    private PlayRTCAudioManager audioManager    = null;
    
    /** HTTP Service Helper */
    PlayRTCServiceHelperAdapter serviceHelper   = null;
    
    /** Status, Error를 전달하는 Listener */ 
    PlayRTCObserver observer                    = null;
    
    /** PlayRTCCore initialize의 유무 */
    private boolean coreReady                           = false;
    
    /** Connection Task */
    ChannelConnector connector                          = null;
    /**
     * Bridge that receives the connector's events. A successful connect or create response
     * replaces it together with the connector, so it always belongs to the connector currently
     * held in the connector field.
     */
    ConnectorObserverImpl connectorObserver             = null;
    
    /**
     * 채널 시작, 채널링, 채널 종료 상태에 대한 트랙킹을 하기위한 변수 현재 상태
     */
    private int statusFlags                             = PlayRTCStatus.None.value;
    
    /**
     * Set only by the PlayRTCSettings constructor. With the PlayRTCConfig path it stays null, and
     * getSettings() then returns null.
     */
    private PlayRTCSettings settings                    = null;
    
    /**
     * PlayRTCConfig로 PlayRTC 인스턴스를 생성한다.
     * 
     * @param config PlayRTC 설정
     * @param observer PlayRTC Observer
     * @return PlayRTC 인스턴스
     * @throws UnsupportedPlatformVersionException 지원하지 않는 OS 버전일 경우
     * @throws RequiredParameterMissingException 필수 파라미터가 전달되지 않는 경우 
     */
    public static PlayRTC newInstance(
        PlayRTCConfig config, 
        PlayRTCObserver observer
        ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException 
    {
        // The constructor can return normally even when core initialization fails. In that case
        // the caller still gets an instance, and the failure reaches it only as a later onError
        // posted to the UI thread.
        return new PlayRTCImpl(config, observer);
    }
    
    /**
     * PlayRTCSettings로 PlayRTC 인스턴스를 생성한다.
     * 
     * @param settings PlayRTC 설정 
     * @param observer PlayRTC Observer
     * @return PlayRTC 인스턴스
     * @throws UnsupportedPlatformVersionException 지원하지 않는 OS 버전일 경우
     * @throws RequiredParameterMissingException 필수 파라미터가 전달되지 않는 경우 
     */
    public static PlayRTC newInstance(
        PlayRTCSettings settings, 
        PlayRTCObserver observer
        ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException 
    {
        // This path builds a fresh PlayRTCConfigImpl from the settings object and never starts the
        // audio manager, because it forces that option off.
        return new PlayRTCImpl(settings, observer);
    }
    
    /**
     *   PlayRTC constructor
     *   
     *   @param  config    PlayRTC 설정 항목
     *   @param  observer  PlayRTC 이벤트를 받기위한 Listener
     *   @throws RequiredParameterMissingException
     *   @throws UnsupportedPlatformVersionException
     */
    private PlayRTCImpl(
        PlayRTCConfig config, 
        PlayRTCObserver observer
        ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException
    {
        // Resetting statusFlags to None first makes Initialize, added further down, the first bit
        // of this instance. The config is attached to environment before the checks because the
        // Context check below asks environment, not the config argument.
        this.statusFlags = PlayRTCStatus.None.value;
        this.environment = new PlayRTCEnvironment();
        // The cast means that a PlayRTCConfig which is not a PlayRTCConfigImpl throws
        // ClassCastException here, before any parameter check runs.
        this.environment.setConfig((PlayRTCConfigImpl)config);
        
        // 필수 파라미터 검사 
        if (observer == null) {
            // The observer is checked before the Context, so a call missing both reports the
            // missing observer. Neither exception leaves a stored observer or any set flag behind.
            throw new RequiredParameterMissingException("Missing a required input parameters. PlayRTCObserver is null.");
        } else if (environment.getContext() == null) {
            PlayRTCLogger.error("PlayRTC", "the required parameter \"Context\" does not exist.");
            throw new RequiredParameterMissingException("the required parameter \"Context\" does not exist.");
        }
        
        // 지원하지 않는 플랫폼버전인경우.
        int sdkVersion = PlayRTCEnvironment.getSdkInt();
        // API level 11 is the lower bound. For example, getSdkInt() returning 10 throws with a
        // message that ends in 10, and 11 passes.
        if (sdkVersion < 11) {
            String message = "PlayRTC is required platform minimum-version 11, but current android version is " + sdkVersion;
            throw new UnsupportedPlatformVersionException(message);
        }
        
        //
        // 개발자용 Log 설정
        //
        PlayRTCLogger.configure((PlayRTCLogConfigImpl)environment.getConfig().log);
        PlayRTCLogger.debug("PlayRTC", "\n\n=================== PlayRTC Start... ===================\n\n");
        
        // The observer is stored only after every check has passed. From here on, callbacks can
        // reach it until close() sets it to null.
        this.observer = observer;
        // This is the first bit set on a fresh instance; later calls to addStatus only add bits.
        this.addStatus(PlayRTCStatus.Initialize);
        // PlayRTC Core Module Initialize
        if (!coreReady)
        {
            // coreReady is an instance field that starts as false, so on a new object this check
            // passes and PlayRTCPeerFactory.initialize runs once for each construction.
            coreReady = PlayRTCPeerFactory.initialize(this.environment.getContext());
            if (coreReady == false)
            {
                PlayRTCLogger.error("PlayRTC", "status[INITIALIZE] PlayRTCCore initialize failed....");
                // The failure is posted to the UI thread and re-checks the observer when it runs.
                // The constructor then returns early, so the network type and audio manager are
                // left untouched on this path.
                ThreadUtils.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (PlayRTCImpl.this.observer != null) {
                            PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                    PlayRTCStatus.Initialize, 
                                    PlayRTCCode.InitializeFail, 
                                    "PlayRTCCore initialize failed");
                        }
                    }
                });
                // Returning here skips chooseNetworkType and the audio manager start. The instance
                // stays usable only as far as its methods tolerate an unset network type.
                return;
            }
        }

        // The network type is chosen once for each instance. connectChannel and createChannel
        // later read it for the env info, the reports and SDKEnvInfo.
        this.chooseNetworkType();

        // The audio manager starts automatically only when the config enables it. Callers can
        // still call startAudioManager() themselves later.
        PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)config.audio;
        if (audioConfig.isAudioManagerEnable())
        {
            this.startAudioManager();
        }
    }
    
    /**
     *   PlayRTC constructor
     *   
     *   @param  settings  PlayRTC 설정 항목
     *   @param  observer  PlayRTC 이벤트를 받기위한 Listener
     *   @throws RequiredParameterMissingException
     *   @throws UnsupportedPlatformVersionException
     */
    private PlayRTCImpl(
        PlayRTCSettings settings, 
        PlayRTCObserver observer
        ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException
    {
        this.statusFlags = PlayRTCStatus.None.value;
        this.environment = new PlayRTCEnvironment();
        // Kept so that getSettings() can return the same object the caller passed in.
        this.settings = settings;
        
        // All values are copied from the settings into a newly created config field by field. The
        // Context copied next is what the later Context check depends on.
        PlayRTCConfigImpl config = (PlayRTCConfigImpl)PlayRTCFactory.createConfig();
        config.setAndroidContext(settings.android.getContext());
        config.setProjectId(settings.getTDCProjectId());
        config.setHttpReferer(settings.getHttpReferer());
        config.setRingEnable(settings.channel.isRing());
        
        config.video.setEnable(settings.isVideoEnable());
        // The camera defaults to Front and switches to Back only when the settings enable the back
        // camera.
        PlayRTCVideoConfig.CameraType type = PlayRTCVideoConfig.CameraType.Front;
        if (settings.video.isBackCameraEnable()) {
            type = PlayRTCVideoConfig.CameraType.Back;
        }
        config.video.setCameraType(type);
        
        // The frame constraints are strings parsed with Integer.parseInt. A null or non-numeric
        // value throws NumberFormatException from the constructor, even before the observer and
        // Context checks. For example, "1280" becomes 1280, but "1280px" throws.
        int maxWidth = Integer.parseInt(settings.constraints.getVideoMaxFrameWidth());
        int maxHeight = Integer.parseInt(settings.constraints.getVideoMaxFrameHeight());
        int minWidth = Integer.parseInt(settings.constraints.getVideoMinFrameWidth());
        int minHeight = Integer.parseInt(settings.constraints.getVideoMinFrameHeight());
        int maxFrameRate = Integer.parseInt(settings.constraints.getVideoMaxFrameRate());
        int minFrameRate = Integer.parseInt(settings.constraints.getVideoMinFrameRate());
    
        // The max values are set as a pair, so maxWidth 1280 and maxHeight 720 become
        // setMaxFrameSize(1280, 720). The min size and the two frame rates follow the same
        // pattern.
        config.video.setMaxFrameSize(maxWidth, maxHeight);
        config.video.setMinFrameSize(minWidth, minHeight);
        config.video.setMaxFrameRate(maxFrameRate);
        config.video.setMinFrameRate(minFrameRate);
        
        config.audio.setEnable(settings.isAudioEnable());
        // On this path the audio manager is always off, which is why this constructor ends without
        // calling startAudioManager.
        config.audio.setAudioManagerEnable(false);
        // Boolean.parseBoolean is true only for "true" in any letter case. For example, "TRUE"
        // gives true, while null, "", "1" or "yes" all give false, so missing constraints turn
        // these filters off.
        config.audio.setEchoCancellationEnable(Boolean.parseBoolean(settings.constraints.getGoogEchoCancellation()));
        config.audio.setAutoGainControlEnable(Boolean.parseBoolean(settings.constraints.getGoogAutoGainControl()));
        config.audio.setNoiseSuppressionEnable(Boolean.parseBoolean(settings.constraints.getGoogNoiseSuppression()));
        config.audio.setHighpassFilterEnable(Boolean.parseBoolean(settings.constraints.getGoogHighpassFilter()));
        
        config.data.setEnable(settings.isDataEnable());
        
        config.log.console.setLevel(settings.log.console.getLevel());
        
        config.log.file.setLevel(settings.log.file.getLevel());
        config.log.file.setLogPath(settings.log.file.getLogPath());
        config.log.file.setRolling(settings.log.file.getRolling());
        
        // The list is raw, and each element is cast to PlayRTCDefaultIceServer. An element of any
        // other type throws ClassCastException. The size is read once before the loop.
        LinkedList iceServers = settings.iceServers.getList();
        for (int i = 0, size = iceServers.size(); i < size; i++) 
        {
            PlayRTCDefaultIceServer server = (PlayRTCDefaultIceServer) iceServers.get(i);
            config.iceServers.add(server.getUrl(), server.getUsername(), server.getCredential());
        }
        
        // The config is attached only after all copying is done, so environment never sees a
        // half-filled config.
        this.environment.setConfig(config);
        
        // 필수 파라미터 검사 
        if (observer == null) {
            // These checks match the other constructor, but here they run after the config is
            // built, so parse or cast failures above come out first.
            throw new RequiredParameterMissingException("Missing a required input parameters. PlayRTCObserver is null.");
        } else if (environment.getContext() == null) {
            PlayRTCLogger.error("PlayRTC", "the required parameter \"Context\" does not exist.");
            throw new RequiredParameterMissingException("the required parameter \"Context\" does not exist.");
        }
        
        // 지원하지 않는 플랫폼버전인경우.
        int sdkVersion = PlayRTCEnvironment.getSdkInt();
        if (sdkVersion < 11) {
            String message = "PlayRTC is required platform minimum-version 11, but current android version is " + sdkVersion;
            throw new UnsupportedPlatformVersionException(message);
        }
        
        //
        // 개발자용 Log 설정
        //
        PlayRTCLogger.configure((PlayRTCLogConfigImpl)environment.getConfig().log);
        PlayRTCLogger.debug("PlayRTC", "\n\n=================== PlayRTC Start... ===================\n\n");
        
        this.observer = observer;
        // As in the other constructor, the observer is stored and the Initialize bit set only
        // after validation passes.
        this.addStatus(PlayRTCStatus.Initialize);
        // PlayRTC Core Module Initialize
        if (!coreReady)
        {
            coreReady = PlayRTCPeerFactory.initialize(this.environment.getContext());
            if (coreReady == false)
            {
                PlayRTCLogger.error("PlayRTC", "status[INITIALIZE] PlayRTCCore initialize failed....");
                ThreadUtils.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (PlayRTCImpl.this.observer != null) {
                            PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                    PlayRTCStatus.Initialize, 
                                    PlayRTCCode.InitializeFail, 
                                    "PlayRTCCore initialize failed");
                        }
                    }
                });
                return;
            }
        }

        // Unlike the PlayRTCConfig constructor, this path ends without starting the audio manager,
        // because the audio manager was disabled at 240.
        this.chooseNetworkType();
    }
    
    /**
     * 오류가 발생한 상태 코드를 PlayRTCStatus로 변환한다.
     */
    private static PlayRTCStatus toStatus(int statusCode) {
        
        // Maps the connector status code that came with an error to a PlayRTCStatus for onError.
        // Codes 4 and 5 give ChannelConnect; none of the later comparisons match them, so they
        // keep it. Any code not listed, such as 30, stays None, and onError then skips notifying.
        // For example, 13 gives Ring and 24 gives PeerCreation.
        PlayRTCStatus status = PlayRTCStatus.None;
        
        if (statusCode == 4) {
            status = PlayRTCStatus.ChannelConnect;
        } else if (statusCode == 5) {
            status = PlayRTCStatus.ChannelConnect;
        }
        
        // Unlike onStatus, code 7 maps to Channeling here without any peerId condition.
        if (statusCode == 6 || statusCode == 7 || statusCode == 3) {
            status = PlayRTCStatus.Channeling;
        } else if (statusCode == 12 || statusCode == 15) {
            status = PlayRTCStatus.Ring;
        } else if (statusCode == 13 || statusCode == 16) {
            status = PlayRTCStatus.Ring;
        } else if (statusCode == 14 || statusCode == 17) {
            status = PlayRTCStatus.Ring;
        } else if (statusCode == 19) {
            status = PlayRTCStatus.UserCommand;
        } else if (statusCode == 23) {
            status = PlayRTCStatus.Signaling;
        } else if (statusCode == 24) {
            status = PlayRTCStatus.PeerCreation;
        } else if (statusCode == 25) {
            status = PlayRTCStatus.Signaling;
        } else if (statusCode == 26) {
            status = PlayRTCStatus.Signaling;
        } else if (statusCode == 31) {
            status = PlayRTCStatus.Signaling;
        }
        
        return status;
    }
    
    /**
     * Builds the HTTP service helper once, on the first channel request or lookup, and reuses it
     * afterwards. close() leaves it in place, so the project id, license and referer read at first
     * creation stay in use for the life of the instance.
     */
    private void initServiceHelper() {
        if (null == serviceHelper) {
            String tdcProjectId           = environment.getConfig().getProjectId();
            String tdcLicense             = environment.getConfig().getTDCLicense();
            String referer                = environment.getConfig().getHttpReferer();
            
            String baseURL                = PlayRTCEnvironment.getBaseUrl();
            this.serviceHelper            = new PlayRTCServiceHelperAdapter(baseURL, tdcProjectId, tdcLicense, referer);
            
            // The same adapter is handed to PlayRTCLogger, which also uses it for sendHttpLog in
            // the failure reports.
            PlayRTCLogger.setHttpAdapter(this.serviceHelper);
        }
    }
    
    /**
     * 현재 상태 Flag에 status를 추가한다.
     * @param status
     */
    private void addStatus(PlayRTCStatus status) {
        // This only ORs bits in. Clearing happens elsewhere with &= ~, as with ChannelStart in the
        // request failure paths and PeerDisconnected in onStatus.
        this.statusFlags |= status.value;
    }
    
    /**
     * Error 내용을 PlayRTCObserver로 전달한다.
     * @param status
     * @param code
     * @param reason
     */
    private void notifyError(final PlayRTCStatus status, final PlayRTCCode code, final String reason) {
        // The observer is checked before posting and again inside the runnable, because close()
        // may set it to null between the post and the run. A null observer at call time posts
        // nothing.
        if (this.observer != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PlayRTCImpl.this.observer != null) {
                        PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                            status, 
                            code, 
                            reason 
                            );
                    }
                }
            });
        }
    }
    
    /**
     * Probes the network only when no type is stored yet and a Context exists. Wi-Fi is tested
     * first, then 4G, then mobile, so a device reporting both Wi-Fi and mobile is stored as "wf".
     * When a type is already stored, or there is no Context, the type becomes the empty string.
     */
    private void chooseNetworkType() {
        
        if(environment.getNetworkType() == null && environment.getContext() != null)  {
            if(ConnectivityReceiver.isWifiConnected(environment.getContext()))  {
                environment.setNetworkType("wf");
            } else if (ConnectivityReceiver.isFourGConnected(environment.getContext()))  {
                environment.setNetworkType("4g");
            } else if(ConnectivityReceiver.isMobileConnected(environment.getContext()) )  {
                environment.setNetworkType("3g");
            } else {
                environment.setNetworkType("");
            }
        } else {
            environment.setNetworkType("");
        }
    }
    
    /**
     * 채널링이 시작되지 않았거나 채널 연결이 해제된 경우 NotConnect 오류를 전달하고 true를 반환한다.
     * @param status
     * @return
     */
    private boolean rejectIfNotStarted(final PlayRTCStatus status) {
        // Rejects unless the Channeling bit is set and ChannelDisconnected is clear. Channeling
        // comes from onStatus codes 3, 6 or 7. For example, flags holding Channeling plus
        // ChannelDisconnected after a closed channel give a rejection. The caller's status is used
        // in the error, so accept and reject report Ring and userCommand reports UserCommand.
        boolean reject = false;
        if (
            ((this.statusFlags & PlayRTCStatus.Channeling.value) != PlayRTCStatus.Channeling.value) || 
            ((this.statusFlags & PlayRTCStatus.ChannelDisconnected.value) == PlayRTCStatus.ChannelDisconnected.value) 
            ) {
            PlayRTCLogger.warn("PlayRTC", "playrtc channel does not started....");
            // The method returns true at once; the observer receives NotConnect later on the UI
            // thread, and only if it is still set then.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PlayRTCImpl.this.observer != null) {
                        PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                            status, 
                            PlayRTCCode.NotConnect,
                            "playrtc channel does not started...." 
                            );
                    }
                }
            });
            reject = true;
        }
        return reject;
    }
    
    /**
     * 채널이 이미 시작되었고 연결이 해제되지 않은 경우 ConnectAlready 오류를 전달하고 true를 반환한다.
     * @return
     */
    private boolean rejectIfStarted() {
        // The error always carries ChannelStart and ConnectAlready, whichever request triggered
        // it. connectChannel and createChannel call this after they have already stored startTime
        // and created the service helper.
        boolean reject = false;
        // A call is rejected only when ChannelStart is set and ChannelDisconnected is clear.
        // Example: after onChannelClosed sets ChannelDisconnected, a new channel request passes
        // even though ChannelStart is still set.
        if (
            ((this.statusFlags & PlayRTCStatus.ChannelStart.value) == PlayRTCStatus.ChannelStart.value) && 
            ((this.statusFlags & PlayRTCStatus.ChannelDisconnected.value) != PlayRTCStatus.ChannelDisconnected.value) 
            ) {
            PlayRTCLogger.warn("PlayRTC", "playrtc channel has started already....");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PlayRTCImpl.this.observer != null) {
                        PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                            PlayRTCStatus.ChannelStart,
                            PlayRTCCode.ConnectAlready,
                            "playrtc channel has started already...." 
                            );
                    }
                }
            });
            reject = true;
        }
        return reject;
    }
    
    /* 이하는 PlayRTC Android SDK Methods .*/
    
    /**
     * 참여자의 요청에 대해서 수락을 한다.
     * <ul>
     * <li> 접속요청 참여자에 대해서 onRing() 이벤트가 전달되면 accept() 호출
     * @param destId 참여자 아이디
     */
    @Override
    public void accept(String destId) 
    {
        // Only allowed while channeling. The Ring bit is added before the connector is asked to
        // accept, so it stays set even if the accept later fails.
        PlayRTCLogger.info("PlayRTC", "accept peerId[%s]", destId);
        if (!rejectIfNotStarted(PlayRTCStatus.Ring)) {
            this.addStatus(PlayRTCStatus.Ring);
            
            connector.acceptPeer(destId);
        }
    }
    
    /**
     * PlayRTC 종료
     * <ul>
     * <li> 연결 해제 및 종료
     * <li> PlayRTC 모든 동작 종료
     */
    @Override
    public void close() 
    {
        // Statistics and audio stop first. The observer is set to null before closeAll so that
        // connector callbacks fired during teardown find no observer and skip notifying.
        stopStatsReport();
        stopAudioManager();
        
        this.observer = null;
        
        // 채널 및 Peer 종료 처리.
        if (connector != null)
        {
            // After this, the getters that check the connector return null or false, and calls
            // that need it, such as accept, depend on rejectIfNotStarted to stop them.
            connector.closeAll();
            connector = null;
        }
        
        // 환경정보 reset
        this.environment.setConfig((PlayRTCConfigImpl)PlayRTCConfigImpl.create());
        
        // close() does not reset statusFlags; it only adds Closed, so bits such as ChannelStart or
        // ChannelConnect remain set.
        this.addStatus(PlayRTCStatus.Closed);
        
        // The file log is closed last, so the steps above can still write to it.
        PlayRTCLogger.closeFileLog();
    }

    @Override
    public void connectChannel(String channelId, JSONObject channelConf)
            throws RequiredConfigMissingException
    {
        // The Context is read from the current config, which close() replaces with a
        // PlayRTCConfigImpl.create() config. Without a Context this throws before startTime or any
        // flag changes.
        if (environment.getContext() == null) {
            PlayRTCLogger.error("PlayRTC", "the required parameter \"Context\" does not exist.");
            throw new RequiredConfigMissingException("the required parameter \"Context\" does not exist.");
        }
            
        
        // Start time in milliseconds. The PeerSuccess toast in onStatus measures from here.
        startTime = System.currentTimeMillis();
        // 
        // create HTTP Service Helper
        // 
        this.initServiceHelper();

        // A rejected call ends here. startTime and the service helper have already been updated,
        // but no flag or request was sent.
        if (!this.rejectIfStarted())
        {
            // ChannelStart is set before the request goes out, so a second call while the request
            // is in flight is rejected. Every failure path below clears the bit again so that a
            // retry can pass.
            this.addStatus(PlayRTCStatus.ChannelStart);
            // The device and network details are added to the caller's channelConf under "env",
            // which changes that object in place. A null channelConf throws NullPointerException
            // at the put, which the JSONException catch does not handle.
            JSONObject infos = new JSONObject();
            try {
                infos.put("device", PlayRTCEnvironment.getModel());
                infos.put("os", "android");
                infos.put("version", PlayRTCEnvironment.getSdkInt() + "");
                infos.put("carrier", ConnectivityReceiver.getCarrierName(this.environment.getContext()));
                infos.put("networkType",  environment.getNetworkType());
                // The country comes from the resources configuration's Locale, so a "ko_KR" locale
                // gives "KR".
                infos.put("country", this.environment.getContext().getResources().getConfiguration().locale.getCountry());
                channelConf.put("env", infos);
            } catch (JSONException ex) {

                // A JSON failure is only printed, and the request still goes out, possibly without
                // "env".
                ex.printStackTrace();
            }
            // disconnectMode goes back to "none" so that a mode from an earlier disconnect is not
            // reported when this channel closes.
            this.requestType = "connect";
            this.disconnectMode = "none";
            this.channelId = channelId;
            // The id is stored both in this object and in the config before the request, so the
            // failure reports below carry it.
            environment.getConfig().setChannelId(channelId);
            
            // channelConf is passed twice. onServiceHelperResponse casts its arg back to
            // JSONObject and reads the "peer" object from it.
            this.serviceHelper.connectChannel(channelId, channelConf, channelConf, new PlayRTCServiceHelperListener()
            {
                @Override
                public void onServiceHelperFail(int statusCode, final String reason, Object arg)
                {
                    // On a transport failure, ChannelStart is cleared whether or not an observer
                    // exists. The observer gets SendRequestFail, and a connect report follows with
                    // result code 300, call type "caller", an empty token and a connect time of 0.
                    final String message = new String(reason);
                    PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.ChannelStart.value;
                    PlayRTCLogger.error("PlayRTC", "connectChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart + "", PlayRTCCode.SendRequestFail + "", message);
                    ThreadUtils.runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() {
                            if (PlayRTCImpl.this.observer != null) {
                                PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                    PlayRTCStatus.ChannelStart,
                                    PlayRTCCode.SendRequestFail,
                                    message 
                                    );
                            }
                            
                            // The report is built on the UI thread after the observer has been
                            // called, and it reads the video and audio flags from the config as it
                            // is at that moment.
                            ConnectReport report = PlayRTCLogger.newConnectReport();
                            PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)environment.getConfig().video;
                            PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
                            
                            
                            report.setTokenId("");
                            report.setChannelId(PlayRTCImpl.this.channelId);
                            report.setNetworkType(environment.getNetworkType());
                            report.setResultCode(300+"");
                            report.setCallType("caller");
                            report.setVideoYn(videoConfig.isEnable() ? "Y" : "N");
                            report.setAudioYn(audioConfig.isEnable() ? "Y" : "N");
                            report.setConnectTime(0L);
                            report.setCandidate("");
                            PlayRTCLogger.sendHttpLog(report.toJson());
                        }
                    });
                }

                @Override
                public void onServiceHelperResponse(int errorCode, String message, Object arg, JSONObject json) 
                {
                    // getJSONObject("peer") throws JSONException when the request has no "peer"
                    // object. That exception is caught and printed, so peerUid keeps its previous
                    // value and the response is still processed.
                    JSONObject requestObj = (JSONObject)arg;
                    try {
                        JSONObject peerObj = requestObj.getJSONObject("peer");
                        if (peerObj.has("uid")) {
                            PlayRTCImpl.this.peerUid = peerObj.getString("uid");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // A response containing an "error" key counts as failure and clears
                        // ChannelStart. A missing "message" inside it throws JSONException, which
                        // the outer catch reports as ConnectionFail with the exception text.
                        if (json.has("error")) {
                            JSONObject error = json.getJSONObject("error");
                            final String reason = error.getString("message");
                            
                            PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.ChannelStart.value;
                            // The ConnectionFail error and its report are produced only if an
                            // observer exists when the response arrives.
                            if (PlayRTCImpl.this.observer != null) {
                                PlayRTCLogger.error("PlayRTC", "connectChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart + "", PlayRTCCode.ConnectionFail + "", reason);
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayRTCImpl.this.observer != null)
                                        {
                                            PlayRTCImpl.this.observer.onError(PlayRTCImpl.this,
                                                PlayRTCStatus.ChannelStart, 
                                                PlayRTCCode.ConnectionFail, 
                                                reason);
                                        }
                                        ConnectReport report = PlayRTCLogger.newConnectReport();
                                        PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)environment.getConfig().video;
                                        PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
                                        
                                        
                                        report.setTokenId("");
                                        report.setChannelId(PlayRTCImpl.this.channelId);
                                        report.setNetworkType(environment.getNetworkType());
                                        report.setResultCode(300+"");
                                        report.setCallType("caller");
                                        report.setVideoYn(videoConfig.isEnable() ? "Y" : "N");
                                        report.setAudioYn(audioConfig.isEnable() ? "Y" : "N");
                                        report.setConnectTime(0L);
                                        report.setCandidate("");
                                        PlayRTCLogger.sendHttpLog(report.toJson());
                                    }
                                });
                            }
                        } else {
                            // On success, the response is loaded into the config before the token
                            // is read, so the token comes from this server reply.
                            PlayRTCImpl.this.environment.getConfig().loadFromJson(json);
                            String token = PlayRTCImpl.this.environment.getConfig().getTokenId();
                            if (PlayRTCImpl.this.observer != null)
                            {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() 
                                    {
                                        if (PlayRTCImpl.this.observer != null)
                                        {
                                            // This path always reports the literal "connect", not
                                            // the requestType field.
                                            PlayRTCImpl.this.observer.onConnectChannel(PlayRTCImpl.this, PlayRTCImpl.this.channelId, "connect");
                                        }
                                    }
                                });
                            }
                            
                            // The id, token and uid are captured here so that the log line and
                            // connector.connect use the same values.
                            final String connectChannelId = PlayRTCImpl.this.channelId;
                            final String connectToken = token;
                            String connectUserId = PlayRTCImpl.this.peerUid;
                            
                            // turn timer.. 
                            startTurnUpdateTick(); 
                            // The environment info is stored in the environment before
                            // ChannelConnector is built from it. The SDK version literal matches
                            // getVersion.
                            SDKEnvInfo envInfo = new SDKEnvInfo();
                            envInfo.setPlatformType("android");
                            envInfo.setBrowserType("");
                            envInfo.setBrowserVersion("");
                            envInfo.setNetworkType(PlayRTCImpl.this.environment.getNetworkType());
                            envInfo.setSdkType("native");
                            envInfo.setSdkVersion("2.2.2");
                            PlayRTCImpl.this.environment.setEnvInfo(envInfo);
                            // Log level byte 3 dumps the effective configuration. Each cast
                            // assumes the config's parts are the Impl classes.
                            PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "=================== PlayRTC Settings ===================\n%s", 
                                    "PlatformType = " + envInfo.getPlatformType() + "\n" + 
                                    "BrowserType = " + envInfo.getBrowserType() + "\n" + 
                                    "BrowserVersion = " + envInfo.getBrowserVersion() + "\n" + 
                                    "NetworkType = " + envInfo.getNetworkType() + "\n" + 
                                    "SdkType = " + envInfo.getSdkType() + "\n" + 
                                    "SdkVersion = " + envInfo.getSdkVersion() + "\n" + 
                                    "VideoEnable = " + ((PlayRTCVideoConfigImpl)PlayRTCImpl.this.environment.getConfig().video).isEnable() + "\n" + 
                                    "AudioEnable = " + ((PlayRTCAudioConfigImpl)PlayRTCImpl.this.environment.getConfig().audio).isEnable() + "\n" + 
                                    "DataEnable = " + ((PlayRTCDataConfigImpl)PlayRTCImpl.this.environment.getConfig().data).isEnable() + "\n" + 
                                    "FrontCameraEnable = " + (((PlayRTCVideoConfigImpl)PlayRTCImpl.this.environment.getConfig().video).getCameraType() == PlayRTCVideoConfig.CameraType.Front) + "\n" + 
                                    "BackCameraEnable = " + (((PlayRTCVideoConfigImpl)PlayRTCImpl.this.environment.getConfig().video).getCameraType() == PlayRTCVideoConfig.CameraType.Back) + "\n" + 
                                    "Channel[url] = " + PlayRTCImpl.this.environment.getConfig().getChannelUrl() + "\n" + 
                                    "Channel[ring] = " + PlayRTCImpl.this.environment.getConfig().isRingEnable() + "\n" + 
                                    "NagRestUrl = " + ((PlayRTCICEServerConfigImpl)PlayRTCImpl.this.environment.getConfig().iceServers).getNagRestUrl() + "\n" + 
                                    "ICEServers = " + ((PlayRTCICEServerConfigImpl)PlayRTCImpl.this.environment.getConfig().iceServers).describe() + "\n" + 
                                    "LOG.Console[LOGLEVEL] = " + PlayRTCLogConfigImpl.levelName(((PlayRTCLogConfigImpl.ConsoleLogConfigImpl)((PlayRTCLogConfigImpl)PlayRTCImpl.this.environment.getConfig().log).console).getLevel()) + "\n" + 
                                    "LOG.File[LOGLEVEL] = " + PlayRTCLogConfigImpl.levelName(((PlayRTCLogConfigImpl.FileLogConfigImpl)((PlayRTCLogConfigImpl)PlayRTCImpl.this.environment.getConfig().log).file).getLevel()) + "\n" + 
                                    "LOG.File[LOGPATH] = " + ((PlayRTCLogConfigImpl.FileLogConfigImpl)((PlayRTCLogConfigImpl)PlayRTCImpl.this.environment.getConfig().log).file).getLogPath()
                                    );
                            
                            // Each successful response builds a new observer and connector from
                            // environment and the shared serviceHelper, replacing the references
                            // held in these fields.
                            PlayRTCImpl.this.connectorObserver = new ConnectorObserverImpl(PlayRTCImpl.this);
                            PlayRTCImpl.this.connector = new ChannelConnector(
                                PlayRTCImpl.this.environment, 
                                PlayRTCImpl.this.serviceHelper, 
                                PlayRTCImpl.this.connectorObserver
                                );
                            
                            // TextUtils.isEmpty is true for both null and "", so either case sends
                            // "none" as the user id.
                            if (TextUtils.isEmpty(connectUserId)) {
                                connectUserId = "none";
                            } 
                            PlayRTCLogger.info("PlayRTC", "connect channel channelId[%s] token[%s] userId[%s]", connectChannelId, connectToken, connectUserId);
                            // The ChannelConnect bit stops connector.connect from running twice on
                            // one instance. Nothing clears this bit, so it stays set
                            // for the life of the instance.
                            if ((PlayRTCImpl.this.statusFlags & PlayRTCStatus.ChannelConnect.value) == PlayRTCStatus.ChannelConnect.value) {
                                // This path reports ChannelConnect with ConnectAlready and does
                                // not call connect.
                                PlayRTCLogger.warn("PlayRTC", "playrtc channel has started already....");
                                
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayRTCImpl.this.observer != null) {
                                            PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                                PlayRTCStatus.ChannelConnect,
                                                PlayRTCCode.ConnectAlready,
                                                "playrtc channel does not started...." 
                                                );
                                        }
                                    }
                                });
                            } else {
                                // The bit is set before connect runs, so a second successful
                                // response on this instance takes the branch above.
                                PlayRTCImpl.this.statusFlags |= PlayRTCStatus.ChannelConnect.value;
                                PlayRTCImpl.this.connector.connect(connectChannelId, connectToken, connectUserId);
                            }

                        }
                    } catch (JSONException ex) {

                        // A JSON failure anywhere in the response handling clears ChannelStart
                        // first. Then, if an observer exists, it reports ConnectionFail with the
                        // exception's localized message and sends the 300 report.
                        ex.printStackTrace();
                        PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.ChannelStart.value;
                        final String error = ex.getLocalizedMessage();
                        if (PlayRTCImpl.this.observer != null) {
                            PlayRTCLogger.error("PlayRTC", "connectChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart + "", PlayRTCCode.ConnectionFail + "", error);
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (PlayRTCImpl.this.observer != null) {
                                        PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                            PlayRTCStatus.ChannelStart,
                                            PlayRTCCode.ConnectionFail,
                                            error
                                            );
                                    }
                                    ConnectReport report = PlayRTCLogger.newConnectReport();
                                    PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)environment.getConfig().video;
                                    PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
                                    
                                    
                                    report.setTokenId("");
                                    report.setChannelId(PlayRTCImpl.this.channelId);
                                    report.setNetworkType(environment.getNetworkType());
                                    report.setResultCode(300+"");
                                    report.setCallType("caller");
                                    report.setVideoYn(videoConfig.isEnable() ? "Y" : "N");
                                    report.setAudioYn(audioConfig.isEnable() ? "Y" : "N");
                                    report.setConnectTime(0L);
                                    report.setCandidate("");
                                    PlayRTCLogger.sendHttpLog(report.toJson());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void createChannel(JSONObject channelConf) throws RequiredConfigMissingException{
        if (environment.getContext() == null) {
            PlayRTCLogger.error("PlayRTC", "the required parameter \"Context\" does not exist.");
            throw new RequiredConfigMissingException("the required parameter \"Context\" does not exist.");
        }
        // This follows the same sequence as connectChannel, with these differences: no channel id
        // is supplied, the id comes from the response config, requestType is "create", and the
        // reports use call type "callee".
        startTime = System.currentTimeMillis();
        // create HTTP Service Helper
        this.initServiceHelper();
        
        if (!this.rejectIfStarted())
        {
            // As in connectChannel, ChannelStart blocks a second request until a failure path
            // clears it or a channel close sets ChannelDisconnected.
            this.addStatus(PlayRTCStatus.ChannelStart);
            JSONObject infos = new JSONObject();
            try {

                infos.put("device", PlayRTCEnvironment.getModel());
                infos.put("os", "android");
                infos.put("version", PlayRTCEnvironment.getSdkInt() + "");
                infos.put("carrier", ConnectivityReceiver.getCarrierName(this.environment.getContext()));
                infos.put("networkType",  environment.getNetworkType());
                infos.put("country", this.environment.getContext().getResources().getConfiguration().locale.getCountry());
                
                channelConf.put("env", infos);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // requestType "create" is later passed to onConnectChannel. That value is read when
            // the UI runnable runs, not when it is posted.
            this.requestType = "create";
            this.disconnectMode = "none";
            
            // Unlike connectChannel, no channel id is sent and this.channelId is left unchanged
            // until the response arrives.
            this.serviceHelper.createChannel(channelConf, channelConf, new PlayRTCServiceHelperListener()
            {
                @Override
                public void onServiceHelperFail(int statusCode, final String response, Object arg)
                {
                    // In this failure path, ChannelStart is cleared only inside the observer
                    // check, so with no observer the bit stays set.
                    if (PlayRTCImpl.this.observer != null)
                    {
                        PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.ChannelStart.value;
                        final String error = new String(response);
                        PlayRTCLogger.error("PlayRTC", "createChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart + "", PlayRTCCode.SendRequestFail + "", error);
                        ThreadUtils.runOnUiThread(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                if (PlayRTCImpl.this.observer != null) {
                                    PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                        PlayRTCStatus.ChannelStart, 
                                        PlayRTCCode.SendRequestFail, 
                                        error
                                        );
                                }
                                
                                ConnectReport report = PlayRTCLogger.newConnectReport();
                                PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)environment.getConfig().video;
                                PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
                                
                                
                                report.setTokenId("");
                                // The report uses channelId as it currently stands, which is the
                                // empty string on a fresh instance because create has not received
                                // an id yet.
                                report.setChannelId(PlayRTCImpl.this.channelId);
                                report.setNetworkType(environment.getNetworkType());
                                report.setResultCode(300+"");
                                report.setCallType("callee");
                                report.setVideoYn(videoConfig.isEnable() ? "Y" : "N");
                                report.setAudioYn(audioConfig.isEnable() ? "Y" : "N");
                                report.setConnectTime(0L);
                                report.setCandidate("");
                                PlayRTCLogger.sendHttpLog(report.toJson());
                            }
                        });
                    }
                }

                @Override
                public void onServiceHelperResponse(int errorCode, String message, Object arg, JSONObject json)
                {

                    JSONObject requestObj = (JSONObject)arg;
                    // Here "peer" is checked with has() first, so a request without it simply
                    // leaves peerUid unchanged and throws nothing.
                    if (requestObj.has("peer")) {
                        try {

                            JSONObject peer = requestObj.getJSONObject("peer");
                            if (peer.has("uid")) {
                                PlayRTCImpl.this.peerUid = peer.getString("uid");
                                
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        
                    }
                    try {

                        if (json.has("error")) {
                            // ChannelStart is cleared before the observer check, so this error
                            // path allows a retry even when no one is listening.
                            PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.ChannelStart.value;
                            JSONObject error = json.getJSONObject("error");
                            final String reason = error.getString("message");
                            if (PlayRTCImpl.this.observer != null)
                            {
                                PlayRTCLogger.error("PlayRTC", "createChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, reason);
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayRTCImpl.this.observer != null)
                                        {
                                            PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                                PlayRTCStatus.ChannelStart, 
                                                PlayRTCCode.ConnectionFail, 
                                                reason
                                                );
                                        }
                                        ConnectReport report = PlayRTCLogger.newConnectReport();
                                        PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)environment.getConfig().video;
                                        PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
                                        
                                        
                                        report.setTokenId("");
                                        report.setChannelId(PlayRTCImpl.this.channelId);
                                        report.setNetworkType(environment.getNetworkType());
                                        report.setResultCode(300+"");
                                        report.setCallType("callee");
                                        report.setVideoYn(videoConfig.isEnable() ? "Y" : "N");
                                        report.setAudioYn(audioConfig.isEnable() ? "Y" : "N");
                                        report.setConnectTime(0L);
                                        report.setCandidate("");
                                        PlayRTCLogger.sendHttpLog(report.toJson());
                                    }
                                });
                            }
                        } else {
                            // The config is loaded first, and the new channel id is then taken
                            // from it. onConnectChannel, the reports and connect all use that id.
                            PlayRTCImpl.this.environment.getConfig().loadFromJson(json);
                            PlayRTCImpl.this.channelId = PlayRTCImpl.this.environment.getConfig().getChannelId();
                            String token = PlayRTCImpl.this.environment.getConfig().getTokenId();
                            if (PlayRTCImpl.this.observer != null)
                            {
                                PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "createChannel success channelId[%s]", PlayRTCImpl.this.channelId);
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() 
                                    {
                                        if (PlayRTCImpl.this.observer != null)
                                        {
                                            // requestType is read inside the runnable. If
                                            // deleteChannel or disconnectChannel sets it to "none"
                                            // before the runnable runs, "none" is what gets
                                            // delivered.
                                            PlayRTCImpl.this.observer.onConnectChannel(PlayRTCImpl.this, PlayRTCImpl.this.channelId, PlayRTCImpl.this.requestType);
                                        }
                                    }
                                });
                            }
                            
                            final String connectChannelId = PlayRTCImpl.this.channelId;
                            final String connectToken = token;
                            String connectUserId = PlayRTCImpl.this.peerUid;
                            
                            // The TURN refresh starts before the connector is built, exactly as in
                            // connectChannel.
                            startTurnUpdateTick();
                            SDKEnvInfo envInfo = new SDKEnvInfo();
                            envInfo.setPlatformType("android");
                            envInfo.setBrowserType("");
                            envInfo.setBrowserVersion("");
                            envInfo.setNetworkType(PlayRTCImpl.this.environment.getNetworkType());
                            envInfo.setSdkType("native");
                            envInfo.setSdkVersion("2.2.2");
                            PlayRTCImpl.this.environment.setEnvInfo(envInfo);
                            PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "=================== PlayRTC Settings ===================\n%s", 
                                    "PlatformType = " + envInfo.getPlatformType() + "\n" + 
                                    "BrowserType = " + envInfo.getBrowserType() + "\n" + 
                                    "BrowserVersion = " + envInfo.getBrowserVersion() + "\n" + 
                                    "NetworkType = " + envInfo.getNetworkType() + "\n" + 
                                    "SdkType = " + envInfo.getSdkType() + "\n" + 
                                    "SdkVersion = " + envInfo.getSdkVersion() + "\n" + 
                                    "VideoEnable = " + ((PlayRTCVideoConfigImpl)PlayRTCImpl.this.environment.getConfig().video).isEnable() + "\n" + 
                                    "AudioEnable = " + ((PlayRTCAudioConfigImpl)PlayRTCImpl.this.environment.getConfig().audio).isEnable() + "\n" + 
                                    "DataEnable = " + ((PlayRTCDataConfigImpl)PlayRTCImpl.this.environment.getConfig().data).isEnable() + "\n" + 
                                    "FrontCameraEnable = " + (((PlayRTCVideoConfigImpl)PlayRTCImpl.this.environment.getConfig().video).getCameraType() == PlayRTCVideoConfig.CameraType.Front) + "\n" + 
                                    "BackCameraEnable = " + (((PlayRTCVideoConfigImpl)PlayRTCImpl.this.environment.getConfig().video).getCameraType() == PlayRTCVideoConfig.CameraType.Back) + "\n" + 
                                    "Channel[url] = " + PlayRTCImpl.this.environment.getConfig().getChannelUrl() + "\n" + 
                                    "Channel[ring] = " + PlayRTCImpl.this.environment.getConfig().isRingEnable() + "\n" + 
                                    "NagRestUrl = " + ((PlayRTCICEServerConfigImpl)PlayRTCImpl.this.environment.getConfig().iceServers).getNagRestUrl() + "\n" + 
                                    "ICEServers = " + ((PlayRTCICEServerConfigImpl)PlayRTCImpl.this.environment.getConfig().iceServers).describe() + "\n" + 
                                    "LOG.Console[LOGLEVEL] = " + PlayRTCLogConfigImpl.levelName(((PlayRTCLogConfigImpl.ConsoleLogConfigImpl)((PlayRTCLogConfigImpl)PlayRTCImpl.this.environment.getConfig().log).console).getLevel()) + "\n" + 
                                    "LOG.File[LOGLEVEL] = " + PlayRTCLogConfigImpl.levelName(((PlayRTCLogConfigImpl.FileLogConfigImpl)((PlayRTCLogConfigImpl)PlayRTCImpl.this.environment.getConfig().log).file).getLevel()) + "\n" + 
                                    "LOG.File[LOGPATH] = " + ((PlayRTCLogConfigImpl.FileLogConfigImpl)((PlayRTCLogConfigImpl)PlayRTCImpl.this.environment.getConfig().log).file).getLogPath()
                                    );
                            
                            // A new observer and connector replace the previous references, as in
                            // the connect path.
                            PlayRTCImpl.this.connectorObserver = new ConnectorObserverImpl(PlayRTCImpl.this);
                            PlayRTCImpl.this.connector = new ChannelConnector(
                                PlayRTCImpl.this.environment, 
                                PlayRTCImpl.this.serviceHelper, 
                                PlayRTCImpl.this.connectorObserver
                                );
                            
                            // A null or empty uid becomes "none" before connect.
                            if (TextUtils.isEmpty(connectUserId)) {
                                connectUserId = "none";
                            } 
                            PlayRTCLogger.info("PlayRTC", "connect channel channelId[%s] token[%s] userId[%s]", connectChannelId, connectToken, connectUserId);
                            // The shared ChannelConnect bit means that a createChannel success
                            // after an earlier connect on this instance is reported as
                            // ConnectAlready instead of connecting.
                            if ((PlayRTCImpl.this.statusFlags & PlayRTCStatus.ChannelConnect.value) == PlayRTCStatus.ChannelConnect.value) {
                                PlayRTCLogger.warn("PlayRTC", "playrtc channel has started already....");
                                
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayRTCImpl.this.observer != null) {
                                            PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                                PlayRTCStatus.ChannelConnect,
                                                PlayRTCCode.ConnectAlready,
                                                "playrtc channel does not started...." 
                                                );
                                        }
                                    }
                                });
                            } else {
                                // The bit is set before connect, as in the connect path.
                                PlayRTCImpl.this.statusFlags |= PlayRTCStatus.ChannelConnect.value;
                                PlayRTCImpl.this.connector.connect(connectChannelId, connectToken, connectUserId);
                            }
                        }
                    } catch (JSONException ex) {
                        // JSON failures clear ChannelStart and, if an observer exists, report
                        // ConnectionFail with a callee report.
                        ex.printStackTrace();
                        PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.ChannelStart.value;
                        final String error = ex.getLocalizedMessage();
                        if (PlayRTCImpl.this.observer != null)
                        {
                            PlayRTCLogger.error("PlayRTC", "createChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart + "", PlayRTCCode.ConnectionFail + "", error);
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (PlayRTCImpl.this.observer != null)
                                    {
                                        PlayRTCImpl.this.observer.onError(PlayRTCImpl.this, 
                                            PlayRTCStatus.ChannelStart, 
                                            PlayRTCCode.ConnectionFail, 
                                            error
                                            );
                                    }
                                    
                                    ConnectReport report = PlayRTCLogger.newConnectReport();
                                    PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)environment.getConfig().video;
                                    PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
                                    
                                    
                                    report.setTokenId("");
                                    report.setChannelId(PlayRTCImpl.this.channelId);
                                    report.setNetworkType(environment.getNetworkType());
                                    report.setResultCode(300+"");
                                    report.setCallType("callee");
                                    report.setVideoYn(videoConfig.isEnable() ? "Y" : "N");
                                    report.setAudioYn(audioConfig.isEnable() ? "Y" : "N");
                                    report.setConnectTime(0L);
                                    report.setCandidate("");
                                    PlayRTCLogger.sendHttpLog(report.toJson());
                                }
                            });
                        }
                    }
                }
            });
        }
    }
    
    @Override 
    public void deleteChannel()
    {
        // Without a connector, the call only posts NotConnect to the observer and changes no
        // state.
        if (this.connector == null)
        {
            this.notifyError(PlayRTCStatus.ChannelDisconnected, PlayRTCCode.NotConnect, "playrtc channel does not connected....");
        }
        else
        {
            // disconnectMode is read by the delayed callback in onChannelClosed. requestType is
            // reset so a later onConnectChannel cannot report a stale value.
            this.disconnectMode = "delete";
            this.requestType = "none";
            PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "closeChannel channelId[%s]", this.channelId);
            if (this.connector != null)
            {
                // Audio stops before the connector is asked to delete. The onDisconnectChannel
                // callback later arrives through onChannelClosed, carrying the "delete" mode set
                // above.
                this.stopAudioManager();
                this.connector.deleteChannel();
            }
        }
    }

    @Override
    public void disconnectChannel(String destId)
    {
        // Without a connector, this posts NotConnect and changes neither mode field.
        if (this.connector == null)
        {
            this.notifyError(PlayRTCStatus.ChannelDisconnected, PlayRTCCode.NotConnect, "playrtc channel does not connected....");
        }
        else
        {
            // A null or empty target means the local peer, taken from connector.getPeerId().
            if (TextUtils.isEmpty(destId))
            {
                destId = this.getPeerId();
            }
            // This mode is the value onChannelClosed reports if the channel closes as a result.
            this.disconnectMode = "disconnect";
            this.requestType = "none";
            PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "disconnectChannel channelId[%s] peerId[%s]", this.channelId, destId);
            if (this.connector != null)
            {
                // Audio stops only when the target is the local peer. For example, disconnecting
                // another peer's id keeps the audio manager running.
                final String localUserId = this.getPeerId();
                if (localUserId.equals(destId))
                {
                    this.stopAudioManager();
                }
                
                this.connector.disconnectChannel(destId);
            }
        }
    }

    /**
     * Lookups need no channel. They create the service helper on first use and return its boolean,
     * and the result reaches the listener.
     */
    @Override
    public boolean getChannel(String channelId, PlayRTCServiceHelperListener listener)
    {
        this.initServiceHelper();
        PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "getChannel channelId[%s]", channelId);
        return this.serviceHelper.requestChannelInfo(channelId, listener);
    }

    @Override
    public String getChannelId()
    {
        // Holds the id passed to connectChannel or taken from the createChannel response. It is ""
        // before either has run.
        return this.channelId;
    }

    @Override
    public boolean getChannelList(PlayRTCServiceHelperListener listener)
    {
        this.initServiceHelper();
        PlayRTCLogger.debug("PlayRTC", "getChannelList");
        return this.serviceHelper.requestChannelList(listener);
    }

    @Override
    public PlayRTCData getData(String destId)
    {
        // Returns null when there is no connector yet or after close().
        return (this.connector == null) ? null : this.connector.getDataStream(destId);
    }

    @Override
    public PlayRTCMedia getLocalMedia()
    {
        // The local media is looked up under the connector's own peer id.
        return (this.connector == null) ? null : this.connector.getMediaStream(this.connector.getPeerId());
    }

    /**
     * Needs a connector; before a channel request succeeds or after close(), the field is null and
     * this throws NullPointerException.
     */
    public String getMonitorFileName()
    {
        return this.connector.getMonitorFilePath();
    }

    @Override
    public boolean getPeer(String channelId, String peerId, PlayRTCServiceHelperListener listener)
    {
        this.initServiceHelper();
        PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "getPeer channelId[%s] peerId[%s]", channelId, peerId);
        return this.serviceHelper.requestPeerInfo(channelId, peerId, listener);
    }

    @Override
    public String getPeerId()
    {
        // Returns null until a channel request has built the connector.
        return (this.connector != null) ? this.connector.getPeerId() : null;
    }

    @Override
    public boolean getPeerList(String streamId, PlayRTCServiceHelperListener listener)
    {
        this.initServiceHelper();
        PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "getPeerList channelId[%s]", streamId);
        return this.serviceHelper.requestPeerList(streamId, listener);
    }

    @Override
    public String getPeerUid()
    {
        // Comes from the connector, not from the peerUid field that the request handlers fill.
        return (this.connector != null) ? this.connector.getPeerUid() : null;
    }

    @Override
    public PlayRTCMedia getRemoteMedia(String destId)
    {
        return (this.connector == null) ? null : this.connector.getMediaStream(destId);
    }

    @Override
    public PlayRTCSettings getSettings()
    {
        // Returns null for instances built from a PlayRTCConfig.
        return this.settings;
    }

    @Override
    public String getVersion()
    {
        // Matches the SDK version literal set in SDKEnvInfo during connect and create.
        return "2.2.2";
    }

    @Override
    public boolean isBackCameraFlashOn()
    {
        // Returns false without a connector.
        return (this.connector == null) ? false : this.connector.isBackCameraFlashOn();
    }

    @Override
    public void notificationAudioType(PlayRTCAudioType audioType) 
    {
        if (this.connector != null) 
        {
            // Without a connector the call is dropped. This includes audio device changes that the
            // audio manager callback reports before any channel exists.
            this.connector.setAudioType(audioType);
        }
    }

    @Override
    public void pause()
    {
        if (this.connector != null)
        {
            // Pause and resume are only forwarded when a connector exists; otherwise they do
            // nothing.
            this.connector.onPause();
        }
    }

    @Override
    public void reject(String destId)
    {
        PlayRTCLogger.info("PlayRTC", "reject peerId[%s]", destId);
        // Uses the same gate as accept: channeling must be active, and the Ring bit is added
        // before the connector call.
        if (!rejectIfNotStarted(PlayRTCStatus.Ring)) {
            this.addStatus(PlayRTCStatus.Ring);
            
            connector.rejectPeer(destId);
        }
    }
    
    @Override
    public void resume()
    {
        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "resume...");
        if (this.connector != null)
        {
            this.connector.onResume();
        }
    }
    
    @Override
    public boolean searchChannelById(String channelId, PlayRTCServiceHelperListener listener) 
    {
        // These are pure lookups that need only the service helper and return its boolean result.
        this.initServiceHelper();
        PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "getChannel channelId[%s]", channelId);
        return this.serviceHelper.searchChannelById(channelId, listener);
    }
    
    @Override
    public boolean searchChannelByName(String channelName, PlayRTCServiceHelperListener listener) 
    {
        this.initServiceHelper();
        PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "searchChannelByName channelName[%s]", channelName);
        return this.serviceHelper.searchChannelByName(channelName, listener);
    }

    @Override
    public boolean setBackCameraFlash(boolean turnOn)
    {
        return (this.connector == null) ? false : this.connector.setBackCameraFlash(turnOn);
    }

    @Override
    public void startAudioManager()
    {
        // Only one audio manager is kept. Its callback maps the selected device to an audio type:
        // WIRED_HEADSET to AudioReceiver, SPEAKER_PHONE to AudioSpeaker, EARPIECE to
        // AudioEarphone, and BLUETOOTH to AudioBluetooth. Any other device sends nothing.
        if (audioManager == null)
        {
            audioManager = PlayRTCAudioManager.create(this.environment.getContext(), new Runnable() {
                @Override
                public void run()
                {
                    PlayRTCAudioManager.AudioDevice audioDivece = audioManager.getSelectedAudioDevice();
                    
                    if (audioDivece == PlayRTCAudioManager.AudioDevice.WIRED_HEADSET)
                    {
                        PlayRTCImpl.this.notificationAudioType(PlayRTCAudioType.AudioReceiver);
                        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "AudioDevice audioDivece = AudioReceiver");
                    }
                    else if (audioDivece == PlayRTCAudioManager.AudioDevice.SPEAKER_PHONE)
                    {
                        PlayRTCImpl.this.notificationAudioType(PlayRTCAudioType.AudioSpeaker);
                        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "AudioDevice audioDivece = AudioSpeaker");
                    }
                    else if (audioDivece == PlayRTCAudioManager.AudioDevice.EARPIECE)
                    {
                        PlayRTCImpl.this.notificationAudioType(PlayRTCAudioType.AudioEarphone);
                        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "AudioDevice audioDivece = AudioEarphone");
                    }
                    else if (audioDivece == PlayRTCAudioManager.AudioDevice.BLUETOOTH)
                    {
                        PlayRTCImpl.this.notificationAudioType(PlayRTCAudioType.AudioBluetooth);
                        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "AudioDevice audioDivece = AudioBluetooth");
                    }
                }
            });
            
            // The field is assigned before init() runs, so a callback fired during init already
            // sees a non-null audioManager.
            audioManager.init();
        }
    }

    /**
     * Needs a connector; this throws NullPointerException before a channel exists or after
     * close().
     */
    public boolean startStatMonitor(String name, long interval)
    {
        return this.connector.startStatMonitor(name, interval);
    }

    @Override
    public void startStatsReport(long interval, PlayRTCStatsReportObserver observer)
    {
        // peer 연결에 성공한 경우에만 통계를 시작하며, 주기는 최소 2000ms
        if (this.connector != null && (this.statusFlags & PlayRTCStatus.PeerSuccess.value) == PlayRTCStatus.PeerSuccess.value)
        {
            // Statistics start only with a connector and the PeerSuccess bit, which onStatus code
            // 33 sets; otherwise the call does nothing. The interval has a floor of 2000 ms, so
            // 500 becomes 2000 while 5000 stays 5000.
            long intervalTime = interval < 2000L ? 2000L : interval;
            this.connector.startStats(intervalTime, observer);
        }
    }
    
    /**
     * Refreshes the TURN server every 40000 ms, but only when no custom ICE servers are
     * configured. The REST url, user name and auth token are captured once when the timer starts.
     * It is stopped by onStatus code 24, by every onError, and by onChannelClosed.
     */
    private void startTurnUpdateTick()
    {
        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "PlayRTCConnector startTurnUpdateTick...");
        
        final PlayRTCICEServerConfigImpl iceConfig = (PlayRTCICEServerConfigImpl)environment.getConfig().iceServers;
        if(!iceConfig.hasCustomServers()) {
            final String turnNagRestUrl = iceConfig.getNagRestUrl();
            final String turnUserName    = iceConfig.getUserName();
            final String turnAuthToken   = iceConfig.getAuthToken();
            // A timer that is already running is kept, so a second successful channel response
            // does not add another one.
            if (this.turnTimer == null) {
                this.turnTimer = new StopwatchTask();
                this.turnTimer.startRepeating(40000L, new StopwatchTask.TimerCallback() {
                    
                    @Override
                    public void onElapsed() 
                    {
                        if (PlayRTCImpl.this.serviceHelper != null) {
                            
                            PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "PlayRTCConnector send updateNagTurn");
                            
                            // ui thread용 핸들러 확보
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    // The request is posted to the main looper's handler, so
                                    // updateNagTurn runs on the UI thread and not on the timer's
                                    // thread. The call uses the fixed "v1" argument.
                                    PlayRTCImpl.this.serviceHelper.updateNagTurn(
                                        turnNagRestUrl, 
                                        "v1", 
                                        turnUserName, 
                                        turnAuthToken, 
                                        new PlayRTCServiceHelperListener() {
                                            @Override
                                            public void onServiceHelperFail(int statusCode, final String response, Object arg)
                                            {
                                                // A failure is only logged, and the TURN entries
                                                // stay as they were.
                                                PlayRTCLogger.error("PlayRTC", "PlayRTCConnector onupdateNagTurn Fail[%d][%s]", statusCode, response);
                                            }

                                            @Override
                                            public void onServiceHelperResponse(int statusCode, String message, Object arg, JSONObject json) {
                                                try {
                                                    // A response without "data" changes nothing. A
                                                    // missing "turnserver" object throws JSONException,
                                                    // which the empty catch swallows.
                                                    if (json.has("data")) {
                                                        PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "PlayRTCConnector onupdateNagTurn[%s]", json.toString());
                                                        JSONObject turnDataObject = json.getJSONObject("data");
                                                        JSONObject turnObject = turnDataObject.getJSONObject("turnserver");
                                                        if (turnObject.has("turnIp") && turnObject.has("turnPort")) {
                                                            
                                                            String turnIp = turnObject.getString("turnIp");
                                                            String turnPort = turnObject.getString("turnPort");
                                                            String turnId = "";
                                                            String turnPw = "";
                                                            // Id and password are optional and default to empty
                                                            // strings.
                                                            if (turnObject.has("turnId")) {
                                                                turnId = turnObject.getString("turnId");
                                                            }
                                                            if (turnObject.has("turnPw")) {
                                                                turnPw = turnObject.getString("turnPw");
                                                            }
                                                            if (turnIp != null) {
                                                                // For example, turnIp X and turnPort "3478" give
                                                                // "turn:X:3478".
                                                                String turnUrl = String.format("turn:%s:%s", turnIp, turnPort);
                                                                PlayRTCLogger.debugTo((byte) 3, "PlayRTC", "PlayRTCConnector onupdateNagTurn reset[%s]", turnUrl);
                                                                // The existing TURN entries are cleared before the
                                                                // new one is added, so one refreshed entry remains.
                                                                // The updated config is then pushed to the
                                                                // connector.
                                                                iceConfig.clearTurnServers();
                                                                iceConfig.addTurnServer(turnUrl, turnId, turnPw);
                                                                connector.setConfig(environment.getConfig());
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                }
                                                
                                            }
                                        }
                                    );
                                }
                            });
                        }
                    }
                });
            }
        }
    }
    
    private void stopTurnUpdateTick()
    {
        PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "PlayRTCConnector stopTurnUpdateTick...");
        // The timer is set to null after stopping, so later calls do nothing and
        // startTurnUpdateTick can create a fresh timer.
        if (turnTimer != null) {
            turnTimer.stopAndMeasure();
            turnTimer = null;
        }
    }
    
    @Override
    public void stopAudioManager()
    {
        // The field is set to null after close() so that startAudioManager can create a new
        // manager later.
        if (audioManager != null)
        {
            audioManager.close();
            audioManager = null;
        }
    }

    public boolean stopStatMonitor()
    {
        // Needs a connector; otherwise this throws NullPointerException.
        return this.connector.stopStatMonitor();
    }

    @Override
    public void stopStatsReport()
    {
        // This does nothing without a connector, which is what close() relies on when it runs
        // before any channel exists.
        if (this.connector != null)
        {
            this.connector.stopStats();
        }
    }

    @Override
    public boolean switchVideoCamera()
    {
        // Returns false without a connector.
        return (this.connector == null) ? false : this.connector.switchVideoCamera();
    }

    @Override
    public void userCommand(String peerId, String data)
    {
        PlayRTCLogger.info("PlayRTC", "userCommand peerId[%s] data[%s]", peerId, data);
        // Commands are only sent while channeling. The UserCommand bit is set before sending,
        // whether or not the send succeeds.
        if (!rejectIfNotStarted(PlayRTCStatus.UserCommand)) {
            this.addStatus(PlayRTCStatus.UserCommand);
            
            connector.sendCommand(peerId, data);
        }
    }

    /**
     * Receives the ChannelConnector's events. It records each one in the owner's statusFlags, maps
     * numeric codes to PlayRTCStatus and PlayRTCCode, and forwards the result to the
     * PlayRTCObserver. Owner and PlayRTCImpl.this refer to the same object, since the instance is
     * always built with PlayRTCImpl.this.
     */
    private final class ConnectorObserverImpl implements ConnectorObserver
    {
        /**
         * Owner is always the enclosing PlayRTCImpl. It is passed as the source
         * object in every observer callback.
         */
        private PlayRTCImpl owner = null;
        public ConnectorObserverImpl(PlayRTCImpl owner)
        {
            this.owner = owner;
        }
        
        @Override
        public void onLocalMediaReady() 
        {
            // Only logs; the local stream reaches the app through onMedia.
            PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "IPlayRTCConnectorObserver onReadyLocalStream...");
        }
        
        @Override
        public void onRingReady(String peerId)
        {
            // The Ring bit is recorded even when no observer is set, so rejectIfNotStarted and
            // onStatus see it either way.
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.Ring.value;
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onRing peerId[%s]", peerId);
            
            if (PlayRTCImpl.this.observer != null)
            {
                // Unlike onMedia, onData and onStatus, this callback calls the observer
                // directly on the connector's calling thread instead of posting to the UI thread.
                final String localPeerUid = owner.connector.getLocalPeerUid();
                
                if (PlayRTCImpl.this.observer != null)
                {
                    PlayRTCImpl.this.observer.onRing(owner, peerId, localPeerUid);
                }
            }
        }
        
        @Override
        public void onMedia(final String peerId, final PlayRTCMedia media)
        {
            // A local source sets LocalMedia and any other source sets PeerMedia. The bit is
            // recorded before the observer check.
            final PlayRTCStatus status = (media.getSourceType() == PlayRTCMedia.MediaSource.Local) ? PlayRTCStatus.LocalMedia : PlayRTCStatus.PeerMedia;
            PlayRTCImpl.this.statusFlags |= status.value;
            
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onStream userId[%s] media[%s]", peerId, media.getSourceType());
            if (PlayRTCImpl.this.observer != null)
            {
                if (status == PlayRTCStatus.LocalMedia)
                {
                    ThreadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (PlayRTCImpl.this.observer != null) 
                            {
                                PlayRTCImpl.this.observer.onAddLocalStream(owner, media);
                            }
                        }
                    });
                }
                else
                {
                    // The local uid is read before posting, so the UI callback gets the value from
                    // the moment the stream was reported.
                    final String localPeerUid = PlayRTCImpl.this.connector.getLocalPeerUid();
                      
                    ThreadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (PlayRTCImpl.this.observer != null) 
                            {
                                PlayRTCImpl.this.observer.onAddRemoteStream(owner, peerId, localPeerUid, media);
                            }
                        }
                    });

                }
            }
        }
        
        @Override
        public void onData(final String peerId, final PlayRTCData data)
        {
            // The PeerDataChannel bit is set for every data stream, and the local uid is captured
            // before the UI post.
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.PeerDataChannel.value;
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onData peerUid[%s] PlayRTCData....", peerId);
            
            if (PlayRTCImpl.this.observer != null)
            {
                final String localPeerUid = owner.connector.getLocalPeerUid();
                ThreadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (PlayRTCImpl.this.observer != null) 
                        {
                            PlayRTCImpl.this.observer.onAddDataStream(owner, peerId, localPeerUid, data);
                        }
                    }
                });
            }
        }

        @Override
        public void onCommand(String peerId, String userData)
        {
            // Like onRingReady, this calls the observer directly on the connector's thread instead
            // of posting to the UI thread.
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.UserCommand.value;
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onUserData peerId[%s] data[%s]", peerId, userData);
            
            if (PlayRTCImpl.this.observer != null)
            {
                final String localPeerUid = owner.connector.getLocalPeerUid();
                
                if (PlayRTCImpl.this.observer != null)
                {
                    PlayRTCImpl.this.observer.onUserCommand(owner, peerId, localPeerUid, userData);
                }
            }
        }
        
        @Override
        public void onStatus(final String peerId, final int code)
        {
            // 상태 코드 28은 전달하지 않는다.
            switch (code) 
            {
                // Code 28 returns before any flag, log or notification; every other code
                // continues.
                default:
                    break;
                    
                case 28:
                    return;
            }
            
            // Code 24 stops the TURN refresh before mapping. The same code then maps to
            // PeerCreation below.
            if (code == 24) 
            {
                PlayRTCImpl.this.stopTurnUpdateTick();
            }
            
            // Code 33 also maps to PeerSuccess below. This toast shows the milliseconds since
            // connectChannel or createChannel stored startTime, and only when environment reports
            // ready. Duration 1 equals Toast.LENGTH_LONG.
            if (code == 33)
            {
                // The elapsed-time toast needs environment.isReady(); without it, code 33 is still
                // mapped and forwarded, just without the toast.
                if (PlayRTCImpl.this.environment.isReady())
                {
                    final long elapsed = System.currentTimeMillis() - startTime;
                    ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(environment.getContext(), "elasedTime = " + elapsed, Toast.LENGTH_LONG);
                                        toast.show();
                                        }
                                    });
                }
            }

            // Status starts as None. Any code not matched below, for example 8 or 20, stays None
            // and is only logged.
            PlayRTCStatus status = PlayRTCStatus.None;
            String desc = "\uc0c1\ud0dc \uc5c6\uc74c";
            if (code == 1)
            {
                status = PlayRTCStatus.Initialize;
                desc = "\ub77c\uc774\ube0c\ub7ec\ub9ac \ucd08\uae30\ud654 \uc791\uc5c5 \uc218\ud589";
            }
            else if (code == 2)
            {
                status = PlayRTCStatus.LocalMedia;
                desc = "Local Media \uac1c\uccb4 \uc0dd\uc131";
            }
            else if (code == 4 || code == 5)
            {
                status = PlayRTCStatus.ChannelConnect;
                desc = "\ucc44\ub110 \uc5f0\uacb0 \uc900\ube44(open) \ub2e8\uacc4";
            }
            else if (code == 6 || (peerId != null && code == 7) || code == 3)
            {
                // Code 7 reaches this branch only with a non-null peerId. With a null peerId no
                // later branch matches, so status stays None and the code is not reported.
                status = PlayRTCStatus.Channeling;
                desc = "\ucc44\ub110\uc5d0 \uc785\uc7a5, \ucc44\ub110\ub9c1 \uc2dc\uc791";
            }
            else if (code == 12)
            {
                status = PlayRTCStatus.Ring;
                desc = "[CHL_RUREADY] \ucc44\ub110\uc5d0 \uc785\uc7a5 \ud6c4 \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d\uacfc\uc815 \uc9c4\ud589";
            }
            else if (code == 15)
            {
                status = PlayRTCStatus.Ring;
                desc = "[CHL_ONRUREADY] \ucc44\ub110\uc5d0 \uc785\uc7a5 \ud6c4 \uc0c1\ub300\ubc29\uc758 \uc5f0\uacb0 \uc218\ub77d\uacfc\uc815 \uc9c4\ud589";
            }
            else if (code == 13)
            {
                status = PlayRTCStatus.Ring;
                desc = "[CHL_PARTNER_ACCEPTED] \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d\uacfc\uc815\uc5d0\uc11c \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d";
            }
            else if (code == 16)
            {
                status = PlayRTCStatus.Ring;
                desc = "[CHL_ONRUREADY_ACCEPT] \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d\uacfc\uc815\uc5d0\uc11c \uc0c1\ub300\ubc29\uc758 \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d";
            }
            else if (code == 14)
            {
                status = PlayRTCStatus.Ring;
                desc = "[CHL_PARTNER_REJECTED] \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d\uacfc\uc815\uc5d0\uc11c \uc0c1\ud638 \uc5f0\uacb0 \uac70\ubd80";
            }
            else if (code == 17)
            {
                status = PlayRTCStatus.Ring;
                desc = "[CHL_ONRUREADY_REJECT] \uc0c1\ud638 \uc5f0\uacb0 \uc218\ub77d\uacfc\uc815\uc5d0\uc11c \uc0c1\ub300\ubc29\uc758 \uc0c1\ud638 \uc5f0\uacb0 \uac70\ubd80";
            }
            else if (code == 19)
            {
                status = PlayRTCStatus.UserCommand;
                desc = "\uc0ac\uc6a9\uc790 \uc815\uc758 Command";
            }
            else if (code == 24)
            {
                status = PlayRTCStatus.PeerCreation;
                desc = "[SGL_LOCAL_PEER] Peer \uac1d\uccb4 \uc0dd\uc131";
            }
            else if (code == 25)
            {
                status = PlayRTCStatus.Signaling;
                desc = "[SGL_SDP_RECEV] \uc2dc\uadf8\ub110\ub9c1 Session Description \uc804\uc1a1";
            }
            else if (code == 26)
            {
                status = PlayRTCStatus.Signaling;
                desc = "[SGL_SDP_RECEV] \uc2dc\uadf8\ub110\ub9c1 Remote Session Description \uc218\uc2e0";
            }
            else if (code == 30)
            {
                status = PlayRTCStatus.Signaling;
                desc = "[PEER_LOCAL_OFFER] Peer \uac1d\uccb4 Session Description \uc0dd\uc131";
            }
            else if (code == 31)
            {
                status = PlayRTCStatus.Signaling;
                desc = "[PEER_REMOTE_OFFER] Peer \uac1d\uccb4 Remote Session Description \ub4f1\ub85d";
            }
            else if (code == 32)
            {
                status = PlayRTCStatus.PeerConnecting;
                desc = "[PEER_CHECKING] Peer \uac1d\uccb4 Peer \uc5f0\uacb0 Checking";
            }
            else if (code == 33)
            {
                status = PlayRTCStatus.PeerSuccess;
                desc = "[PEER_SUCCESS] Peer \uac1d\uccb4 Peer \uc5f0\uacb0 \uc131\uacf5";
            }
            else if (code == 34)
            {
                status = PlayRTCStatus.PeerConnected;
                desc = "[PEER_CONNECTED] Peer \uac1d\uccb4 Peer \uc5f0\uacb0 \uc218\ub9bd";
            }
            else if (code == 37)
            {
                status = PlayRTCStatus.PeerDisconnected;
                desc = "[PEER_DISCONNECTED] Peer \uac1d\uccb4 Peer \uc5f0\uacb0 \ud574\uc81c";
            }
            else if (code == 38)
            {
                status = PlayRTCStatus.PeerClosed;
                desc = "[PEER_CLOSED] Peer \uac1d\uccb4 \uc885\ub8cc";
            }
            else if (code == 39)
            {
                status = PlayRTCStatus.Closed;
                desc = "[CLOSED] PlayRTC \uc885\ub8cc";
            }
            else if (code == 44)
            {
                status = PlayRTCStatus.NetworkConnected;
                desc = "[NETWORK_CONNECT] Network ConnectivityStatus ";
            }
            else if (code == 45)
            {
                status = PlayRTCStatus.NetworkDisconnected;
                desc = "[NETWORK_DISCONNECT] Network ConnectivityStatus ";
            }
            
            final PlayRTCStatus stateStatus = status;
            final String stateDesc = desc;
            
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onStatusChange peerId[%s] status[%s] desc[%s]", peerId, stateStatus, stateDesc);
            // && binds tighter than ||. Network connect and disconnect and peer connect and
            // disconnect are always forwarded, even when repeated. Any other non-None status is
            // forwarded only if its bit is not set yet. For example, code 25 forwards Signaling,
            // but a later code 26 finds the Signaling bit set and is dropped. None is never
            // forwarded.
            if (    stateStatus == PlayRTCStatus.NetworkConnected ||
                    stateStatus == PlayRTCStatus.NetworkDisconnected || 
                    stateStatus == PlayRTCStatus.PeerConnected || 
                    stateStatus == PlayRTCStatus.PeerDisconnected || 
                    stateStatus != PlayRTCStatus.None && ((stateStatus.value & PlayRTCImpl.this.statusFlags) != stateStatus.value)) 
            {

                PlayRTCImpl.this.statusFlags |= stateStatus.value;
                if(stateStatus == PlayRTCStatus.PeerConnected)
                {
                    // After a reconnect, the flags show PeerConnected without a leftover
                    // PeerDisconnected bit.
                    PlayRTCImpl.this.statusFlags &= ~PlayRTCStatus.PeerDisconnected.value;
                }
                
                if (PlayRTCImpl.this.observer != null)
                {
                    // The local uid is captured before posting, so the UI callback uses the value
                    // from the time of the event.
                    final String localPeerUid = owner.connector.getLocalPeerUid();
                    ThreadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (PlayRTCImpl.this.observer != null) 
                            { 
                                PlayRTCImpl.this.observer.onStateChange(owner, peerId, localPeerUid, stateStatus, stateDesc);
                            }
                        }
                    });
                }
            }
        }
        
        @Override
        public void onError(String peerId, int statusCode, int error)
        {
            // The first matching branch wins. Most errors take their status from
            // toStatus(statusCode), while the rest use a fixed status. An error number that
            // matches no branch, such as 17, keeps None and None, and is only logged.
            PlayRTCStatus status = PlayRTCStatus.None;
            PlayRTCCode reasonCode = PlayRTCCode.None;
            String errorDesc = "";
            
            if (error == 1)
            {
                status = PlayRTCStatus.Initialize;
                reasonCode = PlayRTCCode.InitializeFail;
                errorDesc = "\ub77c\uc774\ube0c\ub7ec\ub9ac \ucd08\uae30\ud654 \uc791\uc5c5 \uc2e4\ud328";
            }
            else if (error == 2)
            {
                status = PlayRTCStatus.LocalMedia;
                reasonCode = PlayRTCCode.MediaUnsupported;
                errorDesc = "Local Media Device \ubbf8\uc9c0\uc6d0";
            }
            else if (error == 3)
            {
                status = PlayRTCStatus.LocalMedia;
                reasonCode = PlayRTCCode.MediaResolution;
                errorDesc = "Local Media Device \ud574\uc0c1\ub3c4 \ubbf8\uc9c0\uc6d0";
            }
            else if (error == 4)
            {
                status = PlayRTCStatus.LocalMedia;
                reasonCode = PlayRTCCode.MediaCreationFail;
                errorDesc = "Local Media \uc0dd\uc131 \uc2e4\ud328";
            }
            else if (error == 5 || error == 6)
            {
                status = PlayRTCStatus.ChannelConnect;
                reasonCode = PlayRTCCode.ConnectionFail;
                errorDesc = "\ucc44\ub110 \uc11c\ubc84 \uc5f0\uacb0 \uc2e4\ud328";
            }
            else if (error == 7)
            {
                // For example, error 7 with statusCode 6 gives Channeling and SendRequestFail. The
                // same error with statusCode 30 gives None and is not forwarded.
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.SendRequestFail;
                errorDesc = "\ucc44\ub110\ub9c1 \ub370\uc774\ud130 \uc804\uc1a1 \uc2e4\ud328";
            }
            else if (error == 8)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.MessageSyntax;
                errorDesc = "\ucc44\ub110\ub9c1 \ub370\uc774\ud130 \ubb38\ubc95 \uc624\ub958";
            }
            else if (error == 9)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.ProjectIdInvalid;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \ud504\ub85c\uc81d\ud2b8 \uc544\uc774\ub514 \uc624\ub958";
            }
            else if (error == 12)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.ChannelIdInvalid;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \ucc44\ub110 \uc544\uc774\ub514 \uc624\ub958";
            }
            else if (error == 10)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.TokenInavlid;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \uc0ac\uc6a9\uc790 \ud1a0\ud070 \uc624\ub958";
            }
            else if (error == 11)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.TokenExpired;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \uc0ac\uc6a9\uc790 \ud1a0\ud070 \uae30\uac04 \ub9cc\ub8cc";
            }
            else if (error == 13)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.PeerMaxCount;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c Peer \uc811\uc18d \uc778\uc6d0 \ud5c8\uc6a9 \ucd08\uacfc";
            }
            else if (error == 14 || error == 15)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.PeerIdInvalid;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c Peer \uc544\uc774\ub514 \uc624\ub958";
            }
            else if (error == 16)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.PeerIdAlready;
                errorDesc = "\ucc44\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c Peer \uc544\uc774\ub514 \uc911\ubcf5 \uc0ac\uc6a9 \uc624\ub958";
            }
            else if (error == 18)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.ConnectionFail;
                errorDesc = "\uc2dc\uadf8\ub110 \uc11c\ubc84 \uc5f0\uacb0 \uc2e4\ud328";
            }
            else if (error == 20 || error == 25)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.SendRequestFail;
                errorDesc = "\uc2dc\uadf8\ub110\ub9c1 \ub370\uc774\ud130 \uc804\uc1a1 \uc2e4\ud328";
            }
            else if (error == 21)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.MessageSyntax;
                errorDesc = "\uc2dc\uadf8\ub110\ub9c1 \ub370\uc774\ud130 \ubb38\ubc95 \uc624\ub958";
            }
            else if (error == 22)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.TokenInavlid;
                errorDesc = "\uc2dc\uadf8\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \uc0ac\uc6a9\uc790 \ud1a0\ud070 \uc624\ub958";
            }
            else if (error == 23)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.TokenExpired;
                errorDesc = "\uc2dc\uadf8\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \uc0ac\uc6a9\uc790 \ud1a0\ud070 \uae30\uac04 \ub9cc\ub8cc";
            }
            else if (error == 24)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.PeerIdInvalid;
                errorDesc = "\uc2dc\uadf8\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c Peer \uc544\uc774\ub514 \uc624\ub958";
            }
            else if (error == 25 || error == 27 || error == 28)
            {
                status = toStatus(statusCode);
                reasonCode = PlayRTCCode.ServiceError;
                errorDesc = "\uc2dc\uadf8\ub110\ub9c1 \uacfc\uc815\uc5d0\uc11c \uc11c\ube44\uc2a4 \uc624\ub958";
            }
            else if (error == 31)
            {
                status = PlayRTCStatus.Signaling;
                reasonCode = PlayRTCCode.SdpCreationFail;
                errorDesc = "Peer \uac1d\uccb4 Session Description \uc0dd\uc131 \uc2e4\ud328";
            }
            else if (error == 32)
            {
                status = PlayRTCStatus.Signaling;
                reasonCode = PlayRTCCode.SdpRegistrationFail;
                errorDesc = "Peer \uac1d\uccb4 Session Description \ub4f1\ub85d \uc2e4\ud328";
            }
            else if (error == 36)
            {
                status = PlayRTCStatus.PeerConnecting;
                reasonCode = PlayRTCCode.PeerConnectionFail;
                errorDesc = "Peer \uac1d\uccb4 P2P \uc5f0\uacb0 \uc2e4\ud328";
            }
            else if (error == 35)
            {
                reasonCode = PlayRTCCode.DataChannelCreationFail;
                status = PlayRTCStatus.PeerDataChannel;
                errorDesc = "Peer \uac1d\uccb4 DataChannel \uc0dd\uc131 \uc2e4\ud328";
            }
            
            // The TURN refresh stops on every error, including errors that are only logged and not
            // forwarded.
            PlayRTCImpl.this.stopTurnUpdateTick(); 
            
            final PlayRTCStatus errorStatus = status;
            final PlayRTCCode errorCode = reasonCode;
            final String errorDescribe = errorDesc;
            
            // The raw statusCode is logged, not the mapped status.
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onError peerId[%s] status[%s] code{%s], desc[%s]", peerId, statusCode, errorCode, errorDescribe);
            // Only fully mapped errors set a bit and reach the observer. For example, error 9 with
            // statusCode 99 gives a None status and ends after the log.
            if (status != PlayRTCStatus.None && reasonCode != PlayRTCCode.None)
            {
                PlayRTCImpl.this.statusFlags |= status.value;
                
                if (PlayRTCImpl.this.observer != null)
                {
                    ThreadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (PlayRTCImpl.this.observer != null) 
                            {
                                PlayRTCImpl.this.observer.onError(owner, errorStatus, errorCode, errorDescribe);
                            }
                        }
                    });
                }
            }
        }
        
        @Override
        public void onClosed()
        {
            // This only records the Closed bit. Channel teardown and the disconnect callback are
            // handled in onChannelClosed.
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.Closed.value;
            PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "IPlayRTCConnectorObserver onClose");
        }
        
        @Override
        public void onRingRejected(String peerId) 
        {
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.Ring.value;
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onReject peerId[%s]", peerId);
            
            if (PlayRTCImpl.this.observer != null)
            {
                final String localPeerUid = owner.connector.getLocalPeerUid();
                
                if (PlayRTCImpl.this.observer != null)
                {
                    PlayRTCImpl.this.observer.onReject(owner, peerId, localPeerUid);
                }
            }
        }

        @Override
        public void onChannelClosed()
        {
            // ChannelDisconnected is set here, which lets rejectIfStarted pass a new channel
            // request and makes rejectIfNotStarted refuse accept, reject and userCommand from now
            // on.
            PlayRTCImpl.this.stopTurnUpdateTick();
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.ChannelDisconnected.value;
            PlayRTCLogger.infoTo((byte) 3, "PlayRTC", "IPlayRTCConnectorObserver onCloseChannel");
            
            if (PlayRTCImpl.this.observer != null)
            {
                // The listener is captured before close() so it can still be notified afterwards.
                // When no observer is set, close() is not called from here.
                final PlayRTCObserver listener = PlayRTCImpl.this.observer;
                // close할 때 observer가 null set 되므로.
                PlayRTCImpl.this.close();
                if (listener != null) {
                    // onDisconnectChannel runs 300 ms later on the UI thread. disconnectMode is
                    // read at that point, giving "delete", "disconnect", or "none" if the channel
                    // closed without either call.
                    ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDisconnectChannel(owner, owner.disconnectMode);
                            }
                    }, 300L);
                }

            }
        }
        
        @Override
        public void onRingAccepted(String peerId)
        {
            // Like onRingReady and onRingRejected, this sets Ring and calls the observer directly
            // on the connector's thread.
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.Ring.value;
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onAccept peerId[%s]", peerId);
            
            if (PlayRTCImpl.this.observer != null)
            {
                final String localPeerUid = owner.connector.getLocalPeerUid();
                
                if (PlayRTCImpl.this.observer != null)
                {
                    PlayRTCImpl.this.observer.onAccept(owner, peerId, localPeerUid);
                }
            }
        }
        
        @Override
        public void onOtherDisconnectChannel(final String peerId)
        {
            // Setting PeerClosed here means a later onStatus code 38 finds the bit already set and
            // is not forwarded again.
            PlayRTCImpl.this.statusFlags |= PlayRTCStatus.PeerClosed.value;
            PlayRTCLogger.info("PlayRTC", "IPlayRTCConnectorObserver onOtherCloseChannel peerId[%s]", peerId);
            
            if (PlayRTCImpl.this.observer != null)
            {
                final String localPeerUid = owner.connector.getLocalPeerUid();
                
                if (PlayRTCImpl.this.observer != null)
                {
                    PlayRTCImpl.this.observer.onOtherDisconnectChannel(owner, peerId, localPeerUid);
                }
            }
        }
    }
}
