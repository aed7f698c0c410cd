/*
 * Samples WebRTC statistics from a peer on a fixed timer and turns each result into a snapshot
 * delivered to an observer on the UI thread. start schedules a SamplingTask, whose run asks the
 * peer for stats with this collector as the callback. onComplete then reads the candidate-pair,
 * ssrc and VideoBwe reports into a new StatsSnapshot. Packet and loss counters from the previous
 * callback are kept in fields, so each snapshot carries loss for one interval only, and start
 * resets them. StatsSnapshot rates losses against the environment's loss-rating lists and rates
 * RTT by fixed thresholds, returning each result as a Rating.
 */
package com.weldano.playrtc.util;

import com.weldano.playrtc.LossRating;
import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.PlayRTCStatsReport;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.util.android.ThreadUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Acts as the StatsObserver for every sampling request, so all callbacks share the
 * previous-counter fields below; calling start again restarts them from zero.
 */
public final class RtcStatsCollector implements StatsObserver {
    private Timer timer = null;
    private PlayRTCStatsReportObserver observer = null;
    /**
     * Cumulative counts from the previous callback, one packets/lost pair per direction and media
     * kind; onComplete subtracts them from the new counts and then overwrites them.
     */
    private int prevSentPackets = 0;
    private int prevSentLost = 0;
    private int prevAudioSentPackets = 0;
    private int prevAudioSentLost = 0;
    private int prevRecvPackets = 0;
    private int prevRecvLost = 0;
    private int prevAudioRecvPackets = 0;
    private int prevAudioRecvLost = 0;

    public RtcStatsCollector() {
    }

