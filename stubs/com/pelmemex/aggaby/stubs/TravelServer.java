/*
 * Working replacement of the outside servers the app calls over http:// (they can't be reached here):
 * - the tour-information service http://api.visitkorea.or.kr/openapi/service/rest/{Service}/searchKeyword,
 *   /locationBasedList and /detailCommon, plus the image URLs its data names;
 * - the free Wi-Fi service http://www.umanager.kr/nms3/comm/jsonService.do?query=getOpenApInfo;
 * - the phone-map receiver https://www.phonemap.example:8080/phoneMap/phoneMap.
 * The app keeps its URLs: with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<port> (startAsProxy)
 * its requests come here with the absolute URL; the host and path pick the service. Its https:// requests go to
 * https.proxyHost/https.proxyPort, a CONNECT tunnel into an HTTPS twin of this server that uses ChannelServer's
 * key (whose certificate names www.phonemap.example) and so the trust store ChannelServer sets. Data: stubs/travel-data.json
 * (or the file named by -Dtravel.data), read from the project root.
 */
package com.pelmemex.aggaby.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelServer {

    /** Positions the phone-map receiver was sent, each {phoneNum, latitude, longitude, scheme}. */
    public static final List<String[]> positions = Collections.synchronizedList(new ArrayList<>());

    private static HttpServer server;
    private static HttpsServer secure;
    private static ServerSocket tunnel;
    private static JSONObject data;

    public static synchronized int start(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("travel.data", "stubs/travel-data.json"))), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TravelServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    /** Starts the server and sends this JVM's http:// and https:// requests to it (until stop). */
    public static int startAsProxy(int port) throws Exception {
        int p = start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(p));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(startTunnel()));
        return p;
    }

    /** Starts the HTTPS twin and the CONNECT tunnel into it; returns the tunnel's port. */
    static synchronized int startTunnel() throws Exception {
        ChannelServer.start(0);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ChannelServer.ssl));
        secure.createContext("/", TravelServer::handle);
        secure.setExecutor(server.getExecutor());
        secure.start();
        ServerSocket s = tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int target = secure.getAddress().getPort();
        daemon(() -> {
            while (!s.isClosed()) {
                try {
                    Socket client = s.accept();
                    daemon(() -> connect(client, target));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return s.getLocalPort();
    }

    /** Answers one CONNECT request (whatever host it names) and then relays bytes both ways to the HTTPS twin. */
    private static void connect(Socket client, int target) {
        try (Socket c = client; Socket twin = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream in = c.getInputStream();
            // skip the request line and headers, up to the blank line
            for (int last4 = 0, b; last4 != 0x0D0A0D0A && (b = in.read()) >= 0; ) last4 = (last4 << 8) | b;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            Thread up = daemon(() -> relay(c, twin));
            relay(twin, c);
            up.join();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "travel-server-tunnel");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static synchronized void stop() {
        if (secure != null) {
            secure.stop(0);
            try { tunnel.close(); } catch (IOException ignored) { }
        }
        secure = null;
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdown();
        }
        server = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        int tunnelPort = startTunnel();
        System.out.println("TravelServer on 127.0.0.1:" + port + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + tunnelPort + " and the trust store "
                + System.getProperty("javax.net.ssl.trustStore") + " (password " + System.getProperty("javax.net.ssl.trustStorePassword") + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json;charset=UTF-8";
        int code = 200;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            String[] seg = path.split("/");
            if (host.equals("api.visitkorea.or.kr") && path.startsWith("/openapi/service/rest/") && seg.length == 6) {
                // The stub answers every tour-information request with JSON and ignores any _type
                // parameter, unlike the public TourAPI, which answers in XML unless the request
                // asks for JSON with _type=json.
                body = tour(seg[4], seg[5], q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("www.umanager.kr") && "getOpenApInfo".equals(q.get("query"))) {
                body = wifi(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("www.phonemap.example") && path.equals("/phoneMap/phoneMap")) {
                positions.add(new String[]{q.get("phoneNum"), q.get("latitude"), q.get("longitude"), ex instanceof HttpsExchange ? "https" : "http"});
                System.out.println("phoneMap: " + q.get("phoneNum") + " at " + q.get("latitude") + ", " + q.get("longitude"));
                body = "OK".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (isImage("http://" + host + path)) {
                body = png();
                type = "image/png";
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        } catch (RuntimeException | JSONException e) {
            code = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static JSONObject tour(String service, String op, Map<String, String> q) throws JSONException {
        JSONArray places = data.getJSONObject("places").optJSONArray(service);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject p = new JSONObject(places.getJSONObject(i).toString());
            if (op.equals("searchKeyword")) {
                if (p.getString("title").toLowerCase(Locale.ROOT).contains(q.get("keyword").toLowerCase(Locale.ROOT))) found.add(p);
            } else if (op.equals("detailCommon")) {
                if (p.getString("contentid").equals(q.get("contentId"))) found.add(p);
            } else if (op.equals("locationBasedList")) {
                double d = metres(Double.parseDouble(q.get("mapY")), Double.parseDouble(q.get("mapX")), p.getDouble("mapy"), p.getDouble("mapx"));
                if (p.getString("contenttypeid").equals(q.get("contentTypeId")) && d <= Double.parseDouble(q.get("radius"))) found.add(p.put("dist", Math.round(d)));
            } else {
                throw new IllegalArgumentException("unknown operation " + op);
            }
        }
        if (op.equals("locationBasedList")) found.sort((a, b) -> Long.compare(a.optLong("dist"), b.optLong("dist")));
        int rows = q.containsKey("numOfRows") ? Integer.parseInt(q.get("numOfRows")) : 10;
        int total = found.size();
        if (found.size() > rows) found = found.subList(0, rows);
        Object items = "";
        if (found.size() == 1) items = new JSONObject().put("item", found.get(0));
        else if (found.size() > 1) items = new JSONObject().put("item", new JSONArray(found));
        // pageNo is always 1 here and any pageNo in the request is ignored, so a caller asking for
        // a later page gets the first rows again; no serviceKey is checked either, unlike the
        // public TourAPI, which pages by pageNo and refuses requests without a registered service
        // key.
        JSONObject body = new JSONObject().put("items", items).put("numOfRows", rows).put("pageNo", 1).put("totalCount", total);
        JSONObject header = new JSONObject().put("resultCode", "0000").put("resultMsg", "OK");
        return new JSONObject().put("response", new JSONObject().put("header", header).put("body", body));
    }

    private static JSONArray wifi(Map<String, String> q) throws JSONException {
        JSONArray aps = data.getJSONArray("wifi"), found = new JSONArray();
        double lat = Double.parseDouble(q.get("latitudeInput")), lon = Double.parseDouble(q.get("longitudeInput"));
        double km = Double.parseDouble(q.get("KMInput"));
        for (int i = 0; i < aps.length(); i++) {
            JSONObject ap = aps.getJSONObject(i);
            if (metres(lat, lon, ap.getDouble("latitude"), ap.getDouble("longitude")) <= km * 1000) found.put(ap);
        }
        return found;
    }

    private static boolean isImage(String url) throws JSONException {
        JSONObject places = data.getJSONObject("places");
        for (java.util.Iterator<String> it = places.keys(); it.hasNext(); ) {
            JSONArray list = places.getJSONArray(it.next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                if (url.equals(p.optString("firstimage")) || url.equals(p.optString("firstimage2"))) return true;
            }
        }
        return false;
    }

    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++) for (int x = 0; x < 8; x++) img.setRGB(x, y, y < 3 ? 0x3a7bd5 : 0x6ab04c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
