/*
 * Receives events from the session's WebRTCPeer and acts on them for its ChannelConnector. It
 * turns ICE and signaling state changes and peer errors into numeric status and error callbacks,
 * and sends local SDP and candidates through the channel adapter. It wraps remote streams and data
 * channels for the listener. On ICE connect it starts the chain StatsRunnable, StatsCallback and
 * StatsReportRunnable, which sends a success report; on ICE failure PeerFailRunnable sends a
 * failure report.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.IceConnectionState;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.IceGatheringState;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.PeerListener;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.SignalingState;
import com.weldano.playrtc.datachannel.DataChannelSender;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.stream.transfer.MediaImpl;
import com.weldano.playrtc.stream.transfer.PlayRTCDataImpl;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.Date;

import org.json.JSONObject;
import org.webrtc.MediaStream;

final class PeerEventListener implements PeerListener {

    final ChannelConnector connector;
    
    PeerEventListener(ChannelConnector connector) {
        this.connector = connector;
    }
    
    /**
     * Marks the remote media closed; mediaCallback then clears it from the session.
     */
    @Override
    public void onRemoteStreamRemoved(String peerId) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onRemovedMediaStream peerId[%s]", peerId);
        
        MediaImpl mediaStream = ((MediaImpl) connector.peerSession.getMedia());
        if (mediaStream != null) mediaStream.notifyClosed();
    }

    /**
     * Maps peer error 1 to (29, 29), 2 to (30, 31), 3 to (31, 32) and 4 to (46, 38) on the
     * listener. Other codes are ignored.
     */
    @Override
    public void onError(String peerId, int errorCode, String message) {
        
        if (peerId == null || peerId.length() == 0) peerId = "";
        connector.getPeerUid();

        if (errorCode == 1) {
            PlayRTCLogger.error(ChannelConnector.logTag, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)", 
                    "29", 
                    "29", 
                    peerId, 
                    connector.state, 
                    errorCode, 
                    message
            );
            
            if (connector.eventListener != null)
                connector.eventListener.onError( peerId, 29, 29 );
        }
        else if (errorCode == 2) {

            PlayRTCLogger.error(ChannelConnector.logTag, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)", 
                    "30", 
                    "31", 
                    peerId, 
                    connector.state, 
                    errorCode, 
                    message
            );

            if (connector.eventListener != null)
                connector.eventListener.onError( peerId, 30, 31 );
        }
        else if (errorCode == 3) {

            PlayRTCLogger.error(ChannelConnector.logTag, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)", 
                    "31", 
                    "32", 
                    peerId, 
                    connector.state, 
                    errorCode, 
                    message
            );

            if (connector.eventListener != null)
                connector.eventListener.onError( peerId, 31, 32 );
        }
        else if (errorCode == 4) {
            PlayRTCLogger.error(ChannelConnector.logTag, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)", 
                    "46", 
                    "38", 
                    peerId, 
                    connector.state, 
                    errorCode, 
                    message
            );

            if (connector.eventListener != null)
                connector.eventListener.onError( peerId, 46, 38 );
        }
    }
    
    @Override
    public void onIceStateChanged(String peerId, IceConnectionState newState) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onPeerConnectionChange peerId[%s] newState["+newState+"]", peerId);

        String peerUid = connector.getPeerUid(); 
        
        // Events for a peer other than the session's are ignored.
        if (connector.eventListener == null || !connector.peerSession.getPeerId().equals(peerId)) return;
        
        int net = 0;
        
        // CHECKING gives 32, CONNECTED and COMPLETED give 34, DISCONNECTED gives 37 and FAILED
        // gives 36; any other state leaves net at 0.
        if (newState == IceConnectionState.CHECKING)            	net = 32;
        else if (newState == IceConnectionState.CONNECTED)          net = 34;
        else if (newState == IceConnectionState.COMPLETED)      { net = 34; newState = IceConnectionState.CONNECTED; }
        else if (newState == IceConnectionState.DISCONNECTED)       net = 37;
        else if (newState == IceConnectionState.FAILED)         	net = 36;

        // On a real change the new state is stored. A trace: CHECKING reports 32; the first
        // CONNECTED reports 33; a later DISCONNECTED reports 37; CONNECTED again reports 34.
        if (connector.peerSession.getState() != newState) {
            connector.peerSession.setState(newState);

            if (newState == IceConnectionState.CONNECTED) {
                int status = 34;
                // Only the first connection of the session reports 33, and only it is flagged as
                // initiated.
                if (!connector.peerSession.isInitiated()) {
                    status = 33;
                    connector.peerSession.markInitiated();
                }
                connector.eventListener.onStatus(peerId, status);
                
                WebRTCPeer peer = connector.peerSession.getPeer();
                long connectTime = new Date().getTime();
                // The connect time is taken now and later sent in the success report built from
                // the peer's stats.
                ThreadUtils.runOnUiThread(new StatsRunnable(this, peer,  connectTime));
                return;
            }
            else if (newState == IceConnectionState.FAILED) {
            	// A failure is reported as error (36, 30), and a failure report is sent on the UI
            	// thread.
            	connector.eventListener.onError(peerId, 36, 30);
            	ThreadUtils.runOnUiThread(new PeerFailRunnable(this, peerId));
            	return;
            }    
        }
        else {

            // An unchanged CONNECTED or DISCONNECTED state is reported again as 34 or 37; other
            // repeated states are dropped.
            if (newState == IceConnectionState.CONNECTED || newState == IceConnectionState.DISCONNECTED) {
                if (newState != IceConnectionState.CONNECTED)
                    newState = IceConnectionState.DISCONNECTED;                      
            }
            else return;
        }
        
        connector.eventListener.onStatus(peerId, net);
    }
    
    @Override
    public void onIceGatheringChanged(String peerId, IceGatheringState newState) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onIceGatheringChange peerId[%s] newState["+newState+"]", peerId);
        
    }
    
    @Override
    public void onSignalingChanged(String peerId, SignalingState newState) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onSignalingChange peerId[%s] newState["+newState+"]", peerId);

        if (connector.eventListener == null) return;
        
        int signal;
        
        // Local offer or provisional answer gives 30, remote offer or provisional answer gives 31;
        // stable and other states report nothing.
        if ( newState == SignalingState.HAVE_LOCAL_OFFER || newState == SignalingState.HAVE_LOCAL_PRANSWER )        
            signal = 30;
        else if ( newState == SignalingState.HAVE_REMOTE_OFFER || newState == SignalingState.HAVE_REMOTE_PRANSWER ) 
            signal = 31;
        else return;
        
        if (connector.peerSession.getPeerId().equals(peerId) && connector.eventListener != null)
            connector.eventListener.onStatus(peerId, signal);
    }
    
    @Override
    public void onDataChannel(String peerId, DataChannelSender sender) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onDataChannelReady peerId[%s] label[%s])", peerId, sender.getChannelLabel() );

        String peerUid = connector.getPeerUid();
        
        // The data channel is wrapped and handed on only for the session's peer, so that closePeer
        // can clear it later.
        if (connector.peerSession.getPeerId().equals(peerId)) {
            
            connector.peerSession.markDataReady();
            PlayRTCDataImpl data = new PlayRTCDataImpl(connector.channelConfig, peerId, peerUid, sender, connector.dataChannelObserver);

            if (connector.peerSession.getPeerId().equals(peerId))
                connector.peerSession.setData(data);

            if (connector.eventListener != null) connector.eventListener.onData(peerId, data);
        }
    }
    
    @Override
    public void onLocalDescription(String peerId, String sdpType, JSONObject message) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onNeedToSendSdp peerId[%s] sdpType[%s] sdp[%s]", peerId, sdpType, message.toString());

        // The local offer or answer goes straight to the other side through the adapter.
        connector.state = 25;
        connector.channelAdapter.sendSdp( peerId, sdpType, message);        
    }

    @Override
    public void onIceCandidate(String peerId, JSONObject candidate) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onNeedToSendCandidate peerId[%s] candidate[%s]", peerId, candidate.toString());
        
        connector.state = 27;
        // Candidates found after the adapter is gone are dropped.
        if (connector.channelAdapter != null) connector.channelAdapter.sendCandidate( peerId, candidate );
    }
    
    @Override
    public void onRemoteStream(String peerId, MediaStream stream) {
        
        PlayRTCLogger.info(ChannelConnector.logTag, "IWebRTCPeerEvent onNeedToAddMediaStream peerId[%s] mediaStream[REMOTE_MEDIA]", peerId);

        String peerUid = connector.getPeerUid();
        
        if (peerUid == null) peerUid = "";
        
        // Remote media is wrapped and stored only while a listener exists; the stored media is
        // what closePeer and onRemoteStreamRemoved mark closed.
        if (connector.eventListener != null) {
            MediaImpl media = new MediaImpl(stream, peerId, peerUid, PlayRTCMedia.MediaSource.Remote, connector.mediaCallback);
            connector.peerSession.setMedia(media);
            connector.eventListener.onMedia(peerId, media);
        }
    }

}
