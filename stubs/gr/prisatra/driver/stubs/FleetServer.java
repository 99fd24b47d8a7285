package gr.prisatra.driver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the fleet server at https://fleet.example/transfers/, which cannot be had here: a
 * small working server on 127.0.0.1, and the routing that sends the app's https://fleet.example/...
 * connections to it, with the same path (https to other hosts is refused: there is no network
 * here). It holds the driver sessions that a login opens, the bookings that a
 * run or a test gives it, and the positions that the app reports; every answer is computed from
 * them.
 *
 * - driver_poll.php (GET, session cookie): 401 without a valid session, else count (offers,
 *   bookings awaiting the driver and due starts), pending (bookings awaiting the driver), latest_id
 *   (of those), offer_keys (of the open offers), start_due and start_id (an accepted booking whose
 *   start time has come).
 * - history.php (POST action=update_driver_location, lat, lng, session cookie) and
 *   update_driver_location.php (POST token, lat, lng): record the position.
 */
public final class FleetServer {
    public static final String HOST = "fleet.example";
    private static final String PORT_PROPERTY = "fleet.stub.port";
    private static final String SESSION_COOKIE = "PHPSESSID";

    private enum Status { OFFERED, PENDING, ACCEPTED }

    private static final class Booking {
        final Status status;
        final long startAt;

        Booking(Status status, long startAt) {
            this.status = status;
            this.startAt = startAt;
        }
    }

    static {
        // Once per JVM; the port is read at each connection, so every server started later is
        // reached through the same routing.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost())) throw new IOException("no network for " + url.getHost());
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // Another class loader's copy of this class routes already.
        }
    }

    private final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Long, Booking> bookings = new TreeMap<>();
    private final List<Map<String, String>> positions = new CopyOnWriteArrayList<>();
    private final AtomicInteger polls = new AtomicInteger();

    private FleetServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/transfers/driver_poll.php", this::poll);
        server.createContext("/transfers/history.php", exchange -> record(exchange, true));
        server.createContext("/transfers/update_driver_location.php", exchange -> record(exchange, false));
    }

    public static FleetServer start() throws IOException {
        FleetServer fleet = new FleetServer();
        fleet.server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(fleet.server.getAddress().getPort()));
        return fleet;
    }

    public void stop() {
        server.stop(0);
    }

    /** Opens a driver session: the cookie that the page's login leaves in the WebView. */
    public String login() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return SESSION_COOKIE + "=" + session;
    }

    /** An open offer of a booking to the drivers. */
    public synchronized void offer(long id) {
        bookings.put(id, new Booking(Status.OFFERED, 0L));
    }

    /** A booking given to this driver, awaiting the driver's answer. */
    public synchronized void assign(long id) {
        bookings.put(id, new Booking(Status.PENDING, 0L));
    }

    /** A booking the driver took, due to start at startAt (ms since the epoch). */
    public synchronized void accept(long id, long startAt) {
        bookings.put(id, new Booking(Status.ACCEPTED, startAt));
    }

    /** The booking is done with, or taken by another driver. */
    public synchronized void close(long id) {
        bookings.remove(id);
    }

    public int polls() {
        return polls.get();
    }

    /** Each reported position: its fields, and "endpoint" and "session" (null without one). */
    public List<Map<String, String>> positions() {
        return positions;
    }

    private void poll(HttpExchange exchange) throws IOException {
        polls.incrementAndGet();
        if (session(exchange) == null) {
            answer(exchange, 401, "{\"error\":\"login\"}");
            return;
        }
        int count = 0;
        int pending = 0;
        long latestId = 0L;
        long startId = 0L;
        JSONArray offerKeys = new JSONArray();
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Map.Entry<Long, Booking> entry : bookings.entrySet()) {
                long id = entry.getKey();
                Booking booking = entry.getValue();
                if (booking.status == Status.ACCEPTED) {
                    if (booking.startAt <= now && startId == 0L) {
                        startId = id;
                        count++;
                    }
                    continue;
                }
                count++;
                latestId = Math.max(latestId, id);
                if (booking.status == Status.PENDING) pending++;
                else offerKeys.put("offer-" + id);
            }
        }
        Map<String, Object> json = new HashMap<>();
        json.put("count", count);
        json.put("pending", pending);
        json.put("latest_id", latestId);
        json.put("offer_keys", offerKeys);
        json.put("start_due", startId > 0L ? 1 : 0);
        json.put("start_id", startId);
        answer(exchange, 200, new JSONObject(json).toString());
    }

    private void record(HttpExchange exchange, boolean bySession) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String session = session(exchange);
        boolean valid = bySession
            ? session != null && "update_driver_location".equals(fields.get("action"))
            : fields.get("token") != null && !fields.get("token").isEmpty();
        if (!exchange.getRequestMethod().equals("POST") || !valid || fields.get("lat") == null || fields.get("lng") == null) {
            answer(exchange, bySession && session == null ? 401 : 400, "{\"ok\":false}");
            return;
        }
        fields.put("endpoint", exchange.getRequestURI().getPath().substring("/transfers/".length()));
        fields.put("session", session);
        positions.add(fields);
        answer(exchange, 200, "{\"ok\":true}");
    }

    private String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String cookie : header.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) return pair[1];
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
