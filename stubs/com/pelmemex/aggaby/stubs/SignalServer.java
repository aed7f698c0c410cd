/*
 * Signalling side of the channel server replacement (see ChannelServer, which starts it): a WebSocket
 * server (Java-WebSocket) over TLS on 127.0.0.1 with ChannelServer's run-time key, at the channelUrl the REST side
 * hands out (wss://localhost:<port>/signal/<channelId>). It relays the messages laid out in the SDK's
 * MessageBuilder: connect/reconnect (checked against the token the REST side issued), on_connect / on_reconnect to
 * the peer already there, sdp and candidate with id = the sender, ready -> on_ready and the on_ready answer -> ready
 * res, userdefined -> on_userdefined, disconnect (close to that peer, on_close to the others), delete (close to
 * everyone, channel gone), health. At most two peers a channel; a dropped socket gives the others on_close. A peer
 * that leaves frees its seat on the REST list; a channel nobody is in any more is dropped.
 */
package com.pelmemex.aggaby.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, for each channel id, a map from peer id to open socket, and attaches a Seat to each
 * socket so later messages know its channel and, after a successful connect, its peer id. Every
 * message and close is handled while holding the ChannelServer's lock, because join and leave read
 * and edit that server's channel, token and peer maps as well as this one. A socket counts as
 * connected only while the map still holds that very socket under its id, so a socket replaced by
 * a reconnect gets the 40105 reply, and its close does not evict the newer socket. start blocks
 * for up to ten seconds until onStart fires, so the server is running before ChannelServer hands
 * out channelUrls.
 */
class SignalServer extends WebSocketServer {
    private final ChannelServer rest;
    private final Map<String, Map<String, WebSocket>> live = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** A socket's place: [channelId from the URL, own peer id once connected]. */
    private static final class Seat {
        final String channel;
        String id;

        Seat(String channel) {
            this.channel = channel;
        }
    }

