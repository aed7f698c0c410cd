/*
 * Receives the adapter's results: either a parsed JSON body with its status, or a failure with a
 * status and message.
 */
package com.weldano.playrtc.connector.servicehelper;

import org.json.JSONObject;

public interface PlayRTCServiceHelperListener {

  public void onServiceHelperResponse(int statusCode, String statusText, Object userData, JSONObject body);
  public void onServiceHelperFail(int statusCode, String statusText, Object userData);
  
}
