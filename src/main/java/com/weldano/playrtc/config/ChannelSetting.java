/*
 * Keeps the channel URL read from a server JSON object and a ring flag, which default to an empty
 * string and false until set.
 */
package com.weldano.playrtc.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel 관련 설정 값이 담겨있는 Class
 *
 */
public class ChannelSetting {
    private String url = "";
    private boolean ring = false;

    public String getUrl() {
        return url;
    }

    public boolean isRing() {
        return ring;
    }

    public void setChannelInfo(JSONObject objChannel) throws JSONException {
        // getString throws JSONException when channelUrl is absent, and url then keeps its
        // previous value.
        url = objChannel.getString("channelUrl");
    }

    public void setRing(boolean ring) {
        this.ring = ring;
    }
}
