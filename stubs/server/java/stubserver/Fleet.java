package stubserver;

// Stand-in for the tracking server's own data store: the users, cars with their timestamped
// samples, fences, places and alerts of stubs/server/data.json, plus what the app changes in them
// (lock fences, immobilizer states, private km, push tokens) and the figures computed from them.

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Fleet {
    static final long MIN_STOP_MS = 3 * 60000L;
    static final double JUMP_LITRES = 5;
    static final double MOVING_KMH = 3;
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    static final class User {
        String user;
        String pass;
        boolean expired;
        JsonObject config;
    }

    static final class Sample {
        final long t;
        final double lat, lon, speed, volt;
        final boolean ign;
        final Double fuel, temp;

        Sample(long t, double lat, double lon, double speed, boolean ign, Double fuel, double volt, Double temp) {
            this.t = t;
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
            this.ign = ign;
            this.fuel = fuel;
            this.volt = volt;
            this.temp = temp;
        }

        boolean moving() {
            return ign && speed >= MOVING_KMH;
        }
    }

    static final class Car {
        int vcarId;
        String regNo, model, name, driverName, driverSurname;
        boolean immobilizerAllowed, immobilizerLocked, unreachable, hydraulics, removed, onCheapOp;
        Double[][] samples;
        transient List<Sample> track = new ArrayList<>();
        transient Live live;
    }

    static final class Fence {
        int id;
        String name, description;
        int groupId;
        double[][] points;
        transient Integer lockCar;
    }

    static final class Place {
        int id, groupId, imageId;
        String name, description, street, no, city;
        double lat, lon;
    }

    static final class Image {
        int id, width, height;
        String path;
    }

    static final class Alert {
        int id, fenceId;
        List<String> carRegNos;
        String event, state;
    }

    /** A drive or a stop: samples from..to of the car's track, begin/end in epoch ms. */
    static final class Part {
        final boolean drive;
        final int from, to;
        final long begin, end;

        Part(boolean drive, int from, int to, long begin, long end) {
            this.drive = drive;
            this.from = from;
            this.to = to;
            this.begin = begin;
            this.end = end;
        }
    }

    /** Live movement state: back and forth along the car's last drive. */
    static final class Live {
        final List<Sample> route = new ArrayList<>();
        int seg, ticksLeft;
        double frac;
        boolean driving;
    }

    List<User> users;
    List<String> fuelReportColumns;
    List<Car> cars;
    List<Fence> fences;
    List<Place> places;
    List<Image> images;
    List<Alert> alerts;
    transient Map<String, Double> privateKm = new HashMap<>();
    transient Map<String, String> pushTokens = new HashMap<>();

    /** Reads the data file; sample times (minutes before now) become epoch ms counted from now. */
    static Fleet load(File file, long now) throws Exception {
        Fleet f;
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            f = GSON.fromJson(r, Fleet.class);
        }
        for (Car c : f.cars) {
            for (Double[] s : c.samples) {
                c.track.add(new Sample(now - Math.round(s[0] * 60000), s[1], s[2], s[3], s[4] == 1, s[5], s[6], s[7]));
            }
            Collections.sort(c.track, (a, b) -> Long.compare(a.t, b.t));
        }
        return f;
    }

    User user(String name, String pass) {
        for (User u : users) {
            if (u.user.equals(name) && u.pass.equals(pass)) return u;
        }
        return null;
    }

    /** The car with this reg number or id. */
    Car car(String regNoOrId) {
        for (Car c : cars) {
            if (c.regNo.equals(regNoOrId) || String.valueOf(c.vcarId).equals(regNoOrId)) return c;
        }
        return null;
    }

    Fence fence(int id) {
        for (Fence f : fences) {
            if (f.id == id) return f;
        }
        return null;
    }

    /** The car's latest sample at or before now, or null. */
    static Sample latest(Car c, long now) {
        Sample last = null;
        for (Sample s : c.track) {
            if (s.t <= now) last = s;
        }
        return last;
    }

    /** Time of the first sample of the run (back from index i) where ignition, or hydraulics, stays as at i. */
    static long sinceChange(Car c, Sample at, boolean hydraulics) {
        int i = c.track.indexOf(at);
        boolean state = hydraulics ? hydraulicsOn(c, at) : at.ign;
        while (i > 0 && (hydraulics ? hydraulicsOn(c, c.track.get(i - 1)) : c.track.get(i - 1).ign) == state) i--;
        return c.track.get(i).t;
    }

    static boolean hydraulicsOn(Car c, Sample s) {
        return c.hydraulics && s.ign && s.speed < MOVING_KMH;
    }

    /**
     * Splits the whole track into drives and stops. A drive runs from the sample before its first
     * moving sample (ignition on and speed) to the sample after its last one; pauses shorter than
     * three minutes stay inside the drive. Stops fill the gaps; the last one lasts until now.
     */
    static List<Part> parts(Car c, long now) {
        List<Sample> s = c.track;
        int n = s.size();
        List<int[]> drives = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (!s.get(i).moving()) continue;
            int a = i;
            while (i + 1 < n && s.get(i + 1).moving()) i++;
            int bi = a > 0 ? a - 1 : a, ei = i < n - 1 ? i + 1 : i;
            if (!drives.isEmpty() && s.get(bi).t - s.get(drives.get(drives.size() - 1)[1]).t < MIN_STOP_MS) {
                drives.get(drives.size() - 1)[1] = ei;
            } else {
                drives.add(new int[]{bi, ei});
            }
        }
        List<Part> parts = new ArrayList<>();
        if (n == 0) return parts;
        int prev = 0;
        long prevEnd = s.get(0).t;
        for (int[] d : drives) {
            if (s.get(d[0]).t > prevEnd) parts.add(new Part(false, prev, d[0], prevEnd, s.get(d[0]).t));
            parts.add(new Part(true, d[0], d[1], s.get(d[0]).t, s.get(d[1]).t));
            prev = d[1];
            prevEnd = s.get(d[1]).t;
        }
        if (!s.get(n - 1).moving() && now > prevEnd) parts.add(new Part(false, prev, n - 1, prevEnd, now));
        return parts;
    }

    static boolean jump(Sample a, Sample b) {
        if (a.fuel == null || b.fuel == null) return false;
        double d = b.fuel - a.fuel;
        return d >= JUMP_LITRES || (d <= -JUMP_LITRES && !b.moving());
    }

    static double distanceM(List<Sample> s, int from, int to) {
        double m = 0;
        for (int i = from + 1; i <= to; i++) m += meters(s.get(i - 1), s.get(i));
        return m;
    }

    /** Litres burnt between the two indexes: every drop in level that is not a drain. */
    static double spent(List<Sample> s, int from, int to) {
        double l = 0;
        for (int i = from + 1; i <= to; i++) {
            Sample a = s.get(i - 1), b = s.get(i);
            if (a.fuel != null && b.fuel != null && b.fuel < a.fuel && !jump(a, b)) l += a.fuel - b.fuel;
        }
        return l;
    }

    static double meters(Sample a, Sample b) {
        return meters(a.lat, a.lon, b.lat, b.lon);
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static boolean inside(double[][] poly, double lat, double lon) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            if ((poly[i][0] > lat) != (poly[j][0] > lat)
                    && lon < (poly[j][1] - poly[i][1]) * (lat - poly[i][0]) / (poly[j][0] - poly[i][0]) + poly[i][1]) {
                in = !in;
            }
        }
        return in;
    }

    /** Polygon area in square metres (local flat projection). */
    static long area(double[][] poly) {
        double k = Math.cos(Math.toRadians(poly[0][0])) * 111320, a = 0;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            a += poly[j][1] * k * poly[i][0] * 110540 - poly[i][1] * k * poly[j][0] * 110540;
        }
        return Math.round(Math.abs(a) / 2);
    }

    static double[][] circle(double lat, double lon, double radius) {
        double[][] p = new double[36][];
        for (int i = 0; i < 36; i++) {
            double a = Math.toRadians(i * 10);
            p[i] = new double[]{lat + radius * Math.cos(a) / 110540, lon + radius * Math.sin(a) / (111320 * Math.cos(Math.toRadians(lat)))};
        }
        return p;
    }

    Place nearestPlace(double lat, double lon, double maxMeters) {
        Place best = null;
        double bestM = maxMeters;
        for (Place p : places) {
            double m = meters(lat, lon, p.lat, p.lon);
            if (m <= bestM) {
                best = p;
                bestM = m;
            }
        }
        return best;
    }

    /** Street, number and city of the nearest place within 400 m; else only the nearest city. */
    JsonObject addrinfo(double lat, double lon) {
        Place near = nearestPlace(lat, lon, 400);
        Place city = nearestPlace(lat, lon, Double.MAX_VALUE);
        return Replies.obj("addressno", near == null ? "" : near.no, "addressstreet", near == null ? "" : near.street,
                "closestcity", city == null ? "" : city.city, "lat", lat, "lon", lon);
    }

    /** "Street no, City" near a place, else "lat .. lon ..". */
    String address(double lat, double lon) {
        Place near = nearestPlace(lat, lon, 400);
        if (near != null) return near.street + " " + near.no + ", " + near.city;
        return String.format(java.util.Locale.US, "lat %.5f lon %.5f", lat, lon);
    }

    /** Replaces the car's lock fence with a circle round its latest position; returns the new alert id. */
    int createLockFence(Car c, int radius, long now) {
        deleteLockFence(c);
        Sample s = latest(c, now);
        Fence f = new Fence();
        f.id = 100;
        for (Fence o : fences) f.id = Math.max(f.id, o.id);
        f.id++;
        f.name = "Lock " + c.regNo;
        f.description = "Lock fence " + radius + " m";
        f.points = circle(s.lat, s.lon, radius);
        f.lockCar = c.vcarId;
        fences.add(f);
        Alert a = new Alert();
        a.id = 500;
        for (Alert o : alerts) a.id = Math.max(a.id, o.id);
        a.id++;
        a.fenceId = f.id;
        a.carRegNos = new ArrayList<>(Collections.singletonList(c.regNo));
        a.event = "fence";
        a.state = "exiting";
        alerts.add(a);
        return a.id;
    }

    /** Removes the car's lock fences and their alerts; returns how many fences went. */
    int deleteLockFence(Car c) {
        int n = 0;
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence f = it.next();
            if (f.lockCar != null && f.lockCar == c.vcarId) {
                it.remove();
                n++;
                for (Iterator<Alert> ai = alerts.iterator(); ai.hasNext(); ) {
                    if (ai.next().fenceId == f.id) ai.remove();
                }
            }
        }
        return n;
    }

    boolean deleteAlert(int id) {
        for (Iterator<Alert> it = alerts.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Sets the lock state of each car; cars without an immobilizer or out of reach come back as failed. */
    List<String> immobilize(List<String> lock, List<String> unlock) {
        List<String> failed = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            for (String reg : k == 0 ? lock : unlock) {
                Car c = car(reg);
                if (c == null || !c.immobilizerAllowed || c.unreachable) {
                    failed.add(reg);
                } else {
                    c.immobilizerLocked = k == 0;
                }
            }
        }
        return failed;
    }

    /**
     * Adds the car's next live sample at now: it drives for a while back and forth along its last
     * drive (a locked car does not start), then stands still; the fuel level falls while it drives.
     */
    Sample liveStep(Car c, long now, long intervalMs) {
        Sample last = c.track.get(c.track.size() - 1);
        Live l = c.live;
        if (l == null) {
            l = c.live = new Live();
            List<Part> parts = parts(c, now);
            for (int i = parts.size() - 1; i >= 0 && l.route.isEmpty(); i--) {
                if (parts.get(i).drive) l.route.addAll(c.track.subList(parts.get(i).from, parts.get(i).to + 1));
            }
            Collections.reverse(l.route);
            l.driving = last.moving();
            l.ticksLeft = l.driving ? 20 : 8;
        }
        if (--l.ticksLeft <= 0) {
            l.driving = !l.driving && l.route.size() > 1 && !c.immobilizerLocked;
            l.ticksLeft = l.driving ? 20 : 8;
        }
        double lat = last.lat, lon = last.lon, speed = 0;
        Double fuel = last.fuel;
        if (l.driving) {
            speed = 35 + Math.random() * 20;
            double left = speed / 3.6 * intervalMs / 1000;
            if (fuel != null) fuel = Math.max(0, fuel - left / 1000 * 0.15);
            while (left > 0) {
                if (l.seg >= l.route.size() - 1) {
                    Collections.reverse(l.route);
                    l.seg = 0;
                    l.frac = 0;
                }
                double len = Math.max(1, meters(l.route.get(l.seg), l.route.get(l.seg + 1))), rest = (1 - l.frac) * len;
                if (left < rest) {
                    l.frac += left / len;
                    left = 0;
                } else {
                    left -= rest;
                    l.seg++;
                    l.frac = 0;
                }
            }
            Sample a = l.route.get(l.seg), b = l.route.get(Math.min(l.seg + 1, l.route.size() - 1));
            lat = a.lat + (b.lat - a.lat) * l.frac;
            lon = a.lon + (b.lon - a.lon) * l.frac;
        }
        boolean ign = l.driving || c.hydraulics; // a car with hydraulics idles to work them when it stands
        double base = last.volt > 20 ? 24 : 12;
        double volt = (ign ? base * 1.175 : base + 0.5) + Math.random() * 0.1;
        Sample s = new Sample(now, lat, lon, speed, ign, fuel, Math.round(volt * 100) / 100.0, last.temp);
        c.track.add(s);
        return s;
    }
}
