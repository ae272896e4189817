package stubserver;

// Stands in for the fleet-tracking server the app talks to (the Retrofit services in api/,
// ApiClient and the live WebSocket of OnlineService): a local HTTPS server with a self-signed
// certificate for localhost that answers every call from the data in stubs/server/data.json.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import stubserver.Fleet.Car;
import stubserver.Fleet.Sample;

public final class TrackingServer {
    private static final String PASSWORD = "changeit";
    private static final String COOKIE = "SID";
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HeldCertificate held;

    private final MockWebServer server = new MockWebServer();
    private final Fleet fleet;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<WebSocket> live = new CopyOnWriteArraySet<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tracking-server-live");
        t.setDaemon(true);
        return t;
    });
    private final long intervalMs = Long.getLong("stubserver.liveIntervalMs", 2000);
    private long alarmId = 1000;
    /** Calls ("tool/subtool/action") whose next request fails, or is answered late, as a slow or broken network would. */
    private final Map<String, Long> nextDelayMs = new HashMap<>();
    private final Map<String, Integer> received = new HashMap<>();

    private static final class Session {
        final Fleet.User user;
        final String onlineId = hex();

        Session(Fleet.User user) {
            this.user = user;
        }
    }

    private TrackingServer(Fleet fleet) {
        this.fleet = fleet;
    }

    /** Starts the server on localhost:port (0 = any free port) and writes the truststore for its certificate. */
    public static TrackingServer start(int port, File dataFile) throws Exception {
        MWS_LOG.setLevel(Level.WARNING);
        File trustStore = new File(System.getProperty("stubserver.truststore", "target/tls/truststore.p12")).getAbsoluteFile();
        trustStore.getParentFile().mkdirs();
        HeldCertificate cert = certificate();
        String type = trustStore.getName().toLowerCase(Locale.ROOT).endsWith(".jks") ? "JKS" : "PKCS12";
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(null, null);
        ks.setCertificateEntry("stubserver", cert.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            ks.store(out, PASSWORD.toCharArray());
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", type);
        }
        TrackingServer s = new TrackingServer(Fleet.load(dataFile, System.currentTimeMillis()));
        s.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        s.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        s.ticker.scheduleAtFixedRate(s::tick, s.intervalMs, s.intervalMs, TimeUnit.MILLISECONDS);
        return s;
    }

    /** One key and certificate per JVM, so clients made before a restart still trust the server. */
    private static synchronized HeldCertificate certificate() {
        if (held == null) {
            held = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1").duration(3650, TimeUnit.DAYS).build();
        }
        return held;
    }

    public void shutdown() {
        ticker.shutdownNow();
        for (WebSocket ws : live) ws.close(1001, "server shutdown");
        live.clear();
        try {
            server.shutdown();
        } catch (Exception e) {
            // already stopped
        }
    }

    public int port() {
        return server.getPort();
    }

    /** Forgets every login session, as when they time out on the server. */
    public void expireSessions() {
        synchronized (fleet) {
            sessions.clear();
        }
    }

    /** The next request of the call ("tool/subtool/action", as the switch in api() names it) fails with a 500. */
    public void failNext(String call) {
        synchronized (fleet) {
            nextDelayMs.put(call, -1L);
        }
    }

    /** The next request of the call is answered, as usual, but only after delayMs. */
    public void delayNext(String call, long delayMs) {
        synchronized (fleet) {
            nextDelayMs.put(call, delayMs);
        }
    }

    /** How many requests of the call have arrived so far, answered or not yet. */
    public int calls(String call) {
        synchronized (fleet) {
            return received.getOrDefault(call, 0);
        }
    }

    public Boolean immobilizerLocked(String regNo) {
        synchronized (fleet) {
            Car c = fleet.car(regNo);
            return c == null ? null : c.immobilizerLocked;
        }
    }

    public String pushToken(String user) {
        synchronized (fleet) {
            return fleet.pushTokens.get(user);
        }
    }

    public static void main(String[] args) throws Exception {
        TrackingServer s = start(Integer.getInteger("stubserver.port", 8443), new File(args.length > 0 ? args[0] : "stubs/server/data.json"));
        System.out.println("tracking server on https://localhost:" + s.port());
        Thread.currentThread().join();
    }

    private static String hex() {
        return String.format("%032x", new BigInteger(128, RANDOM));
    }

    // ---- HTTP

    private MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/online")) return new MockResponse().withWebSocketUpgrade(new OnlineListener());
        if (path.startsWith("/client_www/images/objects/")) return image(path.substring(27));
        if (path.equals("/client_www/privacy.html")) {
            return reply(200, "text/html", "<html><body><h1>Privacy policy</h1><p>Test data only.</p></body></html>");
        }
        if (!path.equals("/client_www/index.php")) return reply(404, "text/plain", "not found");
        // parameters from the query and the form body (ApiClient posts them)
        String query = url.encodedQuery() == null ? "" : url.encodedQuery();
        HttpUrl all = url.newBuilder().encodedQuery(query + "&" + r.getBody().clone().readUtf8()).build();
        Map<String, List<String>> p = new LinkedHashMap<>();
        for (String name : all.queryParameterNames()) p.put(name, all.queryParameterValues(name));
        try {
            synchronized (fleet) {
                String call = one(p, "tool") + "/" + one(p, "subtool") + "/" + one(p, "action");
                received.merge(call, 1, Integer::sum);
                Long delay = nextDelayMs.remove(call);
                if (delay != null && delay < 0) return reply(500, "text/plain", "server error: failed as asked");
                MockResponse response = api(r, p, System.currentTimeMillis());
                return delay == null ? response : response.setHeadersDelay(delay, TimeUnit.MILLISECONDS);
            }
        } catch (IllegalArgumentException e) {
            return reply(404, "application/json", Replies.GSON.toJson(Collections.singletonMap("error", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            return reply(500, "text/plain", "server error: " + e);
        }
    }

    private static MockResponse reply(int code, String type, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", type + "; charset=utf-8").setBody(body);
    }

    private static MockResponse json(String body) {
        return reply(200, "application/json", body);
    }

    private static MockResponse xml(String body) {
        return reply(200, "text/xml", body);
    }

    private static String one(Map<String, List<String>> p, String name) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private Session session(RecordedRequest r) {
        String cookies = r.getHeader("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
        }
        return null;
    }

    private static MockResponse loginStatus(String login, String password, String message) {
        return json(Replies.obj("loginStatus", login, "passwordStatus", password, "authenticationSteps",
                login.equals("AUTHENTICATED") ? Collections.singletonList("password") : Collections.emptyList(), "message", message).toString());
    }

    private MockResponse api(RecordedRequest r, Map<String, List<String>> p, long now) throws Exception {
        String tool = one(p, "tool"), sub = one(p, "subtool"), action = one(p, "action");
        Session session = session(r);
        if ("LoginApi".equals(one(p, "app"))) {
            if (!p.containsKey("user")) {
                return session == null ? loginStatus("NOT_AUTHENTICATED", "UNKNOWN", "Not logged in")
                        : loginStatus("AUTHENTICATED", session.user.expired ? "EXPIRED" : "VALID", null);
            }
            Fleet.User u = fleet.user(one(p, "user"), one(p, "pass"));
            if (u == null) return loginStatus("AUTHENTICATION_FAILED", "UNKNOWN", "Wrong user name or password");
            String sid = hex();
            sessions.put(sid, new Session(u));
            return loginStatus("AUTHENTICATED", u.expired ? "EXPIRED" : "VALID", null)
                    .addHeader("Set-Cookie", COOKIE + "=" + sid + "; Path=/; Max-Age=86400; HttpOnly");
        }
        Fleet.User user;
        if (p.containsKey("user")) {
            // ApiClient: credentials in every request
            user = fleet.user(one(p, "user"), one(p, "pass"));
            if (user == null) return reply(403, "text/plain", "bad auth");
        } else if (session != null) {
            user = session.user;
        } else {
            return reply(401, "application/json", "{\"error\":\"not logged in\"}");
        }
        if (tool == null && action == null && session != null) {
            return reply(200, "text/html", "<html><script>var online = { sessionId: function () { return \""
                    + session.onlineId + "\"; } };</script><body></body></html>");
        }
        switch (tool + "/" + sub + "/" + action) {
            case "easyDeliver/messaging/register_gcm":
                fleet.pushTokens.put(user.user, one(p, "reg_id"));
                return json("{\"status\":true}");
            case "easyMap/google/get_client_config":
                JsonObject config = user.config.deepCopy();
                String policy = config.get("privacy_policy").isJsonNull() ? "" : config.get("privacy_policy").getAsString();
                if (policy.startsWith("/")) config.addProperty("privacy_policy", "https://localhost:" + port() + policy);
                return json(config.toString());
            case "easyMap/google/getposition":
                return xml(Replies.positions(fleet, now));
            case "easyMap/google/save_immobilizer_settings":
                List<String> lock = new ArrayList<>(), unlock = new ArrayList<>();
                for (Map.Entry<String, List<String>> e : p.entrySet()) {
                    if (e.getKey().startsWith("cars_locked[")) lock.addAll(e.getValue());
                    if (e.getKey().startsWith("cars_unlocked[")) unlock.addAll(e.getValue());
                }
                List<String> failed = fleet.immobilize(lock, unlock);
                return json("{\"no_errors\":" + (failed.isEmpty() ? 1 : 0) + ",\"failed_to_send\":" + Replies.GSON.toJson(failed) + "}");
            case "easyMap/null/loadFenceList":
                return xml(Replies.fenceList(fleet, now));
            case "easyMap/google/loadFence":
                Fleet.Fence f = fleet.fence(Integer.parseInt(one(p, "id")));
                if (f == null) throw new IllegalArgumentException("no such fence");
                return json(Replies.fence(f));
            case "easyMap/null/getObjects":
                return json(Replies.places(fleet, p.containsKey("limit") ? Integer.parseInt(one(p, "limit")) : Integer.MAX_VALUE));
            case "easyMap/null/gethistory":
                long from = commaDate(one(p, "startdate")), to = commaDate(one(p, "enddate"));
                return "json".equals(one(p, "output_type")) ? json(Replies.historyJson(car(p, "carname"), from, to, now))
                        : xml(Replies.historyXml(car(p, "carname"), from, to, now));
            case "easyMap/null/getStopPoints":
                return xml(Replies.stopPoints(fleet, car(p, "carname"), commaDate(one(p, "startdate")), commaDate(one(p, "enddate")), now));
            case "easyMap/map_routes/null":
                return xml(Replies.route(fleet, car(p, "car"), day(one(p, "date_formatted"), Long.parseLong(one(p, "time"))),
                        day(one(p, "date2_formatted"), Long.parseLong(one(p, "time2"))), now));
            case "easyMap/graphdata/null":
                return json(Replies.fuelGraph(car(p, "car"), seconds(p, "time_start"), seconds(p, "time_end"), p.containsKey("graphid") ? one(p, "graphid") : ""));
            case "easyLogistics/locked_fence/create":
                Car c = car(p, "vcar_id");
                int radius = p.containsKey("radius") ? Integer.parseInt(one(p, "radius")) : 120;
                return json("{\"result\":\"success\",\"alert_id\":" + fleet.createLockFence(c, radius, now) + "}");
            case "easyLogistics/locked_fence/delete":
                return json("{\"result\":\"" + (fleet.deleteLockFence(car(p, "vcar_id")) > 0 ? "success" : "not_found") + "\"}");
            case "easyLogistics/skyfms_alerts/get_alerts":
                return json(Fleet.GSON.toJson(fleet.alerts));
            case "easyLogistics/skyfms_alerts/delete_alert":
                if (!fleet.deleteAlert(Integer.parseInt(one(p, "alert_id")))) throw new IllegalArgumentException("no such alert");
                return json("{\"result\":\"success\"}");
            case "easyLogistics/fuel_report/null":
                return reply(200, "text/html", Replies.fuelConfig(fleet));
            case "easyLogistics/fuel_report/getCarDayData":
                return json(Replies.fuelTable(fleet, car(p, "reg_no"), seconds(p, "time_start"), seconds(p, "time_end"), now));
            case "easyLogistics/fuel_report/getCarDayData_cleanData":
                return json(Replies.fuelClean(fleet, car(p, "reg_no"), seconds(p, "time_start"), seconds(p, "time_end"), now));
            case "easyLogistics/route_task_jobs/task_job_save":
                for (Map.Entry<String, List<String>> e : p.entrySet()) {
                    String k = e.getKey(), v = e.getValue().get(0);
                    if (!k.startsWith("route_custom_distance[") || !k.endsWith("]")) continue;
                    k = k.substring("route_custom_distance[".length(), k.length() - 1);
                    if (v.isEmpty() || v.equals("null")) fleet.privateKm.remove(k); else fleet.privateKm.put(k, Double.parseDouble(v));
                }
                return json("{\"result\":\"success\"}");
            case "easyLogistics/route_task_jobs/null":
                return json(Replies.kmAdmin(fleet, car(p, "selected_car_list"), day(one(p, "date_formatted"), 0), day(one(p, "date2_formatted"), -1), now));
            default:
                return reply(400, "application/json", "{\"error\":\"unknown call\"}");
        }
    }

    /** The car named by reg number or id in the parameter; unknown is a 404. */
    private Car car(Map<String, List<String>> p, String name) {
        Car c = fleet.car(one(p, name));
        if (c == null || c.track.isEmpty()) throw new IllegalArgumentException("unknown car");
        return c;
    }

    private static long seconds(Map<String, List<String>> p, String name) {
        return Long.parseLong(one(p, name)) * 1000;
    }

    /** "yyyy,M,d,H,m,s" in the JVM's zone; hour 24 is midnight of the next day. */
    private static long commaDate(String s) throws Exception {
        return new SimpleDateFormat("y,M,d,H,m,s", Locale.US).parse(s).getTime();
    }

    /** Midnight of "dd.MM.yyyy" plus seconds; 86400 or -1 mean the next midnight. */
    private static long day(String ddMMyyyy, long seconds) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(ddMMyyyy));
        if (seconds < 0 || seconds >= 86400) c.add(Calendar.DATE, 1);
        else c.add(Calendar.SECOND, (int) seconds);
        return c.getTimeInMillis();
    }

    /** A place image: a PNG of the listed size in one solid colour. */
    private MockResponse image(String path) {
        Fleet.Image found = null;
        synchronized (fleet) {
            for (Fleet.Image i : fleet.images) {
                if (i.path.equals(path)) found = i;
            }
        }
        if (found == null) return reply(404, "text/plain", "no such image");
        BufferedImage img = new BufferedImage(found.width, found.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor(found.id * 0.27f, 0.7f, 0.85f));
        g.fillRect(0, 0, found.width, found.height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception e) {
            return reply(500, "text/plain", e.toString());
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(out.toByteArray()));
    }

    // ---- live stream

    private final class OnlineListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            ws.send(Replies.obj("message", "request_session_id").toString());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            boolean ok = false;
            try {
                JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                if (!"session_id".equals(o.get("event").getAsString())) return;
                String id = o.getAsJsonObject("data").get("session_id").getAsString();
                synchronized (fleet) {
                    for (Session s : sessions.values()) ok |= s.onlineId.equals(id);
                }
            } catch (Exception e) {
                return; // not a session id frame
            }
            if (ok) live.add(ws); else ws.close(1008, "invalid session id");
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            live.remove(ws);
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            live.remove(ws);
        }
    }

    /** Every interval: each car's next sample, pushed as position, voltage and io_alarm frames. */
    private void tick() {
        if (live.isEmpty()) return;
        List<String> frames = new ArrayList<>();
        try {
            synchronized (fleet) {
                long now = System.currentTimeMillis();
                for (Car c : fleet.cars) {
                    if (c.removed || c.track.isEmpty()) continue;
                    Sample s = fleet.liveStep(c, now, intervalMs);
                    long t = s.t / 1000;
                    frames.add(Replies.obj("message", "position", "reg_no", c.regNo, "lat", s.lat, "lon", s.lon,
                            "speed", Replies.round(s.speed / 3.6), "time", t, "in_advance", 0).toString());
                    frames.add(Replies.obj("message", "external_voltage", "reg_no", c.regNo, "voltage", s.volt, "time", t).toString());
                    frames.add(Replies.obj("message", "io_alarm", "io_alarm_id", ++alarmId, "reg_no", c.regNo,
                            "state", s.ign ? 1 : 0, "time", t, "type", "ignition").toString());
                    if (c.hydraulics) {
                        frames.add(Replies.obj("message", "io_alarm", "io_alarm_id", ++alarmId, "reg_no", c.regNo,
                                "state", Fleet.hydraulicsOn(c, s) ? 1 : 0, "time", t, "type", "d_input_1").toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (WebSocket ws : live) {
            for (String f : frames) ws.send(f);
        }
    }
}
