/*
 * Working replacement of the channel server (REST side) that the call SDK (com.weldano.playrtc)
 * reaches at PlayRTCEnvironment's base URL. HTTPS on localhost with a self-signed key made at run time by
 * keytool; start(port) sets javax.net.ssl.trustStore so this JVM trusts it, and playrtc.serverUrl so the SDK
 * uses it. Channels live in memory and exist only because clients created them. Any project key / licence
 * header is accepted; only the tokens issued here are the server's own. Routes under {base} = /v3/playrtc:
 *   POST /channels/channel            create; body {"channel":{"channelName"}} or {"channelName"}, "peer":{"uid"}
 *   POST /channels/channel/{id}       connect (join) an existing channel; body "peer":{"uid"} optional
 *     both answer {channelId, channelName, status, peer:{id,uid}, token:{tokenId,expiredTime},
 *                  configuration:{channelUrl:"wss://localhost:{signal port}/signal/{id}", nagRestUrl:{base}}}
 *   GET  /channels                    {"channels":[{channelId, channelName, status, peerCount}]}
 *   GET  /channels/channel/{id}       one channel with its peers
 *   GET  /channels/search?f=CHANNEL_NAME|CHANNEL_ID&q=   bare array of channels (name: contains, any case)
 *   GET  /channels/channel/{id}/peers and .../peers/peer/{peerId}
 *   POST /stat records the report (a tokenId in it must be one issued here); GET /stat lists the records.
 * status is READY while a channel has room (fewer than 2 peers), else BUSY. Errors: {"error":{"code","message"}}.
 * start also starts the signalling side (SignalServer) that channelUrl names, on its own port.
 */
package com.pelmemex.aggaby.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the REST side of a two-peer call service from three shared maps: channels by id, the
 * channel id each issued token belongs to, and the peer object each token names. start builds one
 * PKCS12 key per JVM, or reloads it from the system properties it set earlier, then starts
 * SignalServer before this server takes requests, because join writes that server's port into
 * every channelUrl. handle strips the base path, splits the rest on '/' and dispatches while
 * holding this object's lock, the same lock SignalServer takes, so the two sides edit the shared
 * maps one at a time. A thrown Failure becomes its own status and code; any other exception
 * becomes 400 with code 40001.
 */
public class ChannelServer {
    public static final String BASE_PATH = "/v3/playrtc";
    static final int MAX_PEERS = 2;

    private static String runningBaseUrl;
    /** TLS with the key made here; its certificate also names the phone-map host that TravelServer serves over https. */
    static SSLContext ssl;
    final Map<String, JSONObject> channels = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, JSONObject> peersByToken = new LinkedHashMap<>();
    private final List<JSONObject> stats = new ArrayList<>();
    private final String baseUrl;
    private final int port;
    private SignalServer signal;

