package com.weldano.playrtc;

/**
 * The Interface PlayRTCStatsReport is to report of the statistic indicator between the local and the peer.
 */
public interface PlayRTCStatsReport {

    /**
     * Local video frame height.
     *
     * @return int
     */
    int getLocalFrameHeight();
    /**
     * Local video frame width.
     *
     * @return int
     */
    int getLocalFrameWidth();
    /**
     * Local frame rate.
     *
     * @return int
     */
    int getLocalFrameRate();
    /**
     * Remote video frame height.
     *
     * @return int
     */
    int getRemoteFrameHeight();
    /**
     * Remote video frame width.
     *
     * @return int
     */
    int getRemoteFrameWidth();
    /**
     * Remote frame rate.
     *
     * @return int
     */
    int getRemoteFrameRate();
    /**
     * The maximum bandwidth for transmission.
     *
     * @return int
     */
    int getAvailableSendBandwidth();
    /**
     * The maximum bandwidth for reception.
     *
     * @return int
     */
    int getAvailableReceiveBandwidth();
    /**
     * Send Video packet loss.
     *
     * @return RatingValue
     */
    RatingValue getLocalVideoFractionLost();
    /**
     * Send Audio packet loss rate.
     *
     * @return RatingValue
     */
    RatingValue getLocalAudioFractionLost();
    /**
     * Receive Video packet loss rate.
     *
     * @return RatingValue
     */
    RatingValue getRemoteVideoFractionLost();
    /**
     * Receive Audio packet loss rate.
     *
     * @return RatingValue
     */
    RatingValue getRemoteAudioFractionLost();
    /**
     * Total packet loss rate.
     *
     * @return RatingValue
     */
    RatingValue getFractionRating();
    /**
     * Round trip time.
     *
     * @return int
     */
    int getRtt();
    /**
     * Round trip time rating.
     *
     * @return RatingValue
     */
    RatingValue getRttRating();
    /**
     * Local network information.
     *
     * @return the local candidate
     */
    String getLocalCandidate();
    /**
     * Remote network information.
     *
     * @return the remote candidate
     */
    String getRemoteCandidate();

    /**
     * The Interface RatingValue is the statistic indicator.
     */
    public interface RatingValue {
        /**
         * The value.
         *
         * @return value
         */
        float getValue();

        /**
         * The Level.
         *
         * @return level
         */
        int getLevel();
    }

}
