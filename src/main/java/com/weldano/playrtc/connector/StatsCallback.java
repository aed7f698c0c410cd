/*
 * Receives the peer's stats after an ICE connect and picks the local candidate type from the
 * candidate pair reports. It then posts StatsReportRunnable on the UI thread, which sends the
 * report.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.util.android.ThreadUtils;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

final class StatsCallback implements StatsObserver {

    final StatsRunnable runnable;
    
    private final WebRTCPeer  peer;
    private final long        startTime;

    StatsCallback(StatsRunnable runnable, WebRTCPeer peer, long startTime) {
        this.runnable = runnable;
        this.peer = peer;
        this.startTime = startTime;
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        String candidateType = "";

        // A pair whose active flag reads "false" is read no further. For the other pairs,
        // googLocalCandidateType is taken as the value, and a later pair overwrites an earlier
        // one. When no pair supplies a type, an empty string is sent.
        for (StatsReport report : reports) {
            if (report.type.equals("googCandidatePair")) {

                for (StatsReport.Value value : report.values) {
                    if (value.name.equals("googActiveConnection")) {
                        if (value.value.equals("false")) {
                            break;
                        } 
                    } 
                    else if (value.name.equals("googLocalCandidateType")) {
                        candidateType = value.value;
                        break;
                    }
                }
            }
        }

        ThreadUtils.runOnUiThread(new StatsReportRunnable(this, peer, candidateType, startTime));
    }

}