    private ChannelServer(int port) {
        this.port = port;
        this.baseUrl = "https://localhost:" + port + BASE_PATH;
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 = the one already started here, else any free port), points this JVM
     * at it and returns its base URL. The key is made once per JVM (kept under channelServer.keyStore), so every
     * server started here stays trusted.
     */
    public static synchronized String start(int port) throws Exception {
        if (port == 0 && runningBaseUrl != null) return runningBaseUrl;
        String keyPath = System.getProperty("channelServer.keyStore");
        if (keyPath == null) {
            File dir = Files.createTempDirectory("channel-server").toFile();
            File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
            String pass = UUID.randomUUID().toString();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,dns:www.phonemap.example,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", pass, "-keypass", pass).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = load(keys.getPath(), pass.toCharArray());
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("channel-server", ks.getCertificate("server"));
            try (FileOutputStream out = new FileOutputStream(trust)) { ts.store(out, pass.toCharArray()); }
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", pass);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("channelServer.keyStore", keyPath = keys.getPath());
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = load(keyPath, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ChannelServer server = new ChannelServer(http.getAddress().getPort());
        server.signal = SignalServer.start(server, ssl);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "channel-server"); t.setDaemon(true); return t; }));
        http.start();
        System.setProperty("playrtc.serverUrl", server.baseUrl);
        return runningBaseUrl = server.baseUrl;
    }

    private static KeyStore load(String path, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(path)) { ks.load(in, pass); }
        return ks;
    }

    public static void main(String[] args) throws Exception {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Channel server at " + url + "  (trust store: " + System.getProperty("javax.net.ssl.trustStore")
                + ", password " + System.getProperty("javax.net.ssl.trustStorePassword") + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : path;
            String[] part = path.replaceAll("/+$", "").split("/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            boolean post = "POST".equals(ex.getRequestMethod());
            synchronized (this) {
                if (path.equals("/stat")) {
                    JSONObject report = new JSONObject(body.isEmpty() ? "{}" : body);
                    String token = report.optString("tokenId", "");
                    if (post && !token.isEmpty() && !tokens.containsKey(token)) throw new Failure(401, "40102", "token not issued here");
                    if (post) stats.add(report);
                    reply = post ? new JSONObject().put("code", "20001").put("message", "recorded") : new JSONObject().put("stats", new JSONArray(stats));
                } else if (part.length == 2 && part[1].equals("channels")) {
                    JSONArray list = new JSONArray();
                    for (JSONObject c : channels.values()) list.put(summary(c));
                    reply = new JSONObject().put("channels", list);
                } else if (part.length == 3 && part[2].equals("search")) {
                    reply = search(ex.getRequestURI().getRawQuery());
                } else if (part.length == 3 && part[2].equals("channel") && post) {
                    JSONObject req = new JSONObject(body.isEmpty() ? "{}" : body);
                    JSONObject ch = req.optJSONObject("channel");
                    String name = ch != null ? ch.optString("channelName", "") : req.optString("channelName", "");
                    String id = UUID.randomUUID().toString().substring(0, 8);
                    channels.put(id, new JSONObject().put("channelId", id).put("channelName", name)
                            .put("peers", new JSONArray()).put("createdTime", System.currentTimeMillis()));
                    reply = join(channels.get(id), req);
                } else if (part.length >= 4 && part[2].equals("channel")) {
                    JSONObject c = channels.get(part[3]);
                    if (c == null) throw new Failure(404, "40104", "channel not found: " + part[3]);
                    if (part.length == 4) {
                        reply = post ? join(c, new JSONObject(body.isEmpty() ? "{}" : body)) : withStatus(new JSONObject(c.toString()), c);
                    } else if (part.length == 5 && part[4].equals("peers")) {
                        reply = new JSONObject().put("channelId", part[3]).put("peers", c.getJSONArray("peers"));
                    } else if (part.length == 7 && part[4].equals("peers") && part[5].equals("peer")) {
                        reply = null;
                        JSONArray peers = c.getJSONArray("peers");
                        for (int i = 0; i < peers.length(); i++) if (peers.getJSONObject(i).getString("id").equals(part[6])) reply = peers.getJSONObject(i);
                        if (reply == null) throw new Failure(404, "40105", "peer not found: " + part[6]);
                    } else throw new Failure(404, "40401", "unknown uri: " + path);
                } else throw new Failure(404, "40401", "unknown uri: " + path);
            }
        } catch (Failure f) {
            status = f.status;
            reply = error(f.code, f.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = error("40001", "bad request: " + e.getMessage());
        }
        try {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {
            ex.close();
        }
    }

    private JSONObject join(JSONObject c, JSONObject req) throws Exception {
        JSONArray peers = c.getJSONArray("peers");
        if (peers.length() >= MAX_PEERS) throw new Failure(409, "40106", "channel is full: " + c.getString("channelId"));
        JSONObject peerReq = req.optJSONObject("peer");
        String token = UUID.randomUUID().toString();
        JSONObject peer = new JSONObject().put("id", UUID.randomUUID().toString().substring(0, 8))
                .put("uid", peerReq != null ? peerReq.optString("uid", "none") : "none")
                .put("env", req.optJSONObject("env") != null ? req.getJSONObject("env") : new JSONObject());
        peers.put(peer);
        tokens.put(token, c.getString("channelId"));
        peersByToken.put(token, peer);
        String id = c.getString("channelId");
        return withStatus(new JSONObject().put("channelId", id).put("channelName", c.getString("channelName")), c)
                .put("peer", new JSONObject().put("id", peer.getString("id")).put("uid", peer.getString("uid")))
                .put("token", new JSONObject().put("tokenId", token).put("expiredTime", "86400"))
                .put("configuration", new JSONObject().put("channelUrl", "wss://localhost:" + signal.getPort() + "/signal/" + id).put("nagRestUrl", baseUrl));
    }

    private JSONArray search(String rawQuery) throws Exception {
        Map<String, String> query = TravelServer.query(rawQuery);
        String f = query.getOrDefault("f", ""), q = query.getOrDefault("q", "");
        if (!f.equals("CHANNEL_NAME") && !f.equals("CHANNEL_ID")) throw new Failure(400, "40001", "unknown search field: " + f);
        JSONArray found = new JSONArray();
        for (JSONObject c : channels.values()) {
            boolean hit = f.equals("CHANNEL_ID") ? c.getString("channelId").equals(q)
                    : c.getString("channelName").toUpperCase(Locale.ROOT).contains(q.toUpperCase(Locale.ROOT));
            if (hit) found.put(summary(c));
        }
        return found;
    }

    private static JSONObject summary(JSONObject c) throws JSONException {
        return withStatus(new JSONObject().put("channelId", c.getString("channelId")).put("channelName", c.getString("channelName"))
                .put("peerCount", c.getJSONArray("peers").length()), c);
    }

    private static JSONObject withStatus(JSONObject out, JSONObject c) throws JSONException {
        return out.put("status", c.getJSONArray("peers").length() < MAX_PEERS ? "READY" : "BUSY");
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