    /**
     * Cancels only the sampling timer; observer and counters are left as they are, so a stats
     * request already issued can still complete and reach the observer.
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void start(
            final WebRTCPeer connection,
            final long ms,
            final PlayRTCStatsReportObserver observer) {
        // A null peer leaves any running timer in place and keeps the previous observer.
        if (connection == null) {
            return;
        }

        this.observer = observer;

        // Any earlier schedule is cancelled so that only one timer drives the callbacks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Clamps the period to at least 2000 ms: 500 gives 2000, while 5000 stays 5000.
        long interval = (ms < 2000) ? 2000 : ms;

        // With the counters at zero, the first snapshot's loss covers everything the peer has
        // counted so far rather than one interval.
        resetPrevCounters();
        timer = new Timer();
        SamplingTask task = new SamplingTask(connection);
        // The first sample is taken one interval after start, then every interval on the Timer
        // thread.
        timer.scheduleAtFixedRate(task, interval, interval);
    }

    private void resetPrevCounters() {
        prevSentPackets = 0;
        prevSentLost = 0;
        prevAudioSentPackets = 0;
        prevAudioSentLost = 0;
        prevRecvPackets = 0;
        prevRecvLost = 0;
        prevAudioRecvPackets = 0;
        prevAudioRecvLost = 0;
    }

    @Override
    public final void onComplete(StatsReport[] reports) {
        // A fresh snapshot per callback, so the one posted to the UI thread is never changed by a
        // later callback.
        final StatsSnapshot snapshot = new StatsSnapshot();
        int sentPackets    = 0;
        int sentPacketsLost  = 0;
        int audioSentPackets  = 0;
        int audioSentPacketsLost  = 0;
        int recvPackets    = 0;
        int recvPacketsLost  = 0;
        int audioRecvPackets    = 0;
        int audioRecvPacketsLost  = 0;

        // Every numeric value read below must be an integer string, since Integer.parseInt throws
        // on anything else and that ends this callback before the observer is reached.
        for (StatsReport r : reports) {
            if (r.type.equals("googCandidatePair")) {
                // Only a pair flagged googActiveConnection true is copied. If none is, the
                // candidates stay empty and rtt stays 0; if several are, the last one read wins.
                boolean active = false;
                String localType = "";
                String remoteType = "";
                String rttStr = "0";

                for (StatsReport.Value v : r.values) {
                    if (v.name.equals("googActiveConnection")) {
                        if (v.value.equals("true")) {
                            active = true;
                        }
                    } else if (v.name.equals("googLocalCandidateType")) {
                        localType = v.value;
                    } else if (v.name.equals("googRemoteCandidateType")) {
                        remoteType = v.value;
                    } else if (v.name.equals("googRtt")) {
                        rttStr = v.value;
                    }
                }
                if (active) {
                    snapshot.setLocalCandidate(localType);
                    snapshot.setRemoteCandidate(remoteType);
                    snapshot.setRtt(Integer.parseInt(rttStr));
                }
            } else if (r.type.equals("ssrc")) {
                // The direction comes from the id suffix: ids ending in send are outgoing, and all
                // others are incoming.
                boolean isSend = r.id.endsWith("send");
                // A track counts as video only when it reports a frame width; any ssrc without one
                // is treated as audio.
                boolean isVideoTrack = false;
                int tmpPackets = 0;
                int tmpPacketsLost = 0;

                for (StatsReport.Value v : r.values) {
                    if (isSend) {
                        if (v.name.equals("googFrameWidthSent")) {
                            snapshot.setLocalFrameWidth(Integer.parseInt(v.value));
                            isVideoTrack = true;
                        } else if (v.name.equals("googFrameHeightSent")) {
                            snapshot.setLocalFrameHeight(Integer.parseInt(v.value));
                        } else if (v.name.equals("googFrameRateSent")) {
                            snapshot.setLocalFrameRate(Integer.parseInt(v.value));
                        } else if (v.name.equals("packetsSent")) {
                            tmpPackets = Integer.parseInt(v.value);
                        } else if (v.name.equals("packetsLost")) {
                            tmpPacketsLost = Integer.parseInt(v.value);
                        }
                    } else {
                        if (v.name.equals("googFrameWidthReceived")) {
                            snapshot.setRemoteFrameWidth(Integer.parseInt(v.value));
                            isVideoTrack = true;
                        } else if (v.name.equals("googFrameHeightReceived")) {
                            snapshot.setRemoteFrameHeight(Integer.parseInt(v.value));
                        } else if (v.name.equals("googFrameRateReceived")) {
                            snapshot.setRemoteFrameRate(Integer.parseInt(v.value));
                        } else if (v.name.equals("packetsReceived")) {
                            tmpPackets = Integer.parseInt(v.value);
                        } else if (v.name.equals("packetsLost")) {
                            tmpPacketsLost = Integer.parseInt(v.value);
                        }
                    }
                }
                // Each ssrc report overwrites the totals for its direction and kind, so with two
                // tracks of the same kind only the last one's counts are used.
                if (isVideoTrack) {
                    if (isSend) {
                        sentPackets = tmpPackets;
                        sentPacketsLost = tmpPacketsLost;
                    } else {
                        recvPackets = tmpPackets;
                        recvPacketsLost = tmpPacketsLost;
                    }
                } else {
                    if (isSend) {
                        audioSentPackets = tmpPackets;
                        audioSentPacketsLost = tmpPacketsLost;
                    } else {
                        audioRecvPackets = tmpPackets;
                        audioRecvPacketsLost = tmpPacketsLost;
                    }
                }
            }
            // Checked separately from the chain above; the type names differ, so a report still
            // matches at most one branch.
            if (r.type.equals("VideoBwe")) {
                for (StatsReport.Value v : r.values) {
                    if (v.name.equals("googAvailableSendBandwidth")) {
                        snapshot.setAvailableSendBandwidth(Integer.parseInt(v.value));
                    } else if (v.name.equals("googAvailableReceiveBandwidth")) {
                        snapshot.setAvailableReceiveBandwidth(Integer.parseInt(v.value));
                    }
                }
            }
        }
        // Loss fractions over the last interval, scaled to 0..255.
        float localVideoFractionLost = 0;
        // For example, previous totals of 1000 sent and 10 lost, and now 1200 and 14, give diffs
        // of 200 and 4, so 255 × 4 / 200 = 5.1. A zero packet diff leaves the fraction at 0
        // instead of dividing by zero.
        int sentPacketsIntervalDiff = sentPackets - prevSentPackets;
        int sentPacketsLostIntervalDiff = sentPacketsLost - prevSentLost;
        if (sentPacketsIntervalDiff != 0) {
            localVideoFractionLost = (255.0f * ((sentPacketsLostIntervalDiff * 1.0f) / (sentPacketsIntervalDiff * 1.0f)));
        }

        float localAudioFractionLost = 0;
        int audioSentPacketsIntervalDiff = audioSentPackets - prevAudioSentPackets;
        int audioSentPacketsLostIntervalDiff = audioSentPacketsLost - prevAudioSentLost;
        if (audioSentPacketsIntervalDiff != 0) {
            localAudioFractionLost = (255.0f * ((audioSentPacketsLostIntervalDiff * 1.0f) / (audioSentPacketsIntervalDiff * 1.0f)));
        }

        // The incoming side works the same way, with counts taken from packetsReceived and the
        // lost totals of the receive ssrc.
        float remoteVideoFractionLost = 0;
        int recvPacketsIntervalDiff = recvPackets - prevRecvPackets;
        int recvPacketsLostIntervalDiff = recvPacketsLost - prevRecvLost;
        if (recvPacketsIntervalDiff != 0) {
            remoteVideoFractionLost = (255.0f * ((recvPacketsLostIntervalDiff * 1.0f) / (recvPacketsIntervalDiff * 1.0f)));
        }

        float remoteAudioFractionLost = 0;
        int audioRecvPacketsIntervalDiff = audioRecvPackets - prevAudioRecvPackets;
        int audioRecvPacketsLostIntervalDiff = audioRecvPacketsLost - prevAudioRecvLost;
        if (audioRecvPacketsIntervalDiff != 0) {
            remoteAudioFractionLost = (255.0f * ((audioRecvPacketsLostIntervalDiff * 1.0f) / (audioRecvPacketsIntervalDiff * 1.0f)));
        }

        snapshot.setLocalVideoFractionLost(localVideoFractionLost);
        snapshot.setLocalAudioFractionLost(localAudioFractionLost);
        snapshot.setRemoteVideoFractionLost(remoteVideoFractionLost);
        snapshot.setRemoteAudioFractionLost(remoteAudioFractionLost);

        // Stored only after all four fractions are computed, so each diff uses the previous
        // callback's totals. A counter absent from this callback is stored as 0, which makes the
        // next diff the whole new total.
        prevSentPackets = sentPackets;
        prevSentLost = sentPacketsLost;
        prevAudioSentPackets = audioSentPackets;
        prevAudioSentLost = audioSentPacketsLost;
        prevRecvPackets = recvPackets;
        prevRecvLost = recvPacketsLost;
        prevAudioRecvPackets = audioRecvPackets;
        prevAudioRecvLost = audioRecvPacketsLost;

        // The snapshot reaches the observer on the UI thread through ThreadUtils.runOnUiThread;
        // the observer field is read again when that runnable executes.
        if (observer != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    observer.onStatsReport(snapshot);
                }
            });
        }
    }

    /**
     * Runs on the Timer thread. Each tick issues one stats request whose result arrives in the
     * enclosing collector's onComplete.
     */
    public final class SamplingTask extends TimerTask {
        private WebRTCPeer connection = null;

