/*
 * Gathers the ICE server list for a connection from two sources: servers the caller adds through
 * add(), and a TURN server filled in from the server reply via clearTurnServers and addTurnServer.
 * getIceServers chooses between the two lists, and describe prints whichever list it chose.
 * parseNagRestUrl and parseAuthData store strings from the reply JSON, which PlayRTCConfigImpl
 * passes in.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCICEServerConfig;
import com.weldano.playrtc.PlayRTCDefaultIceServer;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ICE 서버 연결시 사용되는 환경 구성을 구현한 클래스
 */
public class PlayRTCICEServerConfigImpl extends PlayRTCICEServerConfig {

    private String nagRestUrl = "";
    /**
     * Kept unless parseAuthData finds an "authExpires" value in the reply.
     */
    private String authExpires = "84600";
    private String authToken = "";
    private String userName = "";

    /**
     * Once add() sets this flag, it stays true for the object's lifetime, since no code shown
     * resets it.
     */
    private boolean customServersAdded = false;

    private LinkedList customServers = null;
    private LinkedList turnServers = null;

    /**
     * 기본 생성자
     */
    public PlayRTCICEServerConfigImpl() {
        customServers = new LinkedList();
        turnServers = new LinkedList();
    }

    /**
     * Caller-added servers take precedence: TURN servers from the reply are returned only when no
     * custom server exists, and the two lists are never merged. Each call builds a new list, so
     * callers can change it without affecting the stored lists.
     */
    public final LinkedList getIceServers() {

        final LinkedList servers = new LinkedList();

        if (customServers.size() > 0) {

            servers.addAll(customServers);
        } else if (turnServers.size() > 0) {

            servers.addAll(turnServers);
        }

        return servers;
    }

    public final synchronized void addTurnServer(String url, String userName, String credential) {

        final PlayRTCDefaultIceServer server = new PlayRTCDefaultIceServer();
        server.setUrl(url);
        server.setCredential(credential);
        server.setUsername(userName);
        turnServers.add(server);
    }

    public final void parseNagRestUrl(JSONObject configuration) throws JSONException {
        // Throws JSONException when the key is missing, which makes parseConfiguration return
        // false.
        nagRestUrl = configuration.getString("nagRestUrl");
    }

    @Override
    public synchronized void add(String url, String userName, String credential) {

        final PlayRTCDefaultIceServer server = new PlayRTCDefaultIceServer();
        server.setUrl(url);
        server.setCredential(credential);
        server.setUsername(userName);

        customServersAdded = true;
        customServers.add(server);
    }

    /**
     * Only keys that are present overwrite the stored values; the rest keep their previous or
     * default values.
     */
    public final void parseAuthData(JSONObject nag) throws JSONException {
        
        JSONObject data = null;
        if (nag.has("data")) {
            data = nag.getJSONObject("data");
        }

        if (data != null) {
            
            if (data.has("authExpires")) {
                authExpires = data.getString("authExpires");
            }

            if (data.has("authToken")) {
                authToken = data.getString("authToken");
            }

            if (data.has("userName")) {
                userName = data.getString("userName");
            }
        }
    }

    public final boolean hasCustomServers() {
        return customServersAdded;
    }
    
    public final synchronized void clearTurnServers() {
        
        if (turnServers != null) {
            turnServers.clear();
        }
    }

    public final String describe() {

        final StringBuilder description = new StringBuilder();
        // This goes through getIceServers, so the text covers only the list that would actually be
        // used, with credentials included as plain text.
        final LinkedList servers = getIceServers();

        final int len = servers.size();
        for (int i = 0; i < len; i++) {
            final PlayRTCDefaultIceServer server = (PlayRTCDefaultIceServer)servers.get(i);

            description.append("url[" + server.getUrl() + "]")
                    .append(" username[").append(server.getUsername()).append("]")
                    .append(" credential[").append(server.getCredential()).append("]");

        }

        return description.toString();
    }

    public final String getNagRestUrl() {
        return nagRestUrl;
    }

    public final String getAuthToken() {
        return authToken;
    }

    public final String getUserName() {
        return userName;
    }
}