    private SignalServer(ChannelServer rest) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.rest = rest;
    }

    static SignalServer start(ChannelServer rest, SSLContext ssl) throws InterruptedException {
        SignalServer server = new SignalServer(rest);
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("signalling server did not start");
        return server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        conn.setAttachment(new Seat(path.substring(path.lastIndexOf('/') + 1)));
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Seat seat = conn.getAttachment();
        synchronized (rest) {
            Map<String, WebSocket> members = live.get(seat.channel);
            if (seat.id != null && members != null && members.get(seat.id) == conn) leave(seat.channel, seat.id);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Seat seat = conn.getAttachment();
        try {
            JSONObject m = new JSONObject(text);
            String command = m.optString("command"), type = m.optString("commandType");
            synchronized (rest) {
                Map<String, WebSocket> members = live.get(seat.channel);
                if (type.equals("req") && (command.equals("connect") || command.equals("reconnect"))) {
                    join(conn, seat, m, command);
                } else if (seat.id == null || members == null || members.get(seat.id) != conn) {
                    send(conn, reply(command, "40105", "not connected to a channel"));
                } else if (command.equals("health")) {
                    send(conn, reply(command, "20001", "ok"));
                } else if (type.equals("req") && (command.equals("sdp") || command.equals("candidate"))) {
                    send(members.get(m.optString("targetId")), m.put("id", seat.id));
                } else if (type.equals("req") && command.equals("ready")) {
                    send(members.get(m.optString("targetId")), message("on_ready", "req").put("targetId", seat.id));
                } else if (type.equals("res") && command.equals("on_ready")) {
                    send(members.get(m.optString("targetId")), reply("ready", "20001", "")
                            .put("status", m.optString("status")).put("targetId", seat.id));
                } else if (type.equals("req") && command.equals("userdefined")) {
                    JSONArray targets = m.optJSONArray("targetIds");
                    for (int i = 0; targets != null && i < targets.length(); i++) {
                        send(members.get(targets.optString(i)), message("on_userdefined", "req")
                                .put("targetId", seat.id).put("userData", m.optString("userData")));
                    }
                } else if (type.equals("req") && command.equals("disconnect")) {
                    String target = m.optString("targetId", "").isEmpty() ? seat.id : m.getString("targetId");
                    WebSocket left = members.get(target);
                    if (left != null) {
                        send(left, message("close", "req").put("id", target));
                        leave(seat.channel, target);
                    }
                } else if (type.equals("req") && command.equals("delete")) {
                    for (Map.Entry<String, WebSocket> member : members.entrySet()) {
                        send(member.getValue(), message("close", "req").put("id", member.getKey()));
                    }
                    live.remove(seat.channel);
                    rest.channels.remove(seat.channel);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /** connect / reconnect: checks channel, token and room, tells the peers there, then answers the newcomer. */
    private void join(WebSocket conn, Seat seat, JSONObject m, String command) throws JSONException {
        JSONObject channel = rest.channels.get(seat.channel);
        JSONObject peer = rest.peersByToken.get(m.optString("token"));
        Map<String, WebSocket> members = live.get(seat.channel);
        if (channel == null || !seat.channel.equals(m.optString("channelId"))) {
            send(conn, reply(command, "40104", "channel not found: " + seat.channel));
            return;
        }
        if (peer == null || !seat.channel.equals(rest.tokens.get(m.optString("token")))) {
            send(conn, reply(command, "40102", "token not issued for this channel"));
            return;
        }
        JSONArray seats = channel.getJSONArray("peers");
        boolean seated = false;
        for (int i = 0; i < seats.length(); i++) seated |= seats.getJSONObject(i) == peer;
        if ((members != null && members.size() >= ChannelServer.MAX_PEERS) || (!seated && seats.length() >= ChannelServer.MAX_PEERS)) {
            send(conn, reply(command, "40106", "channel is full: " + seat.channel));
            return;
        }
        if (!seated) seats.put(peer);
        if (m.has("env")) peer.put("env", m.get("env"));
        if (m.has("uid") && "none".equals(peer.optString("uid", "none"))) peer.put("uid", m.get("uid"));
        if (members == null) live.put(seat.channel, members = new LinkedHashMap<>());
        JSONArray others = new JSONArray();
        String id = peer.getString("id");
        for (Map.Entry<String, WebSocket> member : members.entrySet()) {
            others.put(info(channel, member.getKey()));
            send(member.getValue(), command.equals("connect")
                    ? message("on_connect", "req").put("others", new JSONArray().put(peer))
                    : message("on_reconnect", "req").put("other", peer));
        }
        members.put(id, conn);
        seat.id = id;
        send(conn, reply(command, "20001", "joined").put("id", id).put("others", others).put("self", peer));
    }

    /** Removes a peer from the channel (socket and seat), gives the others on_close, drops an empty channel. */
    private void leave(String channelId, String id) {
        Map<String, WebSocket> members = live.get(channelId);
        members.remove(id);
        JSONObject channel = rest.channels.get(channelId);
        if (channel != null) {
            JSONArray seats = channel.optJSONArray("peers");
            for (int i = seats.length() - 1; i >= 0; i--) if (id.equals(seats.optJSONObject(i).optString("id"))) seats.remove(i);
            if (seats.length() == 0 && members.isEmpty()) rest.channels.remove(channelId);
        }
        if (members.isEmpty()) live.remove(channelId);
        for (WebSocket other : members.values()) {
            try {
                send(other, message("on_close", "req").put("targetId", id));
            } catch (JSONException ignored) {
            }
        }
    }

    private static JSONObject info(JSONObject channel, String id) throws JSONException {
        JSONArray seats = channel.getJSONArray("peers");
        for (int i = 0; i < seats.length(); i++) if (id.equals(seats.getJSONObject(i).optString("id"))) return seats.getJSONObject(i);
        return new JSONObject().put("id", id);
    }

    private static JSONObject message(String command, String type) throws JSONException {
        return new JSONObject().put("command", command).put("commandType", type);
    }

    private static JSONObject reply(String command, String code, String desc) throws JSONException {
        return message(command, "res").put("code", code).put("desc", desc);
    }

    private static void send(WebSocket conn, JSONObject m) {
        if (conn != null && conn.isOpen()) conn.send(m.toString());
    }
}
