/*
 * Holds video and audio constraint values as strings, starting at a fixed 640x480 frame, 15 to 30
 * frames per second, 2500 kbps, and all four audio filters set to "true". Callers either pick a
 * frame preset or set the minimum and maximum size, frame rates and bitrate one at a time, then
 * read each value back through a getter as text. The aspect ratio fields follow the frame size:
 * presets write fixed ratio strings, while the size setters compute width divided by height.
 */
package com.weldano.playrtc.config;

public class ConstraintSetting {
    private String videoMinFrameWidth = "640";
    private String videoMinFrameHeight = "480";
    private String videoMinAspectRatio = "1.3333334";
    private String videoMaxFrameWidth = "640";
    private String videoMaxFrameHeight = "480";
    private String videoMaxAspectRatio = "1.3333334";
    private String videoMaxFrameRate = "30";
    private String videoMinFrameRate = "15";
    /**
     * Bitrate default of 2500 kbps; setVideoBitrateKbps replaces it with the integer's text.
     */
    private String videoBitrateKbps = "2500";

    private String googEchoCancellation = "true";
    private String googAutoGainControl = "true";
    private String googNoiseSuppression = "true";
    private String googHighpassFilter = "true";

    /**
     * Each preset writes the same size to both min and max, so the frame is pinned to one
     * resolution. A null preset takes the else branch and restores 640x480.
     */
    public void setVideoFrame(PlayRTCFrame preset) {
        if (preset == PlayRTCFrame.P352x288Frame) {
            this.videoMaxFrameWidth = "352";
            this.videoMaxFrameHeight = "288";
            this.videoMinFrameWidth = "352";
            this.videoMinFrameHeight = "288";
            // The ratio string matches 352 / 288 = 1.2222222.
            this.videoMinAspectRatio = "1.2222222";
            this.videoMaxAspectRatio = "1.2222222";
        } else if (preset == PlayRTCFrame.P640x480Frame) {
            this.videoMaxFrameWidth = "640";
            this.videoMaxFrameHeight = "480";
            this.videoMinFrameWidth = "640";
            this.videoMinFrameHeight = "480";
            this.videoMinAspectRatio = "1.3333334";
            this.videoMaxAspectRatio = "1.3333334";
        } else if (preset == PlayRTCFrame.P1280x720Frame) {
            this.videoMaxFrameWidth = "1280";
            this.videoMaxFrameHeight = "720";
            this.videoMinFrameWidth = "1280";
            this.videoMinFrameHeight = "720";
            // The ratio string matches 1280 / 720 = 1.7777778.
            this.videoMinAspectRatio = "1.7777778";
            this.videoMaxAspectRatio = "1.7777778";
        } else {
            this.videoMaxFrameWidth = "640";
            this.videoMaxFrameHeight = "480";
            this.videoMinFrameWidth = "640";
            this.videoMinFrameHeight = "480";
            this.videoMinAspectRatio = "1.3333334";
            this.videoMaxAspectRatio = "1.3333334";
        }
    }

    /**
     * Only the minimum fields change, so the maximum keeps its earlier value whether it is larger
     * or smaller.
     */
    public void setVideoMinFrame(int usrWidth, int usrHeight) {
        this.videoMinFrameWidth = String.valueOf(usrWidth);
        this.videoMinFrameHeight = String.valueOf(usrHeight);
        // The float division is turned into text, for example 1280 and 720 give "1.7777778". A
        // height of 0 gives "Infinity", or "NaN" when the width is 0 too.
        this.videoMinAspectRatio = "" + ((float) usrWidth / usrHeight);
    }

    public void setVideoMinFrameRate(int minFrameRate) {
        this.videoMinFrameRate = String.valueOf(minFrameRate);
    }

    /**
     * Same derivation as setVideoMinFrame, but it writes only the maximum width, height and ratio.
     */
    public void setVideoMaxFrame(int usrWidth, int usrHeight) {
        this.videoMaxFrameWidth = String.valueOf(usrWidth);
        this.videoMaxFrameHeight = String.valueOf(usrHeight);
        this.videoMaxAspectRatio = "" + ((float) usrWidth / usrHeight);
    }

    public void setVideoMaxFrameRate(int maxFrameRate) {
        this.videoMaxFrameRate = String.valueOf(maxFrameRate);
    }

    public void setVideoBitrateKbps(int maxBitrateKbps) {
        this.videoBitrateKbps = String.valueOf(maxBitrateKbps);
    }

    public void setGoogEchoCancellation(boolean isEnable) {
        // String.valueOf gives "true" or "false", the same text form as the defaults, so getters
        // always return one of those two strings for the audio flags.
        this.googEchoCancellation = String.valueOf(isEnable);
    }

    public void setGoogAutoGainControl(boolean isEnable) {
        this.googAutoGainControl = String.valueOf(isEnable);
    }

    public void setGoogNoiseSuppression(boolean isEnable) {
        this.googNoiseSuppression = String.valueOf(isEnable);
    }

    public void setGoogHighpassFilter(boolean isEnable) {
        this.googHighpassFilter = String.valueOf(isEnable);
    }

    public String getVideoMinFrameWidth() {
        return videoMinFrameWidth;
    }

    public String getVideoMinFrameHeight() {
        return videoMinFrameHeight;
    }

    public String getVideoMinAspectRatio() {
        return videoMinAspectRatio;
    }

    public String getVideoMaxFrameWidth() {
        return videoMaxFrameWidth;
    }

    public String getVideoMaxFrameHeight() {
        return videoMaxFrameHeight;
    }

    public String getVideoMaxAspectRatio() {
        return videoMaxAspectRatio;
    }

    public String getVideoMaxFrameRate() {
        return videoMaxFrameRate;
    }

    public String getVideoMinFrameRate() {
        return videoMinFrameRate;
    }

    public String getVideoBitrateKbps() {
        return videoBitrateKbps;
    }

    public String getGoogEchoCancellation() {
        return googEchoCancellation;
    }

    public String getGoogAutoGainControl() {
        return googAutoGainControl;
    }

    public String getGoogNoiseSuppression() {
        return googNoiseSuppression;
    }

    public String getGoogHighpassFilter() {
        return googHighpassFilter;
    }

    public enum PlayRTCFrame {
        P352x288Frame, P640x480Frame, P1280x720Frame
    }
}
