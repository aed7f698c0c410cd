/*
 * Stores values read from server JSON messages: a REST URL through loadRestUrl, and an auth
 * expiry, token and user name through loadData.
 */
package com.weldano.playrtc.config;

import org.json.JSONException;
import org.json.JSONObject;

public final class NagInfo {
    private String restUrl = "";
    private String authExpires = "84600";
    private String authToken = "";
    private String userName = "";
    private boolean loaded = false;

    public final String getRestUrl() {
        return this.restUrl;
    }

    public final void loadRestUrl(JSONObject objMessage) throws JSONException {
        // A missing nagRestUrl throws JSONException and leaves restUrl unchanged.
        this.restUrl = objMessage.getString("nagRestUrl");
    }

    public final void loadData(JSONObject objMessage) throws JSONException {
        JSONObject objData = null;
        // A message without a data key changes nothing, so loaded stays false.
        if (objMessage.has("data") == false) {
            return;
        }
        objData = objMessage.getJSONObject("data");

        if (objData != null) {
            this.loaded = true;
            // Each key is optional and an absent one keeps its earlier value. loaded becomes true
            // as soon as a data object exists, even if it holds none of the three keys.
            if (objData.has("authExpires") == true) {
                this.authExpires = objData.getString("authExpires");
            }
            if (objData.has("authToken") == true) {
                this.authToken = objData.getString("authToken");
            }
            if (objData.has("userName") == true) {
                this.userName = objData.getString("userName");
            }
        }
    }
}
