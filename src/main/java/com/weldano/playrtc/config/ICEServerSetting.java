/*
 * Collects ICE server entries in two lists: servers added by the application through add, and TURN
 * entries rebuilt from server JSON by setIceInfo. getList returns a new list with the
 * application's servers, and only when there are none, the TURN entries instead, so application
 * servers take precedence. setIceInfo clears the TURN list before parsing, so each call replaces
 * the earlier TURN entry.
 */
package com.weldano.playrtc.config;

import com.weldano.playrtc.PlayRTCDefaultIceServer;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ICEServerSetting {
    /**
     * Raw lists that hold PlayRTCDefaultIceServer objects only; the cast in toPrintString relies
     * on that.
     */
    private LinkedList servers = null;
    private LinkedList turnServers = null;

    public ICEServerSetting() {
        servers = new LinkedList();
        turnServers = new LinkedList();
    }

    public synchronized void add(String url, String username, String credential) {
        PlayRTCDefaultIceServer server = new PlayRTCDefaultIceServer();
        server.setUrl(url);
        server.setCredential(credential);
        server.setUsername(username);
        servers.add(server);
    }

    public synchronized LinkedList getList() {
        // A new list is returned so callers cannot change the internal lists, though the server
        // objects inside are shared.
        LinkedList tmpServers = new LinkedList();
        tmpServers.addAll(servers);

        if (servers.size() == 0) {
            tmpServers.addAll(turnServers);
        }

        return tmpServers;
    }

    public synchronized void reset() {
        if (turnServers != null)
            turnServers.clear();
    }

    public synchronized void resetAdd(String url, String username, String credential) {
        PlayRTCDefaultIceServer server = new PlayRTCDefaultIceServer();
        server.setUrl(url);
        server.setCredential(credential);
        server.setUsername(username);
        turnServers.add(server);
    }

    public void setIceInfo(JSONObject objCandidate) throws JSONException {
        // Clearing first means a message without turnserver or turnIp leaves the TURN list empty.
        reset();
        String turnIp = null;
        String turnPort = null;
        String turnId = "";
        String turnPw = "";

        JSONObject objTurn = null;
        if (objCandidate.has("turnserver") == true) {
            objTurn = objCandidate.getJSONObject("turnserver");
        }

        if (objTurn == null) {
            return;
        }
        // Each key is optional: without turnIp nothing is added, and a missing turnId or turnPw
        // stays an empty string.
        if (objTurn.has("turnIp") == true) {
            turnIp = objTurn.getString("turnIp");
        }
        if (objTurn.has("turnPort") == true) {
            turnPort = objTurn.getString("turnPort");
        }
        if (objTurn.has("turnId") == true) {
            turnId = objTurn.getString("turnId");
        }
        if (objTurn.has("turnPw") == true) {
            turnPw = objTurn.getString("turnPw");
        }
        // For example, turnIp "x" with turnPort "3478" becomes "turn:x:3478", and "x" alone
        // becomes "turn:x".
        if (turnIp != null) {
            // Without a port entry the URL carries none, so the default TURN port applies.
            resetAdd(turnPort != null ? String.format("turn:%s:%s", turnIp, turnPort) : "turn:" + turnIp, turnId, turnPw);
        }
    }

    public String toPrintString() {
        StringBuilder sb = new StringBuilder();
        LinkedList iceServers = this.getList();
        int len = iceServers.size();
        for (int i = 0; i < len; i++) {
            PlayRTCDefaultIceServer item = (PlayRTCDefaultIceServer) iceServers.get(i);
            // Entries are appended one after another with no separator between them.
            sb.append("url[" + item.getUrl()).append("] ");
            sb.append("username[" + item.getUsername()).append("] ");
            // credential 값은 출력 문자열에 남기지 않는다.
            String credential = item.getCredential();
            sb.append("credential[" + (credential == null || credential.isEmpty() ? "" : "****")).append("]");
        }
        return sb.toString();
    }
}
