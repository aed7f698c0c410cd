/*
 * Runs one signaling channel and the single remote WebRTC peer it can hold, and turns channel and
 * peer events into numeric status and error callbacks on a ConnectorObserver. connect opens the
 * adapter. onChannelOpen then sends the channel connect. onChannelConnect (offer side) or
 * onConnectPeer (answer side) creates the local stream and stores a WebRTCPeer in peerSession.
 * With ring enabled, the offer waits for acceptPeer and onRingAccepted; otherwise it starts at
 * once. SDP and candidates travel between channelingListener, PeerEventListener and the adapter.
 * Network changes trigger an adapter reconnect, after which onReconnect may refresh TURN servers
 * through IceUpdateListener. The fields state, isAborted, isChannelOpen and isConnected are shared
 * by the public calls and the callbacks, and they gate later steps.
 */
package com.weldano.playrtc.connector;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.PlayRTCPeerFactory;
import com.weldano.playrtc.SDKEnvInfo;
import com.weldano.playrtc.media.MediaManager;
import com.weldano.playrtc.config.PlayRTCVideoConfig;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCDataConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.connector.channel.ChannelAdapter;
import com.weldano.playrtc.connector.channel.ChannelAdapter.ChannelError;
import com.weldano.playrtc.connector.channel.ChannelAdapter.ChannelEvent;
import com.weldano.playrtc.connector.channel.ChannelListener;
import com.weldano.playrtc.connector.websocket.SignalingChannel;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.IceConnectionState;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.PeerListener;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.PeerType;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.stream.transfer.MediaImpl;
import com.weldano.playrtc.util.RtcStatsCollector;
import com.weldano.playrtc.util.StatsFileWriter;
import com.weldano.playrtc.util.android.ConnectivityReceiver;
import com.weldano.playrtc.util.android.StopwatchTask;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Webrtc Channel을 추상화, WebRTCPeer을 관리 및 시그널을 보내고 받음
 */
public class ChannelConnector implements ConnectivityReceiver.ConnectivityListener {

	/**
	 * Shared log tag; the helper classes in this package log under it too.
	 */
	static final String		logTag  = ChannelConnector.class.getSimpleName();
	/**
	 * Source of the Android context, the config, env info and report metadata; the helper classes
	 * in this package also read it.
	 */
	PlayRTCEnvironment      channelConfig	= null;
	ChannelAdapter          channelAdapter	= null;
	/**
	 * Factory that owns the local stream, the ICE server list and the peer connection factory;
	 * every WebRTCPeer here is created, configured and disposed through it.
	 */
	PlayRTCPeerFactory      peerManager	    = null;

    /**
     * Passed to createPeerConnection on the no-ring paths and to updateIce; the ring-accept and
     * SDP paths pass false directly instead.
     */
    boolean useRtpDataChannels	= false;

    /**
     * Receives every status, error, media and data callback; most call sites check it for null
     * because it is reached from posted runnables.
     */
    ConnectorObserver       eventListener	= null;
    /**
     * Holds the only remote peer; while it has a WebRTCPeer, a second peer announced by
     * onConnectPeer is rejected with error 13.
     */
    PeerSession			    peerSession	    = null;

    /**
     * Local peer id given by the server in onChannelConnect; null until then, and reported as an
     * empty id by notifyListener.
     */
    private String			peerId = null;

    private String			userId = null;

    /**
     * Set by a null id in acceptPeer, sendCommand or rejectPeer, or by a local media failure. Once
     * set, onChannelOpen, onChannelConnect, onConnectPeer and onOtherPeers return at once, and
     * nothing in this class clears it.
     */
    private boolean isAborted = false;
    /**
     * True from onChannelOpen until internalChannelClose; closeChannel and onChannelClose do
     * nothing more once it is false.
     */
    private boolean isChannelOpen = false;
    /**
     * Set in onChannelConnect and cleared when the adapter is disposed; onConnectivityChanged only
     * asks for a reconnect while it is true.
     */
    private boolean isConnected = false;

    /**
     * Last progress code written by whichever step ran most recently; PeerEventListener also
     * writes 25 and 27 to it and logs it with peer errors.
     */
    int state = 0;

    private StatsFileWriter reportHelper = null;
    private RtcStatsCollector statsCollector = null;

    private ConnectivityReceiver networkMonitor = null;
    /**
     * -1 means no type has been recorded yet, so the first reconnect after connect counts as a
     * type change.
     */
    private int lastNetworkType = -1;
    private boolean networkConnected = false;
    /**
     * Written by onConnectivityChanged and read by onReconnect to decide whether to fetch new TURN
     * servers.
     */
    private boolean needIceUpdate = false;

    /**
     * Repeating health-check timer with a 30000 ms period. It is created once by
     * startHealthCheck and dropped by stopHealthCheck.
     */
    private StopwatchTask healthCheckTimer = null;
    /**
     * One-shot timer armed by disconnectChannel and deleteChannel that forces onChannelClose;
     * onChannelClose cancels it.
     */
    private StopwatchTask closeTimer = null;

    /**
     * Only the close of a remote stream clears the session media; the close of a local stream is
     * logged by nothing and leaves the session as is.
     */
    MediaConnector			mediaCallback = new MediaConnector() {

                @Override
                public void onMediaClosed(String peerId, PlayRTCMedia.MediaSource source) {
                    if (source == PlayRTCMedia.MediaSource.Remote) {
                        PlayRTCLogger.debugTo((byte) 3, logTag, "closed MediaStream[%s] ["+source+"]", peerId);
                        peerSession.setMedia(null);        
                    }
                }

            };
            
    /**
     * Handed to every PlayRTCDataImpl built in PeerEventListener.onDataChannel; it overrides no
     * methods.
     */
    DataConnector			dataChannelObserver = new DataConnector() {
            };
            
