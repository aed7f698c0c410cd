/*
 * Tracks which camera is selected, with the front camera enabled by default.
 */
package com.weldano.playrtc.config;

/**
 * Video Setting 관련 설정값이 담겨있는 Class
 *
 */
public class VideoSetting {
    private boolean frontCameraEnable = true;
    private boolean backCameraEnable = false;

    public VideoSetting() {
    }

    public boolean isBackCameraEnable() {
        return backCameraEnable;
    }

    public boolean isFrontCameraEnable() {
        return frontCameraEnable;
    }

    public void setBackCameraEnable(boolean backCameraEnable) {
        this.backCameraEnable = backCameraEnable;
        // Enabling one camera turns the other off, but disabling one does not turn the other on,
        // so both can end up false.
        if (backCameraEnable == true)
            this.frontCameraEnable = false;
    }

    public void setFrontCameraEnable(boolean frontCameraEnable) {
        this.frontCameraEnable = frontCameraEnable;
        if (frontCameraEnable == true)
            this.backCameraEnable = false;
    }
}
