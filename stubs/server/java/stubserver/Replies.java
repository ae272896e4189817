package stubserver;

// Stand-in for the tracking server's reply pages: each reply of the local replacement server,
// computed from the Fleet data and the request, in the shape the app's parsers read.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.Fleet.Car;
import stubserver.Fleet.Fence;
import stubserver.Fleet.Part;
import stubserver.Fleet.Sample;

final class Replies {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String[] COLORS = {"#1E88E5", "#43A047", "#FB8C00", "#8E24AA"};
    private static final String[] FUEL_COLUMNS = {"multi_tanks", "drive_time", "liters_spent", "liters_beg", "liters_added",
            "liters_end", "fuelings_by_receipts", "distance", "consumption", "type", "addrinfo"};
    private static final double SPEEDING_KMH = 80;

    private Replies() {
    }

    static String fmt(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    static String num(double d, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", d);
    }

    static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Appends name="value" pairs, in the given order. */
    static StringBuilder attrs(StringBuilder x, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) x.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
        return x;
    }

    static String duration(long ms) {
        long min = ms / 60000;
        return min >= 60 ? String.format(Locale.US, "%d h %02d min", min / 60, min % 60) : min + " min";
    }

    // ---- cars

    /** getposition: the latest sample of each car at or before now. */
    static String positions(Fleet f, long now) {
        StringBuilder x = new StringBuilder("<nums>");
        for (Car c : f.cars) {
            Sample s = Fleet.latest(c, now);
            if (s == null) continue;
            long t = s.t / 1000, hydrT = Fleet.sinceChange(c, s, true) / 1000;
            attrs(x.append("<num"), "lat", num(s.lat, 6), "lon", num(s.lon, 6), "udate", t, "speed", num(s.speed, 1),
                    "device_removed", c.removed ? 1 : 0, "lasttime_anydata", t, "on_cheap_op", c.onCheapOp ? 1 : 0, "in_advance", 0,
                    "hydr", Fleet.hydraulicsOn(c, s) ? 1 : 0, "immobilizer_allowed", c.immobilizerAllowed);
            if (c.immobilizerAllowed) attrs(x, "immobilizer_locked", c.immobilizerLocked);
            if (c.hydraulics) attrs(x, "hydr_date", hydrT);
            attrs(x, "ignition", s.ign ? 1 : 0, "ignition_date", Fleet.sinceChange(c, s, false) / 1000, "car", c.name);
            attrs(x.append("><vcar_id>").append(c.vcarId).append("</vcar_id><extended_car_info"), "carModel", c.model, "carRegNo", c.regNo,
                    "carUserName", c.name, "driverName", c.driverName, "driverSurname", c.driverSurname);
            attrs(x.append("/><external_voltage"), "time", t, "voltage", num(s.volt, 2)).append("/>");
            if (s.fuel != null) attrs(x.append("<fuel_in_tank"), "liters", num(s.fuel, 1), "time", t).append("/>");
            if (c.hydraulics) {
                attrs(x.append("<iotype"), "type", "hydraulics", "subtype", 1, "time", hydrT, "state", Fleet.hydraulicsOn(c, s) ? 1 : 0).append("/>");
            }
            if (s.temp != null) attrs(x.append("<temperature"), "value", num(s.temp, 1), "display_sensor_id", "1", "time", t).append("/>");
            x.append("</num>");
        }
        return x.append("</nums>").toString();
    }

    // ---- fences, alerts, places

    /** loadFenceList: each fence with the cars whose latest position lies inside it. */
    static String fenceList(Fleet f, long now) {
        StringBuilder x = new StringBuilder("<fences>");
        for (Fence fence : f.fences) {
            List<String> in = new ArrayList<>();
            for (Car c : f.cars) {
                Sample s = Fleet.latest(c, now);
                if (!c.removed && s != null && Fleet.inside(fence.points, s.lat, s.lon)) in.add(c.regNo);
            }
            attrs(x.append("<fence"), "id", fence.id, "name", fence.name, "description", fence.description,
                    "sortname", fence.name.toLowerCase(Locale.ROOT), "cars_inside", in.size(), "area", Fleet.area(fence.points));
            if (!in.isEmpty()) attrs(x, "car_names", String.join(", ", in));
            x.append("/>");
        }
        return x.append("</fences>").toString();
    }

