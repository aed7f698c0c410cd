/*
 * Handles the reply to the TURN refresh that onReconnect requests. The first TURN server found in
 * the reply replaces the configured ones; the ICE config is then re-applied to the peer factory,
 * and the new server list is pushed to the live peer. A failed request is only logged. A reply
 * without "data" is ignored, and a malformed one is printed and dropped.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

final class IceUpdateListener implements PlayRTCServiceHelperListener {

    final ChannelConnector connector;
    
    /**
     * This is the same ICE config object that channelConfig's config holds, so changing it here
     * changes what setIceServers reads later.
     */
    private final PlayRTCICEServerConfigImpl iceServers;

    IceUpdateListener(ChannelConnector connector, PlayRTCICEServerConfigImpl iceServers) {
        this.connector = connector;
        this.iceServers = iceServers;
    }

    @Override
    public void onServiceHelperFail(int statusCode, String statusLine, Object requestInfo) {
        PlayRTCLogger.error(ChannelConnector.logTag, "PlayRTCConnector onupdateNagTurn Fail[%d][%s]", statusCode, statusLine);
    }

    @Override
    public void onServiceHelperResponse(int statusCode, String statusLine, Object requestInfo, final JSONObject responseData) {

        if (!responseData.has("data")) return;
        
        try {
            PlayRTCLogger.info(ChannelConnector.logTag, "PlayRTCConnector onupdateNagTurn[%s]", String.valueOf(statusCode));
            
            JSONObject data         = responseData.getJSONObject("data");
            // A missing "turnserver" object throws, and the catch below ends the update without
            // changes.
            JSONObject turnServer   = data.getJSONObject("turnserver");

            if (turnServer.has("turnIp") && turnServer.has("turnPort")) {
                String ip      = turnServer.getString("turnIp");
                String port    = turnServer.getString("turnPort");
                String turnId  = turnServer.has("turnId") ? turnServer.getString("turnId") : "";
                String turnPw  = "";
                if (turnServer.has("turnPw")) turnPw        = turnServer.getString("turnPw");

                if (ip != null) {

                    // A turnIp of H and a turnPort of P give the URL "turn:H:P"; a missing turnId
                    // or turnPw becomes an empty string.
                    String turnUrl = String.format("turn:%s:%s", ip, port);
                    iceServers.clearTurnServers();
                    iceServers.addTurnServer(turnUrl, turnId, turnPw);

                    // The factory's ICE list is rebuilt from the changed config, and then read
                    // back for the peer.
                    connector.peerManager.setIceServers( connector.channelConfig.getConfig() );
                    
                    LinkedList iceList = connector.peerManager.getIceServers();
                    PlayRTCLogger.info(ChannelConnector.logTag, "onReconnect updateIce.............");

                    // Without a live peer, the new servers take effect only for peer connections
                    // created later.
                    if (connector.peerSession.getPeer() != null) {
                        connector.peerSession.getPeer().updateIce(iceList, connector.useRtpDataChannels);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
