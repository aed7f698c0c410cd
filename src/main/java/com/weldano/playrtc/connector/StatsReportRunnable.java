/*
 * Builds the success connect report, with result "200", from the connector's token, channel,
 * network type, call type and whether video and audio are enabled. It adds the connect time taken
 * when ICE connected and the candidate type found in the stats, and sends it through the HTTP log.
 * The connector is reached through the callback, its StatsRunnable and its PeerEventListener.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.PeerType;
import com.weldano.playrtc.util.logging.ConnectReport;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

final class StatsReportRunnable implements Runnable {

    final StatsCallback callback;
    
    private final WebRTCPeer peer;
    private final String    candidateType;
    private final long      startTime;

    StatsReportRunnable(StatsCallback callback, WebRTCPeer peer, String candidateType,
            long startTime) {
        this.callback = callback;
        this.peer = peer;
        this.candidateType = candidateType;
        this.startTime = startTime;
    }

    @Override
    public void run() {

        ChannelConnector connector = callback.runnable.listener.connector;

        // The peer's stats are released before the check, so they are released even when the
        // session's peer is already gone and no report is sent.
        peer.releaseStats();
        if (connector.peerSession.getPeer() == null)
            return;
        
        PeerType        peerType = connector.peerSession.getPeer().getPeerType();
        ConnectReport   payload = PlayRTCLogger.newConnectReport();
        
        PlayRTCVideoConfigImpl videoOptions = (PlayRTCVideoConfigImpl) connector.channelConfig.getConfig().video;
        PlayRTCAudioConfigImpl audioOptions = (PlayRTCAudioConfigImpl) connector.channelConfig.getConfig().audio;
        
        if (connector.token != null)    payload.setTokenId( connector.token  );
        if (connector.channelId != null)     payload.setChannelId( connector.channelId );
        payload.setNetworkType( connector.channelConfig.getNetworkType() );
        payload.setResultCode("200");
        payload.setCallType( peerType == PeerType.OFFER ? "callee" : "caller" );
        payload.setVideoYn( videoOptions.isEnable()? "Y" : "N"  );
        payload.setAudioYn( audioOptions.isEnable()? "Y" : "N"   );
        // The time comes from PeerEventListener at the CONNECTED change, not from when the report
        // is built.
        payload.setConnectTime( startTime );
        payload.setCandidate( candidateType );

        if (payload != null) {
            PlayRTCLogger.sendHttpLog( payload.toJson() );
        }
    }
}
