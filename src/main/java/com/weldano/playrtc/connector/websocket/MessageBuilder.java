/*
 * Holds the session's user id, channel id, token and project id set through the setters, and
 * stamps them onto each request it builds. It also reads single fields back out of parsed
 * messages. The setters must run before the builders, because request reads the fields at build
 * time; Android's org.json drops a key whose put value is null, so a field still unset is simply
 * missing from the message. buildSdp and buildCandidate are static and take token and ids as
 * arguments, so they never carry channelId. Every method can throw JSONException.
 */
package com.weldano.playrtc.connector.websocket;

import com.weldano.playrtc.SDKEnvInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and reads the signalling messages. Layout: one flat JSON object per text frame, every
 * field at the top level:
 * <pre>
 * command      connect | reconnect | on_connect | on_reconnect | ready | on_ready | others | sdp |
 *              candidate | userdefined | on_userdefined | on_p2pclose | disconnect | delete | close |
 *              on_close | health
 * commandType  "req" | "res"
 * channelId, token          sent by the client on every request it builds here (not on sdp/candidate)
 * id           client requests: the sender's own peer id (once known); server messages: the
 *              receiver's id (connect/reconnect res, close req) or the sender's (sdp, candidate req)
 * uid          connect req: the user id the client joins with ("none" when it has none)
 * env          {platformType, networkType, browser{name,version}, sdk{type,version}}
 * code, desc   on every res: code "20001" is success, other codes are errors (desc says why)
 * targetId     the other peer (ready, on_ready, disconnect, on_close, on_userdefined, on_p2pclose)
 * targetIds    userdefined req: the receivers;   userData: the payload string
 * status       on_ready res / ready res: "yes" accepts, anything else rejects
 * type, sdp    sdp req: "offer" | "answer" and the description {type, sdp}
 * candidate    candidate req: {type:"candidate", sdpMLineIndex, sdpMid, candidate}
 * others       array of peers {id, uid, env} already in the channel; other: one such peer; self: own peer
 * </pre>
 */
public class MessageBuilder {
    /**
     * Written into the "id" field of every request built through request().
     */
    private String userId = null;
    private String channelId = null;
    private String token = null;
    /**
     * Only read by buildConnect.
     */
    private String projectId = null;

    public MessageBuilder() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public JSONObject parse(String text) throws JSONException {
        // Throws JSONException when the text is not a single JSON object, for example a bare
        // array.
        return new JSONObject(text);
    }

    public String getString(JSONObject json, String key) throws JSONException {
        // Throws when the key is missing or null; non-string values come back in string form.
        return json.getString(key);
    }

    public String getText(JSONObject json, String key) throws JSONException {
        // The only lenient reader: a missing key yields "" instead of an exception.
        return json.optString(key, "");
    }

    public String getId(JSONObject json, String key) throws JSONException {
        // Same strict lookup as getString, as are getValue and getPeerId below.
        return json.getString(key);
    }

    public String getValue(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }

    public String getPeerId(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }

    public JSONObject[] getOthers(JSONObject json) throws JSONException {
        // Returns null, not an empty array, when "others" is absent or not an array.
        JSONArray array = json.optJSONArray("others");
        if (array == null) return null;
        JSONObject[] others = new JSONObject[array.length()];
        // An element that is not an object makes getJSONObject throw; for example, [{"id":"a"}, 5]
        // fails at index 1 and nothing is returned.
        for (int i = 0; i < others.length; i++) others[i] = array.getJSONObject(i);
        return others;
    }

    public JSONObject getOther(JSONObject json) throws JSONException {
        // Strict, unlike getSelf: a message without "other" throws instead of returning null.
        return json.getJSONObject("other");
    }

    public JSONObject getSelf(JSONObject json) throws JSONException {
        return json.optJSONObject("self");
    }

    public JSONObject getSdp(JSONObject json) throws JSONException {
        return json.getJSONObject("sdp");
    }

    public JSONObject getCandidate(JSONObject json) throws JSONException {
        return json.getJSONObject("candidate");
    }

    /**
     * The two fields every message starts with; all builders begin here.
     */
    private static JSONObject message(String command, String commandType) throws JSONException {
        return new JSONObject().put("command", command).put("commandType", commandType);
    }

    private JSONObject request(String command, String commandType) throws JSONException {
        // Adds the session fields on top of message(); used by every non-static builder.
        return message(command, commandType).put("channelId", channelId).put("token", token).put("id", userId);
    }

    private static JSONObject env(SDKEnvInfo env) throws JSONException {
        // The browser and sdk values are nested objects, while platformType and networkType stay
        // at the env level.
        return new JSONObject().put("platformType", env.getPlatformType()).put("networkType", env.getNetworkType())
                .put("browser", new JSONObject().put("name", env.getBrowserType()).put("version", env.getBrowserVersion()))
                .put("sdk", new JSONObject().put("type", env.getSdkType()).put("version", env.getSdkVersion()));
    }

    public JSONObject buildConnect(SDKEnvInfo env) throws JSONException {
        // The uid value is taken from the projectId field.
        return request("connect", "req").put("uid", projectId).put("env", env(env));
    }

    public JSONObject buildReconnect(SDKEnvInfo env) throws JSONException {
        return request("reconnect", "req").put("env", env(env));
    }

    public JSONObject buildEvent(String command) throws JSONException {
        // Answers the given server command with a "res" and the fixed success code "20001"; no
        // desc is added.
        return request(command, "res").put("code", "20001");
    }

    public JSONObject buildDeleteChannel() throws JSONException {
        return request("delete", "req");
    }

    public JSONObject buildDisconnect(String peerId) throws JSONException {
        // targetId names the single peer to disconnect.
        return request("disconnect", "req").put("targetId", peerId);
    }

    public static JSONObject buildSdp(String token, String userId, String peerId, String sdpType, JSONObject sdp) throws JSONException {
        // Targets one peer and needs no MessageBuilder state, so it can be called without an
        // instance.
        return message("sdp", "req").put("token", token).put("id", userId).put("targetId", peerId).put("type", sdpType).put("sdp", sdp);
    }

    public static JSONObject buildCandidate(String token, String userId, String peerId, JSONObject candidate) throws JSONException {
        return message("candidate", "req").put("token", token).put("id", userId).put("targetId", peerId).put("candidate", candidate);
    }

    public JSONObject buildUserDefined(String[] peerIds, String data) throws JSONException {
        JSONArray targets = new JSONArray();
        // The receivers keep the order of peerIds; an empty array gives an empty targetIds, and a
        // null array throws NullPointerException here.
        for (String id : peerIds) targets.put(id);
        return request("userdefined", "req").put("targetIds", targets).put("userData", data);
    }

    public JSONObject buildReady(String peerId) throws JSONException {
        return request("ready", "req").put("targetId", peerId);
    }

    public JSONObject buildPeerResponse(String peerId, boolean accept) throws JSONException {
        // accept true sends status "yes", false sends "no"; the code is always the success code.
        return request("on_ready", "res").put("code", "20001").put("targetId", peerId).put("status", accept ? "yes" : "no");
    }

    public JSONObject buildHealthCheck() throws JSONException {
        // Carries only the shared request fields.
        return request("health", "req");
    }
}
