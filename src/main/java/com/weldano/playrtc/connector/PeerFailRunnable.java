/*
 * Sends a connection failure report, with result "400", through the HTTP log. It uses the
 * connector's token, channel, network type, call type and whether video and audio are enabled,
 * stamped with the time it runs. Nothing is sent when the session's peer is already gone.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.PeerType;
import com.weldano.playrtc.util.logging.ConnectReport;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.Date;

final class PeerFailRunnable implements Runnable {

    final PeerEventListener  listener;

    private final String peerId;

    PeerFailRunnable(PeerEventListener listener, String peerId) {
        this.listener = listener;
        this.peerId = peerId;
    }

    @Override
    public void run() {
        
        ChannelConnector connector = listener.connector;
        
        ConnectReport   payload;

        if (connector.peerSession.getPeer() == null) payload = null;
        else {
            PeerType peerType = connector.peerSession.getPeer().getPeerType();
            payload = PlayRTCLogger.newConnectReport();

            PlayRTCVideoConfigImpl videoOptions = (PlayRTCVideoConfigImpl) connector.channelConfig.getConfig().video;
            PlayRTCAudioConfigImpl audioOptions = (PlayRTCAudioConfigImpl) connector.channelConfig.getConfig().audio;

            if (connector.token != null)    payload.setTokenId( connector.token  );
            if (connector.channelId != null)     payload.setChannelId( connector.channelId );
            payload.setNetworkType( connector.channelConfig.getNetworkType() );
            payload.setResultCode("400");
            // An OFFER peer is reported as "callee" and any other type as "caller";
            // StatsReportRunnable uses the same mapping.
            payload.setCallType( peerType == PeerType.OFFER ? "callee" : "caller" );
            payload.setVideoYn( videoOptions.isEnable()? "Y" : "N"  );
            payload.setAudioYn( audioOptions.isEnable()? "Y" : "N"   );
            // The connect time is the moment the failure report is built, and the candidate type
            // is left empty.
            payload.setConnectTime( new Date().getTime() );
            payload.setCandidate( "" );
        }

        if (payload != null) {
            PlayRTCLogger.sendHttpLog( payload.toJson() );
        }
            
    }
}