    static String fence(Fence fence) {
        JsonArray ring = new JsonArray();
        for (double[] p : fence.points) ring.add(obj("lat", p[0], "lon", p[1]));
        JsonArray coords = new JsonArray();
        coords.add(ring);
        return obj("name", fence.name, "group_id", fence.groupId, "coords", coords).toString();
    }

    /** getObjects: places (with their unused address fields) and images. */
    static String places(Fleet f, int limit) {
        return obj("objects", Fleet.GSON.toJsonTree(f.places.subList(0, Math.min(limit, f.places.size()))),
                "images", Fleet.GSON.toJsonTree(f.images)).toString();
    }

    // ---- history

    /** gethistory (JSON): one line per drive, with the drive's samples inside the range. */
    static String historyJson(Car c, long from, long to, long now) {
        JsonArray lines = new JsonArray();
        for (List<Sample> drive : drivesIn(c, from, to, now)) {
            JsonArray points = new JsonArray();
            for (Sample s : drive) points.add(obj("lat", s.lat, "lon", s.lon, "date", fmt("yyyy-MM-dd HH:mm:ss", s.t)));
            lines.add(obj("color", COLORS[lines.size() % COLORS.length], "points", points));
        }
        return obj("lines", lines).toString();
    }

    /** gethistory (legacy XML): the same points, attributes lat, lon, time in this order. */
    static String historyXml(Car c, long from, long to, long now) {
        StringBuilder x = new StringBuilder("<nums>");
        for (List<Sample> drive : drivesIn(c, from, to, now)) {
            for (Sample s : drive) {
                attrs(x.append("<num"), "lat", num(s.lat, 6), "lon", num(s.lon, 6), "time", fmt("yyyy-MM-dd HH:mm:ss", s.t)).append("/>");
            }
        }
        return x.append("</nums>").toString();
    }

    private static List<List<Sample>> drivesIn(Car c, long from, long to, long now) {
        List<List<Sample>> out = new ArrayList<>();
        for (Part p : Fleet.parts(c, now)) {
            if (!p.drive || p.end < from || p.begin >= to) continue;
            List<Sample> pts = new ArrayList<>();
            for (Sample s : c.track.subList(p.from, p.to + 1)) {
                if (s.t >= from && s.t < to) pts.add(s);
            }
            if (!pts.isEmpty()) out.add(pts);
        }
        return out;
    }