	private PlayRTCServiceHelperAdapter serviceHelper = null;
	
	
    /**
     * Builds the peer factory, the signaling adapter and an empty session, and registers for
     * connectivity changes at once; closeChannel and closeAll unregister that receiver.
     */
    public ChannelConnector(PlayRTCEnvironment config, PlayRTCServiceHelperAdapter helper, ConnectorObserver listener) {

	    PlayRTCLogger.debugTo((byte) 3, logTag, "Constructor status[INITIALIZE]....");        

        this.channelConfig = config;
        this.serviceHelper = helper;

        this.state = 1;

        this.eventListener = listener;

        this.peerManager = new PlayRTCPeerFactory(channelConfig);

        channelAdapter = new SignalingChannel();
        channelAdapter.setListener(channelingListener);

        peerSession = new PeerSession();
        
        networkMonitor = new ConnectivityReceiver(this);
        networkMonitor.register(config.getContext());

        // Stats report
        reportHelper = new StatsFileWriter();
        statsCollector = new RtcStatsCollector();
    }
    
    public final String getPeerId() {
        return peerId;
    }
    
    @Override
    public void onConnectivityChanged(int type, boolean available, boolean connected) {

        if (this.networkConnected != connected) {
            
            if (eventListener != null) {
                String id = peerId != null ? peerId : "";
                if (connected) { eventListener.onStatus( id, 44 ); }
                else {
                    // The health checks stop while offline. startHealthCheck restarts them on
                    // the next connect or reconnect.
                    stopHealthCheck();
                    eventListener.onStatus( id, 45 ); 
                }
            }
            
            // The observer hears of the change even after the adapter is gone, but
            // networkConnected is then left as it was, so the next callback compares against the
            // old value.
            if (channelAdapter == null) return;

            this.networkConnected = connected;
            PlayRTCLogger.debugTo((byte) 3, logTag, "onConnectivityStatusChange type[%s] available[%s] connected[%s]", 
                    (type == 0 ? "mobile" : "wifi"), 
                    (available  ? "true" : "false"), 
                    (connected  ? "true" : "false") 
            );
            
            if (!isConnected) return;
            if (!networkConnected) return;
            
            // True when the previous type was 0 or the type differs. Examples: previous -1 and
            // type 1 gives true; 1 then 1 gives false; 0 then 0 gives true.
            needIceUpdate = lastNetworkType == 0 || lastNetworkType != type;
            lastNetworkType = type;
            
            // The reconnect is posted to the UI thread and sends the current env info; its answer
            // arrives as onReconnect.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayRTCLogger.warn(logTag, "IPlayRTCChannelingEvent Network reconnect....");    
                    channelAdapter.reconnect(channelConfig.getEnvInfo());
                }
            });
        }
    }
    
    /**
     * No-op before a peer exists; stopStats and closePeer stop the collector again.
     */
    public final void startStats(long interval, PlayRTCStatsReportObserver listener) {
        if (peerSession.getPeer() == null) return;
        
        statsCollector.start(peerSession.getPeer(), interval, listener);
    }
    
    public final void setAudioType(PlayRTC.PlayRTCAudioType type) {
        if (peerManager  != null) {
            peerManager.setAudioType(type);
        }
    }

    public final void setConfig(PlayRTCConfigImpl config) {
        this.peerManager.setIceServers(config);
    }
    
	/**
	 * Answers an incoming ring for peerId. With ring enabled, state moves on to 23 right after the
	 * accept, because the offer side starts its offer once it sees the accept.
	 */
	public final void acceptPeer(String peerId) {

		this.state = 16;

		PlayRTCLogger.info(logTag, "accept peerId[%s] status[%s]", peerId, ""+ state);
		
		if (peerId != null) {

			notifyListener(100, peerId, state, 0, "PEER_READY_ACCEPT", 100);
			// The status is posted through notifyListener while the accept goes to the adapter
			// directly, so the listener may see the status after the server already has the
			// accept.
			channelAdapter.accept(peerId);
			
			if (this.channelConfig.getConfig().isRingEnable()) {
				PlayRTCLogger.debugTo((byte) 3, logTag, "accept RUReady...");
				this.state = 23;
				notifyListener(100, peerId, 23, 0, "SGL_BEGIN", 10);
			}
		}
		else {
			// A null id aborts the flow: the abort flag blocks later channel and peer callbacks,
			// and the listener gets error 14.
			isAborted = true;
			notifyListener(900, peerId, state, 14, "PEERID_NOT_EXIST", 100);
			PlayRTCLogger.debugTo((byte) 3, logTag, "status[CHL_ONRUREADY_ACCEPT] err[%s] peerId[%s] accept :: peerId does not exist.", "CHL_PEERID_UNKNOWN", peerId);
		}
	}

    public final void sendCommand(String peerId, String data) {
        
        PlayRTCLogger.info(logTag, "command peerId[%s] data[%s]", peerId, data);

        this.state = 19;

        if (peerId != null) {
            
            notifyListener(100, peerId, state, 0, "CHL_USERDEFINED", 100);

            // The adapter takes a list of target peers; a single id is wrapped in a one-element
            // array.
            String[] peers = {peerId};
            channelAdapter.sendUserDefined(peers, data);          
            
        } else {
            
            isAborted = true;
            notifyListener(900, peerId, state, 14, "PEERID_NOT_EXIST", 100);
            PlayRTCLogger.debugTo((byte) 3, logTag, "status[CHL_USERDEFINED] err[%s] peerId[%s] command :: peerId does not exist.", "CHL_PEERID_UNKNOWN", peerId);
        }
    }

    /**
     * Starts a stats file and writes its header only when a peer already exists. Before connect,
     * channelId and the local peer id are still null when passed to the report.
     */
    public final boolean startStatMonitor(String reportName, long interval) {
        boolean started = reportHelper.start(String.valueOf(PlayRTCEnvironment.getSdkInt()), channelConfig.getDeviceInfo(),
                channelConfig.getSdkVersion(), channelId, this.peerId, reportName, interval);
        if (peerSession.getPeer() != null) {
            reportHelper.writeHeader(peerSession.getPeer());
        }
        return started;
    }

    String			token = null;
    String			channelId = null;

	/**
	 * Stores the inputs even when they are rejected, so later logs and reports see them. It
	 * returns false and reports error 5 when channelId or token is null. Otherwise it opens the
	 * adapter at the configured URL and returns true.
	 */
	public final boolean connect(String channelId, String token, String userId) {

        state = 3;

		PlayRTCLogger.info(logTag, "connect status[CHL_BEGIN] channelId[%s] token[%s]", channelId, token != null ? "****" : null);
		
		boolean isValidInput = false;
		
		this.channelId = channelId;
		this.token = token;
		this.userId  = userId;
		
		if (channelId != null && token != null) {
			
			isValidInput = true;

			notifyListener(100, "", state, 0, "CHL_BEGIN", 100);

			state = 4;

			// The outcome arrives as onChannelOpen, which sends the stored channelId, token and
			// userId over the adapter.
			channelAdapter.open( this.channelConfig.getConfig().getChannelUrl() );
		}
		else {
			notifyListener(900, "", state, 5, "Missing a required input parameters", 100);
			PlayRTCLogger.error(logTag, "status[%s] err[%s] Missing a required input parameters. channelId[%s] token[%s]", 
					"CHL_BEGIN", 
					"5", 
					channelId, token != null ? "****" : null );
		}

		return isValidInput;
	}

	/**
	 * Returns false without a peer; the flag tells the peer whether to include a data channel.
	 */
	public final boolean startPeerConnection(boolean dataEnable) {
	    boolean started = false;
		if (peerSession.getPeer() != null) {
            
		    peerSession.getPeer().startConnection(peerManager, dataEnable);
		    started = true;
		}
		return started;
	}
	
    public final String getLocalPeerUid() {
        // A null userId or the literal "none" both yield an empty string.
        return (userId == null || userId.equals("none")) ? "" : this.userId;
    }

    /**
     * Unlike acceptPeer, the reject status is posted before the null check, so a null id yields
     * both that status and error 14.
     */
    public final void rejectPeer(String peerId) {

		state = 17;
        notifyListener(100, peerId, state, 0, "CHL_ONRUREADY_REJECT", 100);
        
		PlayRTCLogger.info(logTag, "reject peerId[%s] tatus[%s]", peerId, ""+ state);
		
		if (peerId != null) 
			channelAdapter.reject(peerId);
		else {
			
			isAborted = true;
			notifyListener(900, peerId, state, 14, "PEERID_NOT_EXIST", 100);
			PlayRTCLogger.error(logTag, "status[CHL_ONRUREADY_REJECT] err[%s] peerId[%s] reject :: peerId does not exist.", "15", peerId);

		}

	}

    public final String getPeerUid() {
        // Same rule as getLocalPeerUid: a null or "none" remote uid is reported as an empty
        // string.
        String uid = peerSession.getPeerUid();
        return (uid == null || uid.equals("none"))? "" : uid;
    }
    
    /**
     * Any non-empty id closes the one session; the id is not compared with the session's id. An
     * empty or null id returns before anything is stopped.
     */
    public final void closePeer(String peerId)
	{
		if (TextUtils.isEmpty(peerId)) return;
		
		PlayRTCLogger.info(logTag, "peer-close peerId[%s]...", peerId);
		
		// The stats collector is stopped even when no peer exists.
		statsCollector.stop();
		
		if (peerSession.getPeer() != null) {
			
			reportHelper.stop();
			
			peerSession.setData(null);
			// Closed media is told before the peer is disposed. For remote media, the closed
			// callback reaches mediaCallback, which clears the session media.
			MediaImpl media = (MediaImpl) peerSession.getMedia();
			if (media != null) media.notifyClosed();
			
			peerSession.getPeer().dispose();
			// Clearing the peer makes the getPeer null checks throughout the class and its helpers
			// skip the peer work from now on.
			peerSession.setPeer(null);
		}
	}

	public final void stopStats() {
		if (peerSession.getPeer() != null) {
			statsCollector.stop();
		}
	}

	/**
	 * Arms the close timer so the channel still closes through onChannelClose if the server
	 * never answers. Returns true when the adapter is already gone.
	 */
	public final boolean disconnectChannel(String peerId) {	
		
		startCloseTimer();

		if (this.channelAdapter != null)
			return channelAdapter.disconnectChannel(peerId);
		else
			return true;
	}
	
	public final PlayRTCMedia getMediaStream(String peerId) {
	    
		// TextUtils.equals treats two nulls as equal, so a null id matches a session whose id was
		// never set.
		if (!TextUtils.equals(peerSession.getPeerId(), peerId)) return null;
		return peerSession.getMedia();
	}
	
	public final boolean stopStatMonitor() {
		
		reportHelper.stop();
		return true;		
	}
	
	public final PlayRTCData getDataStream(String peerId) {
        
        if (!TextUtils.equals(peerSession.getPeerId(), peerId)) return null;
        return peerSession.getData();
    }

    public final String getMonitorFilePath() {
	    return reportHelper.getFilePath();
	}

	public final boolean switchVideoCamera() {
		if (peerSession.getPeer() == null) return false;
		peerSession.getPeer().switchCamera(peerManager);
		return true;
	}

	/**
	 * Reads the flash state from the factory, so it answers even when no peer exists.
	 */
	public final boolean isBackCameraFlashOn() {
		return WebRTCPeer.isFlashOn(peerManager);
	}

	public final boolean setBackCameraFlash(boolean on) {
		return peerSession.getPeer() != null && peerSession.getPeer().switchCameraFlash(peerManager, on);
	}

	/**
	 * Pauses and resumes capture in the factory; neither call touches the peer or the channel.
	 */
	public final void onPause() {

		PlayRTCLogger.info(logTag, "onPause....");

		peerManager.stopVideo();
	}

	public final void onResume() {

		PlayRTCLogger.info(logTag, "onResume....");

		peerManager.restartVideo();
	}

	/**
	 * Arms the close timer before asking the adapter to delete the channel, so onChannelClose
	 * runs even without a reply.
	 */
	public final boolean deleteChannel() {
	    
	    startCloseTimer();
        return channelAdapter.deleteChannel();
    }
	
	/**
	 * Runs only while the channel is open. It stops network monitoring, relaxes the calling
	 * thread's StrictMode policy, and then tears down peer and adapter.
	 */
	public final void closeChannel() {
	    
	    if (!isChannelOpen) return;
	    
		state = 21;
		PlayRTCLogger.debugTo((byte) 3, logTag, "channel-close...");
		networkMonitor.unregister(channelConfig.getContext());
		
		// StrictMode.ThreadPolicy is available only on newer Android levels. The permit-all policy
		// stays on this thread after the close.
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		internalChannelClose();
	}

	/**
	 * Returns at once; the teardown runs later on the UI thread and ends with onClosed. After this
	 * the peer factory is disposed and the connector cannot be used again.
	 */
	public final void closeAll() {
	    
		PlayRTCLogger.debugTo((byte) 3, logTag, "close");

		state = 39;
		
		networkMonitor.unregister(channelConfig.getContext());
		
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    
				// The open check avoids a second adapter close when closeChannel or onChannelClose
				// already ran.
				if (isChannelOpen) internalChannelClose();
				
				reportHelper.stop();
				if (peerManager != null) peerManager.dispose();
				localMedia = null;

				if (eventListener != null) eventListener.onClosed();
			}
		});	

	}

	/**
	 * Gives the current peer access to the factory's media; returns false when no peer exists yet.
	 */
	public final boolean initPeerMedia() {
		boolean res = false;

		if (peerSession.getPeer() != null) {
			peerSession.getPeer().attachPeerFactory(peerManager);
			res = true;
		}
		return res;
	}
	
	/**
	 * Asks the factory only when a session peer exists; without a peer the answer is always false.
	 */
	public final boolean checkPeerAvailable() {
	    return (peerSession.getPeer() != null ? WebRTCPeer.isPeerAvailable(peerManager) : false);
	}
	
	/**
	 * Sends one check immediately and starts the repeating timer only if none is running. Repeated
	 * calls from onChannelConnect and onReconnect therefore add an extra check but never a second
	 * timer.
	 */
	private void startHealthCheck() {
	    
	    if (channelAdapter != null) channelAdapter.sendHealthCheck();
	    if (healthCheckTimer == null) {
	        healthCheckTimer = new StopwatchTask();
	        healthCheckTimer.startRepeating(30000, new StopwatchTask.TimerCallback() {
                @Override
                public void onElapsed() {
                    if (channelAdapter != null) {
                        // The timer fires off the main thread, so the health check is posted to
                        // the main looper, where the channel may have closed in the meantime.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override public void run() { if (channelAdapter != null) channelAdapter.sendHealthCheck(); }
                        });        
                    }
                }
            });
	    }
    }
    
    private void stopHealthCheck() {
        if (healthCheckTimer != null) {
            healthCheckTimer.stopAndMeasure();
            healthCheckTimer = null;
        }
    }
    
    /**
     * Any earlier close timer is cancelled first, so only the latest disconnect or delete can fire
     * the forced close.
     */
    private void startCloseTimer() {
        cancelCloseTimer();
        
        if (closeTimer == null) {
            closeTimer = new StopwatchTask();
            closeTimer.startOnce(new StopwatchTask.TimerCallback() {
                @Override
                public void onElapsed() {
                    // The forced close is posted to the main looper so that it runs on the same
                    // thread as the adapter callbacks.
                    if (channelingListener != null) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override public void run() { channelingListener.onChannelClose(); }
                        });        
                    }
                }
            });
        }
    }
    
    private void cancelCloseTimer() {
        if (closeTimer != null) {
            closeTimer.stopAndMeasure();
            closeTimer = null;
        }
    }
    
    /**
     * Closes the peer first and then the adapter. After this, channelAdapter is null, and the
     * callers that check it stop sending.
     */
    private void internalChannelClose() {
        
        // Cleared before the adapter close, so an onChannelClose that arrives during the close
        // does not call closeChannel a second time.
        isChannelOpen = false;
        
        PlayRTCLogger.info(logTag, "channelAdapter internalChannelClose...");
        if (peerSession.getPeer() != null) closePeer( peerSession.getPeerId() );
        
        if (channelAdapter != null) {
            channelAdapter.close();
            PlayRTCLogger.info(logTag, "channelAdapter dispose...");
            channelAdapter.disposeChannel();
            channelAdapter = null;
            
            isConnected = false;
        }
    }
    
    // type 100 reports a status, type 900 reports an error. A null id is reported as "".
    private void notifyListener(int type, String nullableId, int state, int errorCode, String message, long delay) {

        if (eventListener == null) return;
        String id = nullableId != null ? nullableId : "";
        
        // The state parameter shadows the field, so the posted runnable reports the value given at
        // the call even if the field changes before it runs.
        ThreadUtils.runOnUiThreadDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        
                        if (type == 100) {
                            if (eventListener != null) eventListener.onStatus( id, state );
                        }
                        else if (type == 900) {
                            if (eventListener != null) eventListener.onError( id, state, errorCode );
                        }
                    }
                }, delay);
    }
    

	/**
	 * Local media stream
	 */
	private PlayRTCMedia	localMedia = null;

	/**
	 * LocalStream Connector
	 */
	private MediaManager.Listener	localMediaObserver = new MediaManager.Listener() {

		@Override
		public void onLocalStream(MediaStream stream) {

			if (eventListener != null) eventListener.onLocalMediaReady();

			if (eventListener != null) {
				state = 2;
				localMedia = new MediaImpl( stream, peerId, getLocalPeerUid(), PlayRTCMedia.MediaSource.Local, mediaCallback);
				
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
        			    eventListener.onMedia(peerId, localMedia);
        				notifyListener(100, peerId, 2, 0, "LOCAL_MEDIA", 100);
                    }
                });
			}
		}

		@Override
		public void onMediaError(int error) {

			isAborted = true;
			PlayRTCLogger.warn(logTag, "WebRTCLocalMediaObserver onLocalMediaStreamFail[%s]", (error == 1 ? "\ub2e8\ub9d0\uae30 \ubbf8\ub514\uc5b4 \uc7a5\uce58 \ubbf8\uc9c0\uc6d0 " : "MediaStream \uc0dd\uc131 \uc2e4\ud328") );

			// Default code 4. Error 3 gives code 3 (resolution), error 1 gives code 2 (device).
			// For example, error 1 is reported as (2, 2) and error 5 as (2, 4).
			int code = 4;
			String message = "Media Createtion Fail";
			if (error == 3) {
				code = 3;
				message = "Unsupported media resolution";
			}
			else if (error == 1) {
				code = 2;
				message = "Unsupported media device";
			}

			if (eventListener != null) 
				notifyListener(900, "", 2, code, message, 10);

		}

	};
	
	/**
	 * IChannelingListener
	 */
	private ChannelListener channelingListener = new ChannelListener() {

        // Set by onChannelClose so that a later onChannelDisconnected no longer notifies the
        // listener or closes the peer.
        private boolean channelClosed = false;
        
		// Ignored after an abort. Otherwise it marks the channel open, posts status 4, and then
		// sends the channel connect with the values stored by connect.
		@Override
		public void onChannelOpen() {

		    if (isAborted) return;
		    
		    isChannelOpen = true;
		    
			PlayRTCLogger.debugTo((byte) 3, logTag, "PlayRTCChannelingListener status[CHL_OPEN]...");

			state = 4;
			
				notifyListener(100, "", state, 0, "CHL_OPEN", 10);
			state = 5;
			channelAdapter.connect(channelId, token, userId, channelConfig.getEnvInfo());
		}

		// Incoming ring from peerUid: the listener gets onRingReady only when ring is enabled. An
		// empty or null uid is reported as error 8.
		@Override
		public void onChannelReady(String peerUid) {

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_ONRUREADY][%s]", peerUid);

			state = 15;
			notifyListener(100, peerUid, state, 0, "CHL_ONRUREADY", 0);
			
			if (peerUid != null && peerUid.length() > 0) {

				if (channelConfig.getConfig().isRingEnable() == true) {
					if (eventListener != null) {
						eventListener.onRingReady(peerUid);
					}
				}
				else PlayRTCLogger.warn(logTag, "PlayRTCChannelingListener onRing False!!!!");
			} 
			else {
				PlayRTCLogger.error(logTag, "PlayRTCChannelingListener status[CHL_ONRUREADY] err[%s] peerId[%s] On-Ring :: peerId is Not Exists...", "8", peerUid);

		        if (eventListener != null)
		        	eventListener.onError( peerUid, state, 8 );			
			}
		}

		// Maps the failing channel step to a status and the failure to a code. For example,
		// SOCKET_ERROR on OPEN gives (4, 6); SOCKET_ERROR on CONNECT gives (5, 7); TOKEN_EXPIRED
		// on RECONNECT gives (8, 11). Events not listed report status 3.
		@Override
		public void onChannelError(String peerId, ChannelEvent event, ChannelError error) {

			 int errorStatus;
			 
			 if (event == ChannelEvent.OPEN)
			     errorStatus = 4;
			 else if (event == ChannelEvent.CONNECT)
                 errorStatus = 5;
			 else if (event == ChannelEvent.ON_CONNECT || event == ChannelEvent.ON_PEER_CONNECT)
			     errorStatus = 6;
			 else if (event == ChannelEvent.RECONNECT)
                 errorStatus = 8;
			 else if (event == ChannelEvent.ON_RECONNECT)
                 errorStatus = 9;
			 else if (event == ChannelEvent.ON_RECONNECT_PEER)
                 errorStatus = 10;
			 else if (event == ChannelEvent.PEER_READY)  
                 errorStatus = 12;
			 else if (event == ChannelEvent.PEER_PARTNER_ACCEPTED)
		         errorStatus = 13;
             else if (event == ChannelEvent.PEER_PARTNER_REJECTED)
                 errorStatus = 14;
             else if (event == ChannelEvent.ON_PEER_READY)  
                 errorStatus = 15;
             else if (event == ChannelEvent.ON_PEER_ACCEPT)
		         errorStatus = 16;
             else if (event == ChannelEvent.ON_PEER_REJECT)
                 errorStatus = 17;
             else if (event == ChannelEvent.PEER_OTHER)
                 errorStatus = 18;
			 else if (event == ChannelEvent.ON_PEER_OTHER)
                 errorStatus = 18;
             else if (event == ChannelEvent.USER_DEFINED)
		         errorStatus = 19;
             else if (event == ChannelEvent.ON_USER_DEFINED)
                 errorStatus = 19;
             else if (event == ChannelEvent.PEER_ON_CLOSE || event == ChannelEvent.PEER_CLOSE || event == ChannelEvent.ON_CLOSE || event == ChannelEvent.CLOSE)
                 errorStatus = 39;
			 else 
			     errorStatus = 3;

			 // Errors not listed leave code 0.
			 int errorCode = 0;
			 if (error == ChannelError.SOCKET_ERROR) {
				 if (event == ChannelEvent.OPEN) 
			         errorCode = 6;
				 else 
				     errorCode = 7;
			 }
			 else if (error == ChannelError.MESSAGE_SYNTAX)
			     errorCode = 8;
			 else if (error == ChannelError.REGISTRATION_PEER_ALREADY)
			     errorCode = 16;
			 else if (error == ChannelError.PROJECTID_INVALID)
                 errorCode = 9;
			 else if (error == ChannelError.TOKEN_INVALID)
                 errorCode = 10;
             else if (error == ChannelError.TOKEN_EXPIRED)
                 errorCode = 11;
			 else if (error == ChannelError.CHANNELID_INVALID)
                 errorCode = 12;
             else if (error == ChannelError.PEERID_INVALID)
                 errorCode = 14;
			 else if (error == ChannelError.STATUS_INVALID)
                 errorCode = 17;
             else if (error == ChannelError.UNKNOWN_URI)
                 errorCode = 17;
             else if (error == ChannelError.PEER_BAD_CLOSE)
                 errorCode = 17;
			 
			// A null or empty peer id is reported as an empty string.
			String id = (peerId == null || peerId.length() == 0) ? "" : peerId;
			
			PlayRTCLogger.error(logTag, "PlayRTCChannelingListenerstatus status[%s] err[%s] peerId[%s]...",
					String.valueOf(errorStatus), String.valueOf(errorCode), peerId);
			eventListener.onError( id, errorStatus, errorCode );
		}

		// Relays a user-defined payload to onCommand; a null sender id is reported as error 8
		// instead.
		@Override
		public void onUserDefined(String peerId, String customPayload) {

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener  status[CHL_USERDEFINED] command[%s][%s]", peerId, customPayload);

			state = 19;
			notifyListener(100, peerId, state, 0, "CHL_USERDEFINED", 0);

			PlayRTCLogger.debugTo((byte) 3, logTag, "peerId[%s]", peerId);

			if (peerId != null) {

			    if (eventListener != null) eventListener.onCommand(peerId, customPayload);

			} else {

				PlayRTCLogger.error(logTag, "status[CHL_USERDEFINED] err[%s] peerId[%s] OnUserDefindCommand :: peerUid is Not Exists...", "8", peerId);

		        if (eventListener != null)
		        	eventListener.onError( peerId, state, 8 );
			}
		}

		// The close timer and the server both end up here, so both timers are cancelled before
		// anything else.
		@Override
		public void onChannelClose() {

		    cancelCloseTimer();
		    stopHealthCheck();
		    
		    channelClosed = true;

			PlayRTCLogger.debugTo((byte) 3, logTag, "PlayRTCChannelingListener status[CHL_CLOSE]...");

			state = 21;
			
			if (isChannelOpen) closeChannel();

			if (eventListener != null) eventListener.onChannelClosed();
		}

		// The remote side accepted our ring. The status is posted under the session's uid, while
		// the listener's onRingAccepted gets the uid from the message. With ring enabled and an
		// OFFER peer, the connection and local offer are built on the UI thread, and status 24
		// follows.
		@Override
		public void onRingAccepted(String peerUid) {

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_ONRUREADY_ACCEPT][%s]", peerUid);

			String uid = getPeerUid();

			state = 16;
			notifyListener(100, uid, state, 0, "CHL_ONRUREADY_ACCEPT", 0);

			if (peerUid != null) {
				
				if (eventListener != null) eventListener.onRingAccepted(peerUid);

				boolean ringEnabled = channelConfig.getConfig().isRingEnable();

				if (ringEnabled == true) {
					state = 23;
				}
				PlayRTCLogger.debugTo((byte) 3, logTag, "PlayRTCChannelingListener RING[%s]", ringEnabled+"");

				if (ringEnabled) {
					state = 23;

					if (peerSession.getPeer() != null) {
						PlayRTCLogger.debugTo((byte) 3, logTag, "peerId[%s] WebRTCPeer[%s].......", peerUid, peerSession.getPeer().getPeerType()+"");

						final LinkedList iceServers = peerManager.getIceServers();
						// Only the offer side starts here; an ANSWER peer waits for the remote
						// offer in onSdpReceived.
						if (peerSession.getPeer().getPeerType() == PeerType.OFFER) {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PlayRTCDataConfigImpl dataOptions = (PlayRTCDataConfigImpl) channelConfig.getConfig().data;
									peerSession.getPeer().createPeerConnection(peerManager.getPeerConnectionFactory(), iceServers, dataOptions.isEnable(), false);
									peerSession.getPeer().createLocalDescription();

                                    if (eventListener != null) eventListener.onStatus(peerUid, 24);
								}
							});
						}
					}
				}
			} else {

				state = 16;
				PlayRTCLogger.error(logTag, "status[CHL_ONRUREADY_ACCEPT] err[%s] peerId[%s] On-Ring Accept :: peerUid is Not Exists...", "8", peerUid);

		        if (eventListener != null)
		        	eventListener.onError( peerUid, state, 8 );			
			}
		}

		@Override
		public void onRingRejected(String peerUid) {

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_ONRUREADY_REJECT][%s]", peerUid);

			state = 17;
			notifyListener(100, peerUid, state, 0, "CHL_ONRUREADY_REJECT", 0);

			if (peerUid != null) {

				if (eventListener != null) eventListener.onRingRejected(peerUid);

			} else {

				PlayRTCLogger.error(logTag, "status[%s] err[%s] peerId[%s] On-Ring Reject :: peerUid is Not Exists...", "8", peerUid);

		        if (eventListener != null)
		        	eventListener.onError( peerUid, state, 8 );
			}
		}

		// Offer or answer from the remote side. SDP that arrives before a peer exists is dropped.
		@Override
		public void onSdpReceived(String peerId, final JSONObject sdpParam) {

			state = 26;
			notifyListener(100, peerId, state, 0, "SGL_SDP_RECEV", 0);

			if (peerSession.getPeer() != null) {

				// An ANSWER peer builds its connection first, so setRemoteSdp has a connection to
				// apply the offer to; an OFFER peer only applies the answer.
				if (peerSession.getPeer().getPeerType() == PeerType.ANSWER) {

					LinkedList iceServers = peerManager.getIceServers();
					PlayRTCDataConfigImpl dataOptions = (PlayRTCDataConfigImpl) channelConfig.getConfig().data;
					peerSession.getPeer().createPeerConnection(peerManager.getPeerConnectionFactory(), iceServers, dataOptions.isEnable(), false);
					notifyListener(100, peerId, 24, 0, "SGL_LOCAL_PEER", 0);
				}
				peerSession.getPeer().setRemoteSdp(sdpParam);
			}
		}

		// Candidates that arrive before a peer exists, or after it was closed, are dropped.
		@Override
		public void onCandidateReceived(String peerId, JSONObject message) {

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener [SGL_CANDIDATE_RECEV][%s]...", peerId);

			state = 28;
			if (peerSession.getPeer() != null)
				peerSession.getPeer().addRemoteCandidate(message);
		}

		// Our own join succeeded: the server gives our id and the peers already present. The local
		// stream is requested, and with one peer present an OFFER peer is created. No peers means
		// this side waits for onConnectPeer; more than one is reported as error 13.
		@Override
		public void onChannelConnect(final String localPeerId, final JSONObject[] peers) {
		    
		    if (isAborted) return;
		    
		    isConnected = true;
		    // Health checks start only once the channel is connected and are stopped by
		    // onChannelClose or by loss of the network.
		    startHealthCheck();
		    
		    peerId = localPeerId;

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_ONCONNECT] [%s]...", channelId);

			state = 6;
			notifyListener(100, "", state, 0, "CHL_ONCONNECT", 10);

			PlayRTCVideoConfigImpl videoOptions = (PlayRTCVideoConfigImpl) channelConfig.getConfig().video;

			String capturerDevice = "";
			// Any camera type other than Back captures from the front camera.
			if (videoOptions.getCameraType() == PlayRTCVideoConfig.CameraType.Front) {
				capturerDevice = "front";
			}
			else if (videoOptions.getCameraType() == PlayRTCVideoConfig.CameraType.Back) {
				capturerDevice = "back";
			}
			else {
				capturerDevice = "front";
			}
			peerManager.createLocalStream(localMediaObserver, capturerDevice);

			state = 6;

			if (peers == null) {
				PlayRTCLogger.info(logTag, "peers null");
			} else if (peers != null && peers.length > 1) {
				PlayRTCLogger.error(logTag, "Peer Count[%d]", peers.length);
				if (eventListener != null)
					eventListener.onError("", state, 13);
			} else {

				for (final JSONObject peerJson : peers) {

					// This local peerId is the remote peer's id and shadows the field that now
					// holds our own id.
					String peerId = "";
					String peerUid = "";
					JSONObject env = null;

					try {
						
						// If "id" is missing, the JSONException skips the rest of the parsing, and
						// the peer is still created with an empty id.
						peerId = peerJson.getString("id");
						if (peerJson.has("uid")) peerUid = peerJson.getString("uid");
						if (peerJson.has("env"))	env = peerJson.getJSONObject("env");

						peerSession.setPeerId(peerId);
		                peerSession.setPeerUid(peerUid);
		                
                        if (env != null) {
                            SDKEnvInfo envInfo = peerSession.getEnvInfo();

                            // Env fields that are absent become empty strings; a malformed env
                            // only loses the fields after the failure.
                            try {
                                envInfo.setPlatformType(env.has("platformType") ? env.getString("platformType") : "");
                                envInfo.setNetworkType(env.has("networkType") ? env.getString("networkType") : "");   
                                if (env.has("browser")) {
                                    JSONObject browser = env.getJSONObject("browser");
                                    envInfo.setBrowserType(browser.has("name") ? browser.getString("name") : "");
                                    envInfo.setBrowserVersion(browser.has("version") ? browser.getString("version") : "");
                                }
                                
                                if (env.has("sdk")) {
                                    JSONObject sdk = env.getJSONObject("sdk");
                                    envInfo.setSdkType(sdk.has("type") ? sdk.getString("type") : "");
                                    envInfo.setSdkVersion(sdk.has("version") ? sdk.getString("version") : "");  
                                } 
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }  
                                          
                        }

					} catch (JSONException e) {
					}

					PlayRTCLogger.debugTo((byte) 3, logTag, "WebRTCPeer create peerId[%s] type[%s]", peerId, PeerType.OFFER+"");

					final WebRTCPeer peer = peerManager.createPeerSession(peerId, PeerType.OFFER);
					peerSession.setPeer(peer);
					peerSession.setState(IceConnectionState.NONE);
							
					peer.setListener(peerEventListener);
					peer.setLocalStream(peerManager.getLocalStream());

					// Without ring, the offer starts at once on the UI thread. With ring, ready is
					// sent and the offer waits for onRingAccepted.
					if (channelConfig.getConfig().isRingEnable() == false) {
						state = 23;
						notifyListener(100, peerId, 23, 0, "SGL_BEGIN", 10);

						final LinkedList iceServers = peerManager.getIceServers();
						final String pId = peerId;
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PlayRTCDataConfigImpl dataOptions = (PlayRTCDataConfigImpl) channelConfig.getConfig().data;
								peer.createPeerConnection(peerManager.getPeerConnectionFactory(), iceServers, dataOptions.isEnable(), useRtpDataChannels);
								peer.createLocalDescription();
								
                                if (eventListener != null) eventListener.onStatus(pId, 24);
							}
						});
					} else {
						PlayRTCLogger.debugTo((byte) 3, logTag, "status[CHL_RUREADY] channelAdapter.ready(%s)", peerId);

						notifyListener(100, peerId, 12, 0, "CHL_RUREADY", 10);
						channelAdapter.ready(peerId);
					}
				}
			}
		}

		// A peer joined after us. This side creates an ANSWER peer for the first entry, unless a
		// peer already exists, which is reported as error 13.
		@Override
		public void onConnectPeer(final JSONObject[] peers) {
		    
		    if (isAborted) return;
		    
			PlayRTCLogger.debugTo((byte) 3, logTag, "PlayRTCChannelingListener status[CHL_ONCONNECT_PEER]");

			state = 7;

			if (peerSession.getPeer() != null) {

				PlayRTCLogger.error(logTag, "Peer Count[%d]", peers.length);
				if (eventListener != null)
					eventListener.onError("", state, 13);

			} else {

				JSONObject peerJson = null;
				String peerId = "";
				String peerUid = "";
				JSONObject env = null;

				// Only the first announced peer is used; any further entries are ignored.
				peerJson = peers[0];

				try {
					peerId = peerJson.getString("id");
					if (peerJson.has("uid")) peerUid = peerJson.getString("uid");
					if (peerJson.has("env")) env = peerJson.getJSONObject("env");

					peerSession.setPeerId(peerId);
					peerSession.setPeerUid(peerUid);
					
	                if (env != null) {
	                    SDKEnvInfo envInfo = peerSession.getEnvInfo();
	                    
	                    try {
	                        envInfo.setPlatformType(env.has("platformType") ? env.getString("platformType") : "");
	                        envInfo.setNetworkType(env.has("networkType") ? env.getString("networkType") : "");
	                        if (env.has("browser")) {
	                            JSONObject browser = env.getJSONObject("browser");
	                            envInfo.setBrowserType(browser.has("name") ? browser.getString("name") : "");
	                            envInfo.setBrowserVersion(browser.has("version") ? browser.getString("version") : "");   
	                        }

	                        if (env.has("sdk")) {
	                            JSONObject sdk = env.getJSONObject("sdk");
	                            envInfo.setSdkType(sdk.has("type") ? sdk.getString("type") : "");
	                            envInfo.setSdkVersion(sdk.has("version") ? sdk.getString("version") : "");  
	                        }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
	                }

				} catch (JSONException e) {
				}

				PlayRTCLogger.debugTo((byte) 3, logTag, "WebRTCPeer create peerId[%s] peerUid[%s] type[%s]", peerId, peerUid, PeerType.ANSWER+"");
				
				final WebRTCPeer peer = peerManager.createPeerSession(peerId, PeerType.ANSWER);
				peerSession.setPeer(peer);
				peerSession.setState(IceConnectionState.NONE);
						
				peer.setListener(peerEventListener);
				peer.setLocalStream(peerManager.getLocalStream());

				if (channelConfig.getConfig().isRingEnable() == false) {

					state = 23;
					PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[SGL_BEGIN]...");

					PlayRTCLogger.debugTo((byte) 3, logTag, "PlayRTCChannelingListener WebRTCPeer[%s][%s].......", peerId, peer.getPeerType()+"" );

					final LinkedList iceServers = peerManager.getIceServers();
					// The peer was requested as ANSWER, so its connection is normally built in
					// onSdpReceived when the offer arrives.
					if (peer.getPeerType() == PeerType.OFFER) {
						final String pId = peerId;
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								PlayRTCDataConfigImpl dataOptions = (PlayRTCDataConfigImpl) channelConfig.getConfig().data;
								peer.createPeerConnection(peerManager.getPeerConnectionFactory(), iceServers, dataOptions.isEnable(), useRtpDataChannels);
								peer.createLocalDescription();
								
                                if (eventListener != null) eventListener.onStatus(pId, 24);
							}
						});
					}
				}

			}
		}

		@Override
		public void onOtherPeers(final JSONObject[] peers) {

		    // Other peers are only logged and recorded in state; no peer is created for them.
		    if (isAborted) return;
		    
			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_OTHER] [%s] ", peers.toString());

			state = 18;
		}

		@Override
		public void onReconnectPeer(JSONObject message) {

			state = 10;

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_ONRECONNECT_PEER][%s]", message.toString());
		}

		// Reply to the adapter reconnect. On the UI thread it restarts health checks, which were
		// stopped while offline. When needIceUpdate is set, the helper is present and no custom
		// ICE servers are configured, it asks the helper for fresh TURN servers, and
		// IceUpdateListener handles the reply.
		@Override
		public void onReconnect(final JSONObject[] peers) {

			state = 9;

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListener status[CHL_ONRECONNECT][%s] ", peers.toString());


			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					PlayRTCLogger.debugTo((byte) 3, logTag, "onReconnect [%s]updateIce.............", peers.toString());
		            
					startHealthCheck();
					if (needIceUpdate) {
    					PlayRTCICEServerConfigImpl iceConfig = (PlayRTCICEServerConfigImpl) channelConfig.getConfig().iceServers;
    					if (serviceHelper != null && iceConfig.hasCustomServers() == false) {
    						PlayRTCLogger.debugTo((byte) 3, logTag, "PlayRTCConnector send updateNagTurn");

    						String nagRestUrl = iceConfig.getNagRestUrl();
    						String userName = iceConfig.getUserName();
    						String authToken = iceConfig.getAuthToken();

    						serviceHelper.updateNagTurn(nagRestUrl, "v1", userName, authToken,
    								new IceUpdateListener(ChannelConnector.this, iceConfig));
    					}
					}
				}
			});
		}

		// The other side left the channel. The message is passed on as the peer id to close, so
		// any non-empty message closes the session peer.
		@Override
		public void onChannelDisconnected(String message) {

			state = 22;

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListenerstatus[CHL_ONCLOSE][%s]...", message);

			if (channelClosed == true) return;
			if (eventListener != null) eventListener.onOtherDisconnectChannel(message);
			closePeer(message);
		}

		// The message is used as the peer id, and closePeer only needs it to be non-empty.
		@Override
		public void onPeerClose(String message) {

			PlayRTCLogger.info(logTag, "PlayRTCChannelingListenerstatus onPeerClose[%s]", message);
			closePeer(message);
		}

		@Override
		public void onNetworkDisconnect() {
			PlayRTCLogger.info(logTag, "PlayRTCChannelingListenerstatus Network onDisconnect....");
		}
	};


	/**
	 * IWebRTCPeerEvent
	 */
	private PeerListener peerEventListener = new PeerEventListener(this);

	/**
	 * Remote peer of the channel and its streams
	 */
	final class PeerSession {
		/**
		 * Remote peer id from the server, compared by PeerEventListener with the id of every peer
		 * event.
		 */
		private String peerId = null;
		private String peerUid = null;
		private SDKEnvInfo envInfo = null;
		/**
		 * NONE until PeerEventListener records a change. COMPLETED is stored as CONNECTED, so
		 * moving between the two is not treated as a change.
		 */
		private IceConnectionState state = IceConnectionState.NONE;
		private PlayRTCData data = null;
		private PlayRTCMedia media = null;
		private PeerSession linkedSession = null;
		private WebRTCPeer peer = null;
		private boolean dataReady = false;
		/**
		 * False until the first CONNECTED state, which PeerEventListener reports as 33 rather than
		 * 34.
		 */
		private boolean initiated = false;

		public PeerSession() {
			envInfo = new SDKEnvInfo();
		}

		public final SDKEnvInfo getEnvInfo() {
			return envInfo;
		}

		public final void setState(IceConnectionState state) {
			this.state = state;
		}

		public final void setPeer(WebRTCPeer peer) {
			this.peer = peer;
		}

		public final void setData(PlayRTCData data) {
			this.data = data;
		}

		public final void setMedia(PlayRTCMedia media) {
			this.media = media;
		}

		public final void setPeerId(String peerId) {
			this.peerId = peerId;
		}

		public final String getPeerId() {
			return peerId;
		}

		public final void setPeerUid(String peerUid) {
			this.peerUid = peerUid;
		}

		public final String getPeerUid() {
			return peerUid;
		}

		public final void markDataReady() {
			dataReady = true;
		}

		public final PlayRTCData getData() {
			return data;
		}

		public final PlayRTCMedia getMedia() {
			return media;
		}

		public final WebRTCPeer getPeer() {
			return peer;
		}

		public final IceConnectionState getState() {
			return state;
		}

		public final boolean isInitiated() {
			return initiated;
		}

		public final void markInitiated() {
			initiated = true;
		}
	}
    
}