        public SamplingTask(final WebRTCPeer connection) {
            super();
            this.connection = connection;
        }

        @Override
        public final void run() {
            if (connection != null) {
                connection.getStats(RtcStatsCollector.this);
            }
        }
    }

    /**
     * Holds one callback's values; fields not found in the reports keep their defaults of an empty
     * string or 0.
     */
    public final class StatsSnapshot implements PlayRTCStatsReport {
        private String localCandidate = "";
        private String remoteCandidate = "";
        private int localFrameWidth = 0;
        private int localFrameHeight = 0;
        private int remoteFrameWidth = 0;
        private int remoteFrameHeight = 0;
        private int localFrameRate = 0;
        private int remoteFrameRate = 0;
        private int availableSendBandwidth = 0;
        private int availableReceiveBandwidth = 0;
        private int rtt = 0;
        private float localAudioFractionLost = 0;
        private float localVideoFractionLost = 0;
        private float remoteAudioFractionLost = 0;
        private float remoteVideoFractionLost = 0;

        public StatsSnapshot() {
        }

        /**
         * Walks the first five entries of the list, which must hold at least five, and returns the
         * level of the first whose inclusive min..max range contains the value. Overlapping ranges
         * resolve to the earlier entry. With no match, it returns a Rating whose level and value
         * are both 0.
         */
        private Rating findRating(ArrayList lossRating, float lossValue) {
            for (int i = 0; i < 5; i++) {
                LossRating rating = ((LossRating) lossRating.get(i));
                if (lossValue >= rating.getMinValue() && lossValue <= rating.getMaxValue()) {
                    // The Rating constructor halves the value, so a loss of 5.1 is reported by
                    // getValue as 2.55.
                    return new Rating(rating.getLevel(), lossValue);
                }
            }
            return new Rating();
        }

        public final void setRemoteFrameWidth(int remoteFrameWidth) {
            this.remoteFrameWidth = remoteFrameWidth;
        }

        public final void setLocalAudioFractionLost(float localAudioFractionLost) {
            this.localAudioFractionLost = localAudioFractionLost;
        }

        public final void setLocalFrameWidth(int localFrameWidth) {
            this.localFrameWidth = localFrameWidth;
        }

        public final void setLocalCandidate(String localCandidate) {
            this.localCandidate = localCandidate;
        }

        public final void setLocalVideoFractionLost(float localVideoFractionLost) {
            this.localVideoFractionLost = localVideoFractionLost;
        }

        public final void setLocalFrameHeight(int localFrameHeight) {
            this.localFrameHeight = localFrameHeight;
        }