    /** getStopPoints (legacy XML): stops in the range, 11 attributes each, km driven before each stop. */
    static String stopPoints(Fleet f, Car c, long from, long to, long now) {
        StringBuilder x = new StringBuilder("<nums>");
        List<Part> parts = Fleet.parts(c, now);
        int nr = 0;
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            if (p.drive || p.end <= from || p.begin >= to) continue;
            Sample at = c.track.get(p.from);
            long b = Math.max(p.begin, from), e = Math.min(p.end, Math.min(to, now));
            Fleet.Place site = f.nearestPlace(at.lat, at.lon, 400);
            double km = i > 0 && parts.get(i - 1).drive ? Fleet.distanceM(c.track, parts.get(i - 1).from, parts.get(i - 1).to) / 1000 : 0;
            attrs(x.append("<num"), "lat", num(at.lat, 6), "lon", num(at.lon, 6), "st", fmt("yyyy.MM.dd HH:mm", b), "et", fmt("yyyy.MM.dd HH:mm", e),
                    "pt", duration(e - b), "ai", f.address(at.lat, at.lon), "oi", site == null ? "" : site.name.replace(",", ""),
                    "nr", ++nr, "travdist", num(km, 2), "stu", b / 1000, "etu", e / 1000).append("/>");
        }
        return x.append("</nums>").toString();
    }

    /** map_routes (skyxml): stops (clipped to the range) and drives overlapping the range. */
    static String route(Fleet f, Car c, long from, long to, long now) {
        StringBuilder stops = new StringBuilder(), drives = new StringBuilder();
        String iso = "yyyy-MM-dd'T'HH:mm:ssZ";
        for (Part p : Fleet.parts(c, now)) {
            if (p.end <= from || p.begin >= to) continue;
            if (p.drive) {
                double km = Fleet.distanceM(c.track, p.from, p.to) / 1000;
                drives.append("<route_driving><begin_time>").append(fmt(iso, p.begin)).append("</begin_time><end_time>")
                        .append(fmt(iso, p.end)).append("</end_time><distance>").append(num(km, 2)).append("</distance>");
                if (c.track.get(p.from).fuel != null && km > 0) {
                    drives.append("<fuel_rate_consumption>").append(num(Fleet.spent(c.track, p.from, p.to) / km * 100, 2))
                            .append("</fuel_rate_consumption>");
                }
                drives.append("</route_driving>");
            } else {
                Sample at = c.track.get(p.from);
                Fleet.Place site = f.nearestPlace(at.lat, at.lon, 400);
                stops.append("<route_stopping><begin_time>").append(fmt(iso, Math.max(p.begin, from))).append("</begin_time><end_time>")
                        .append(fmt(iso, Math.min(p.end, Math.min(to, now)))).append("</end_time><point format=\"degrees\">")
                        .append(num(at.lat, 6)).append(';').append(num(at.lon, 6)).append("</point>");
                if (site != null) stops.append("<point format=\"object_ref\">").append(esc(site.name)).append("</point>");
                stops.append("<point format=\"address\">").append(esc(f.address(at.lat, at.lon))).append("</point></route_stopping>");
            }
        }
        return "<skyfms><route>" + stops + drives + "</route></skyfms>";
    }

    // ---- km admin

    /** route_task_jobs: the drives starting in the range, with any private km saved for them. */
    static String kmAdmin(Fleet f, Car c, long from, long to, long now) {
        JsonArray rows = new JsonArray();
        for (Part p : Fleet.parts(c, now)) {
            if (!p.drive || p.begin < from || p.begin >= to) continue;
            Sample a = c.track.get(p.from), b = c.track.get(p.to);
            String id = "rcd_" + c.vcarId + "_" + p.begin / 1000;
            Double km = f.privateKm.get(id);
            rows.add(obj("time_begin", String.valueOf(p.begin / 1000), "time_end", String.valueOf(p.end / 1000),
                    "addrinfo", obj("begin", "<span>" + esc(f.address(a.lat, a.lon)) + "</span>", "end", "<span>" + esc(f.address(b.lat, b.lon)) + "</span>"),
                    "distance", num(Fleet.distanceM(c.track, p.from, p.to) / 1000, 1).replace('.', ','),
                    "route_custom_distance", obj("distance_input_id", id, "meters", km == null ? null : Math.round(km * 1000))));
        }
        return obj("rows", rows).toString();
    }

    // ---- fuel

    /** graphdata: fuel and speed lines, ignition and speeding areas, fill/drain markings. */
    static String fuelGraph(Car c, long from, long to, String graphId) {
        JsonArray fuel = new JsonArray(), speed = new JsonArray(), ign = new JsonArray(), speeding = new JsonArray();
        JsonArray fills = new JsonArray(), drains = new JsonArray();
        double maxFuel = 10, maxSpeed = 100;
        Sample prev = null;
        for (Sample s : c.track) {
            long t = s.t / 1000;
            if (s.t >= from && s.t <= to) {
                if (s.fuel != null) {
                    fuel.add(point(t, round(s.fuel)));
                    maxFuel = Math.max(maxFuel, s.fuel);
                }
                speed.add(point(t, round(s.speed)));
                maxSpeed = Math.max(maxSpeed, s.speed);
                boolean first = speed.size() == 1, fast = s.speed > SPEEDING_KMH;
                if (first || prev.ign != s.ign) ign.add(point(t, s.ign ? 1 : 0));
                if (first || (prev.speed > SPEEDING_KMH) != fast) speeding.add(point(t, fast ? 1 : 0));
                if (prev != null && Fleet.jump(prev, s)) {
                    JsonArray m = s.fuel > prev.fuel ? fills : drains;
                    m.add(point(prev.t / 1000, round(prev.fuel)));
                    m.add(point(t, round(s.fuel)));
                }
            }
            prev = s;
        }
        String id = "_" + c.vcarId + graphId;
        JsonArray graphs = new JsonArray(), areas = new JsonArray(), markings = new JsonArray();
        if (fuel.size() > 0) graphs.add(graph("Fuel", fuel, "#1E88E5", 2, "fuel" + id, "L"));
        graphs.add(graph("Speed", speed, "#757575", 1, "speed" + id, "km/h"));
        areas.add(graph("Ignition", ign, "#D5FF5E", 2, "ignition" + id, null));
        areas.get(0).getAsJsonObject().addProperty("fill", "rgba(213, 255, 94, 0.3)");
        areas.add(graph("Speeding", speeding, "#FF0000", 2, "speeding" + id, null));
        areas.get(1).getAsJsonObject().addProperty("fill", "rgba(255,0,0,0.2)");
        if (fills.size() > 0) markings.add(graph("Fills", fills, "#2E7D32", 2, "fuel_fills" + id, null));
        if (drains.size() > 0) markings.add(graph("Drains", drains, "#C62828", 2, "fuel_drains" + id, null));
        JsonArray xaxes = new JsonArray(), yaxes = new JsonArray();
        xaxes.add(obj("mode", "time", "min", from / 1000, "max", to / 1000, "position", "bottom", "axisLabel", "Time",
                "time_step", Math.max(3600, (to - from) / 1000 / 8 / 3600 * 3600)));
        yaxes.add(obj("mode", "linear", "min", 0, "max", (long) Math.ceil(maxSpeed / 10 + 1) * 10, "position", "right", "axisLabel", "Speed (km/h)"));
        yaxes.add(obj("mode", "linear", "min", 0, "max", (long) Math.ceil(maxFuel * 1.1 / 10) * 10, "position", "left", "axisLabel", "Fuel (L)"));
        return obj("xaxes", xaxes, "yaxes", yaxes, "graphs", graphs, "areas", areas, "markings", markings).toString();
    }

    private static JsonArray point(long t, double v) {
        JsonArray p = new JsonArray();
        p.add(t);
        p.add(v);
        return p;
    }

    private static JsonObject graph(String name, JsonArray data, String color, int yaxis, String className, String tooltipLabel) {
        return obj("name", name, "data", data, "color", color, "xaxis", 1, "yaxis", yaxis, "width", 2, "class_name", className,
                "tooltip", tooltipLabel == null ? null : true, "tooltip_label", tooltipLabel);
    }

    /** fuel_report (no action): the column chooser, a column checked when the data lists it. */
    static String fuelConfig(Fleet f) {
        StringBuilder h = new StringBuilder("<div class=\"fuel_report\"><form><div id=\"table_columns_change_window\">");
        for (String col : FUEL_COLUMNS) {
            h.append("<label><input type=\"checkbox\" name=\"").append(col).append("\" id=\"").append(col).append('"');
            if (f.fuelReportColumns.contains(col)) h.append(" checked=\"checked\"");
            h.append("/> ").append(col.replace('_', ' ')).append("</label>");
        }
        return h.append("</div></form></div>").toString();
    }

    /** One row of the fuel report: a period bound or a fill/drain, with the driving since the row before. */
    static final class FuelRow {
        boolean bound;
        long start, end, driveMs;
        double distM, spent, beg, added, endL;
        Sample at;
    }

    /** Rows of the fuel report: period start, every fill and drain, period end (until now at most). */
    static List<FuelRow> fuelRows(Car c, long from, long to, long now) {
        long end = Math.min(to, now);
        Sample first = Fleet.latest(c, from);
        if (first == null && !c.track.isEmpty()) first = c.track.get(0);
        List<FuelRow> rows = new ArrayList<>();
        FuelRow r = new FuelRow();
        r.bound = true;
        r.start = r.end = from;
        r.at = first;
        r.beg = r.endL = first == null || first.fuel == null ? 0 : first.fuel;
        rows.add(r);
        FuelRow seg = new FuelRow();
        seg.beg = r.endL;
        for (int i = 1; i < c.track.size(); i++) {
            Sample a = c.track.get(i - 1), b = c.track.get(i);
            if (b.t <= from || b.t > end) continue;
            if (Fleet.jump(a, b)) {
                seg.start = a.t;
                seg.end = b.t;
                seg.beg = a.fuel;
                seg.added = b.fuel - a.fuel;
                seg.endL = b.fuel;
                seg.at = b;
                rows.add(seg);
                seg = new FuelRow();
                seg.beg = b.fuel;
                continue;
            }
            seg.distM += Fleet.meters(a, b);
            if (a.moving() || b.moving()) seg.driveMs += b.t - a.t;
            if (a.fuel != null && b.fuel != null) seg.spent += Math.max(0, a.fuel - b.fuel);
        }
        Sample last = Fleet.latest(c, end);
        seg.bound = true;
        seg.start = seg.end = end;
        seg.at = last;
        seg.endL = last == null || last.fuel == null ? 0 : last.fuel;
        rows.add(seg);
        return rows;
    }

    private static double consumption(FuelRow r) {
        return r.distM > 0 ? round(r.spent / (r.distM / 1000) * 100) : 0;
    }

    /** getCarDayData_cleanData: start bound, fills/drains, end bound, totals. */
    static String fuelClean(Fleet f, Car c, long from, long to, long now) {
        List<FuelRow> rows = fuelRows(c, from, to, now);
        JsonArray out = new JsonArray();
        double spent = 0, gain = 0, drain = 0, dist = 0;
        for (int i = 0; i < rows.size(); i++) {
            FuelRow r = rows.get(i);
            boolean first = i == 0;
            if (!first) {
                spent += r.spent;
                dist += r.distM;
            }
            if (r.added > 0) gain += r.added; else drain -= r.added;
            out.add(obj("data_type", r.bound ? "interval_bounds" : null, "start_time", r.start / 1000, "end_time", r.end / 1000,
                    "drive_time", first ? null : r.driveMs / 1000, "distance", first ? null : Math.round(r.distM),
                    "consumption", first ? null : consumption(r), "liters_spent", first ? null : round(r.spent),
                    "type", r.bound ? null : r.added > 0 ? "fill" : "pour_off", "liters_added", r.bound ? null : round(r.added),
                    "liters_beg", r.bound && !first ? null : round(r.beg), "liters_end", first ? null : round(r.endL),
                    "addrinfo", r.at == null ? f.addrinfo(0, 0) : f.addrinfo(r.at.lat, r.at.lon)));
        }
        out.add(obj("total_row", true, "liters_spent", round(spent), "fuel_gain", round(gain), "fuel_drain", round(drain),
                "consumption", dist > 0 ? round(spent / (dist / 1000) * 100) : null, "distance", Math.round(dist)));
        return out.toString();
    }

    /** getCarDayData: the same rows as HTML table rows (hidden columns left out), as a JSON string. */
    static String fuelTable(Fleet f, Car c, long from, long to, long now) {
        List<FuelRow> rows = fuelRows(c, from, to, now);
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            FuelRow r = rows.get(i);
            long ds = r.driveMs / 1000;
            String loc = r.at == null ? "" : "<a class=\"open_map_in_dialog\" href=\"#\" onclick=\"open_map_in_dialog("
                    + num(r.at.lat, 6) + ", " + num(r.at.lon, 6) + "); return false;\">" + esc(f.address(r.at.lat, r.at.lon)) + "</a>";
            String[] cells = {String.valueOf(i + 1), fmt("dd.MM.yyyy HH:mm:ss", r.start),
                    String.format(Locale.US, "%02d:%02d:%02d", ds / 3600, ds / 60 % 60, ds % 60), num(r.spent, 2),
                    num(r.beg, 2), num(r.added, 2), num(r.endL, 2), "0", num(r.distM / 1000, 2), num(consumption(r), 2),
                    r.bound ? "" : r.added > 0 ? "Fill" : "Drain", loc};
            h.append("<tr class=\"data\">");
            for (int k = 0; k < cells.length; k++) {
                if (k < 2 || f.fuelReportColumns.contains(FUEL_COLUMNS[k - 1])) {
                    h.append("<td class=\"table_data\">").append(cells[k]).append("</td>");
                }
            }
            h.append("</tr>");
        }
        return GSON.toJson(h.toString());
    }

    /** A JSON object of name/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }
}
