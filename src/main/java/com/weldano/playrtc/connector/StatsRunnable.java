/*
 * First step of the success report chain: asks the connected peer for its stats and passes the
 * connect time on to StatsCallback.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

final class StatsRunnable implements Runnable {

    final PeerEventListener  listener;

    private final WebRTCPeer  peer;
    private final long        startTime;

    StatsRunnable(PeerEventListener listener, WebRTCPeer peer, long startTime) {
        this.listener = listener;
        this.peer = peer;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Without a peer no stats are requested, and no success report follows.
        if (peer == null) return;
        
        StatsCallback callback = new StatsCallback(this, peer, startTime);
        peer.getStats(callback);
    }
}