        public final void setRemoteCandidate(String remoteCandidate) {
            this.remoteCandidate = remoteCandidate;
        }

        public final void setRemoteAudioFractionLost(float remoteAudioFractionLost) {
            this.remoteAudioFractionLost = remoteAudioFractionLost;
        }

        public final void setRemoteVideoFractionLost(float remoteVideoFractionLost) {
            this.remoteVideoFractionLost = remoteVideoFractionLost;
        }

        public final void setRemoteFrameHeight(int remoteFrameHeight) {
            this.remoteFrameHeight = remoteFrameHeight;
        }

        public final void setLocalFrameRate(int frameRate) {
            this.localFrameRate = frameRate;
        }

        public final void setRemoteFrameRate(int frameRate) {
            this.remoteFrameRate = frameRate;
        }

        public final void setAvailableSendBandwidth(int availableSendBandwidth) {
            this.availableSendBandwidth = availableSendBandwidth;
        }

        public final void setAvailableReceiveBandwidth(int availableReceiveBandwidth) {
            this.availableReceiveBandwidth = availableReceiveBandwidth;
        }


        public final void setRtt(int rtt) {
            this.rtt = rtt;
        }

        @Override
        public final int getAvailableReceiveBandwidth() {
            return availableReceiveBandwidth;
        }

        @Override
        public final int getAvailableSendBandwidth() {
            return availableSendBandwidth;
        }

        /**
         * Rates the remote video loss against the video list, giving the same result as
         * getRemoteVideoFractionLost.
         */
        @Override
        public final PlayRTCStatsReport.RatingValue getFractionRating() {
            return findRating(PlayRTCEnvironment.getVideoLossRatings(), remoteVideoFractionLost);
        }

        @Override
        public final PlayRTCStatsReport.RatingValue getLocalAudioFractionLost() {
            // Audio losses are rated against the getAudioLossRatings list, and video losses against
            // getVideoLossRatings.
            return findRating(PlayRTCEnvironment.getAudioLossRatings(), localAudioFractionLost);
        }

        @Override
        public final String getLocalCandidate() {
            return localCandidate;
        }

        @Override
        public final int getLocalFrameHeight() {
            return localFrameHeight;
        }

        @Override
        public final int getLocalFrameRate() {
            return localFrameRate;
        }

        @Override
        public final int getLocalFrameWidth() {
            return localFrameWidth;
        }

        @Override
        public final PlayRTCStatsReport.RatingValue getLocalVideoFractionLost() {
            return findRating(PlayRTCEnvironment.getVideoLossRatings(), localVideoFractionLost);
        }

        @Override
        public final PlayRTCStatsReport.RatingValue getRemoteAudioFractionLost() {
            return findRating(PlayRTCEnvironment.getAudioLossRatings(), remoteAudioFractionLost);
        }

        @Override
        public final String getRemoteCandidate() {
            return remoteCandidate;
        }

        @Override
        public final int getRemoteFrameHeight() {
            return remoteFrameHeight;
        }

        @Override
        public final int getRemoteFrameRate() {
            return remoteFrameRate;
        }

        @Override
        public final int getRemoteFrameWidth() {
            return remoteFrameWidth;
        }

        @Override
        public final PlayRTCStatsReport.RatingValue getRemoteVideoFractionLost() {
            return findRating(PlayRTCEnvironment.getVideoLossRatings(), remoteVideoFractionLost);
        }

        @Override
        public final int getRtt() {
            return rtt;
        }

        /**
         * The thresholds apply to rtt / 2 in integer arithmetic: rtt 850 gives 425, which is level
         * 4, and rtt 399 gives 199, which is level 1. The Rating then stores half of rtt as its
         * value, so 850 is reported as 425.0.
         */
        @Override
        public final RatingValue getRttRating() {
            return rtt / 2 >= 500.f ? new Rating(5, (float) rtt) : rtt / 2 >= 400.f ? new Rating(4, (float) rtt)
                    : rtt / 2 >= 300.f ? new Rating(3, (float) rtt) : rtt / 2 >= 200 ? new Rating(2, (float) rtt)
                    : new Rating(1, (float) rtt);
        }

    }

    /**
     * Pairs a level with a value. The two-argument constructor stores half the value it is given,
     * while the no-argument one leaves both at 0.
     */
    public final class Rating implements PlayRTCStatsReport.RatingValue {
        private int level = 0;
        private float value = 0;


        public Rating() {
            super();
        }

        public Rating(int level, float value) {
            this.level = level;
            this.value = value / 2;
        }

        @Override
        public final int getLevel() {
            return level;
        }

        @Override
        public final float getValue() {
            return value;
        }
    }

}
