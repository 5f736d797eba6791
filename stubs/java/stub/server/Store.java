// Stand-in for the monitoring server's account database: users, groups, trackers, delegations,
// friend links, tracks and message history, loaded from a JSON seed and kept in memory.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-memory state. Field names follow the seed file (see stubs/server/seed.json). */
class Store {

    static class User {
        int id;
        String login, password, api_key, email = "", phone = "", tz = "+03:00", lang = "ru";
        int profile_filled = 1, activated = 1, enabled = 1;
        Set<Long> noshow = new HashSet<>();
    }

    static class Group {
        int sid, owner, parent_id, type = 1;
        String descr = "";
    }

    static class Device {
        int device_id, sid, owner, type, icon_type, icon_color, parent_id;
        long registered;
        String imei = "", descr = "", phone = "", phone_2 = "", phone_n = "", phone_2_n = "";
        String pin = "", limit_edit = "0";
        double fuel_calc;
        JsonObject state = new JsonObject();
        List<Point> track = new ArrayList<>();
        List<Msg> history = new ArrayList<>();
    }

    /** A device shared with another user; its id is also that user's device_id for the device. */
    static class Delegate {
        int id, sid, user, limited, parent_id;
    }

    static class Link {
        int id, sid, limited, state = 1;
        String name = "", expire_date = "0";
    }

    static class DevType {
        int id, code;
        String name = "";
    }

    /** Track point; day is an offset from the seed's load day, time is HH:mm:ss. */
    static class Point {
        double lat, lng;
        int v, day;
        String time = "00:00:00", stop = "";
        transient long ts;
    }

    /** History message; lat/lng/gps/radius give its location, messages are child rows. */
    static class Msg {
        int day, lvl;
        String time = "00:00:00", msg = "";
        Double lat, lng;
        Boolean gps;
        Integer radius;
        List<Msg> messages;
        transient long ts;
    }

    static class Seed {
        String zone = "+03:00";
        int next_id = 7000;
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<Delegate> delegates = new ArrayList<>();
        List<Link> friend_links = new ArrayList<>();
        List<DevType> device_types = new ArrayList<>();
        List<JsonObject> timezones = new ArrayList<>();
        JsonObject default_state = new JsonObject();
        Map<String, JsonObject> commands = new LinkedHashMap<>();
    }

    /** One device as one user sees it: own device (del == null) or delegated to him. */
    static class View {
        final Device d;
        final Delegate del;

        View(Device d, Delegate del) {
            this.d = d;
            this.del = del;
        }

        boolean own() {
            return del == null;
        }

        int deviceId() {
            return del == null ? d.device_id : del.id;
        }

        int parentId() {
            return del == null ? d.parent_id : del.parent_id;
        }
    }

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    static final DateTimeFormatter DTM = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    final Seed s;
    final List<Map<String, String>> feedback = new ArrayList<>();
    final List<Map<String, String>> sentCommands = new ArrayList<>();
    final Map<Long, String> notifications = new LinkedHashMap<>();
    final ZoneOffset zone;
    final LocalDate today;

    Store(Path seed) throws IOException {
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        }
        zone = ZoneOffset.of(s.zone);
        today = LocalDate.now(zone);
        String todayText = today.format(D);
        for (Device d : s.devices) {
            for (Point p : d.track) p.ts = seedTime(p.day, p.time);
            for (Msg m : d.history) stamp(m);
            for (Map.Entry<String, JsonElement> e : d.state.entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().contains("{TODAY}"))
                    e.setValue(new com.google.gson.JsonPrimitive(v.getAsString().replace("{TODAY}", todayText)));
            }
        }
    }

    private void stamp(Msg m) {
        m.ts = seedTime(m.day, m.time);
        if (m.messages != null) for (Msg c : m.messages) stamp(c);
    }

    long seedTime(int day, String time) {
        return LocalDateTime.of(today.plusDays(day), LocalTime.parse(time)).toEpochSecond(zone);
    }

    int nextId() {
        return s.next_id++;
    }

    static String fmt(long ts, String tz, DateTimeFormatter f) {
        return LocalDateTime.ofEpochSecond(ts, 0, offset(tz)).format(f);
    }

    static ZoneOffset offset(String tz) {
        try {
            return ZoneOffset.of(tz);
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    private static final Pattern DATE = Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,4})[T ](\\d{1,2}):(\\d{1,2})"
            + "(?::(\\d{1,2}))?(?:\\.\\d+)?(?:\\s*([+-]?)(\\d{1,2}):?(\\d{2}))?\\s*");

    /**
     * Parses the app's dates: Y-M-D or D-M-Y with 1-2 digit fields, "T", H:m[:s][.ffffff] and an
     * offset ("+03:00"; a "+" lost to form decoding leaves a space). Returns epoch seconds or null.
     */
    static Long parseDate(String v, String tz) {
        if (v == null) return null;
        Matcher m = DATE.matcher(v.trim());
        if (!m.matches()) return null;
        try {
            int a = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), c = Integer.parseInt(m.group(3));
            boolean ymd = m.group(1).length() > 2;
            LocalDateTime t = LocalDateTime.of(ymd ? a : c, mo, ymd ? c : a, Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            ZoneOffset z = offset(tz);
            if (m.group(8) != null) {
                int sign = "-".equals(m.group(7)) ? -1 : 1;
                z = ZoneOffset.ofHoursMinutes(sign * Integer.parseInt(m.group(8)), sign * Integer.parseInt(m.group(9)));
            }
            return t.toEpochSecond(z);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- look-ups ----

    User userByKey(String key) {
        for (User u : s.users) if (u.api_key.equals(key)) return u;
        return null;
    }

    User userByLogin(String login) {
        for (User u : s.users) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    User userById(int id) {
        for (User u : s.users) if (u.id == id) return u;
        return null;
    }

    Device deviceBySid(int sid) {
        for (Device d : s.devices) if (d.sid == sid) return d;
        return null;
    }

    Group group(User u, int sid) {
        for (Group g : s.groups) if (g.owner == u.id && g.sid == sid) return g;
        return null;
    }

    /** The user's own devices, then those delegated to him, in seed order. */
    List<View> views(User u) {
        List<View> out = new ArrayList<>();
        for (Device d : s.devices) if (d.owner == u.id) out.add(new View(d, null));
        for (Delegate del : s.delegates) {
            Device d = deviceBySid(del.sid);
            if (del.user == u.id && d != null) out.add(new View(d, del));
        }
        return out;
    }

    View viewById(User u, String deviceId) {
        for (View v : views(u)) if (String.valueOf(v.deviceId()).equals(deviceId)) return v;
        return null;
    }

    View viewBySid(User u, String sid) {
        for (View v : views(u)) if (String.valueOf(v.d.sid).equals(sid)) return v;
        return null;
    }

    List<Delegate> delegatesOf(int sid) {
        List<Delegate> out = new ArrayList<>();
        for (Delegate d : s.delegates) if (d.sid == sid) out.add(d);
        return out;
    }

    DevType type(int id) {
        for (DevType t : s.device_types) if (t.id == id) return t;
        return null;
    }

    /** Command tree for a model: the seed's commands[model id], else commands["default"]. */
    JsonObject commands(int type) {
        JsonObject c = s.commands.get(String.valueOf(type));
        return c != null ? c : s.commands.getOrDefault("default", new JsonObject());
    }

    static JsonObject findCommand(JsonObject map, int id) {
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (c.has("id") && c.get("id").getAsInt() == id) return c;
            if (c.has("subcmd")) {
                JsonObject f = findCommand(c.getAsJsonObject("subcmd"), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** True when sid is group g itself or lies below it in the user's groups. */
    boolean inSubtree(User u, int sid, Group g) {
        Set<Integer> seen = new HashSet<>();
        while (sid != 0 && seen.add(sid)) {
            if (sid == g.sid) return true;
            Group p = group(u, sid);
            if (p == null) return false;
            sid = p.parent_id;
        }
        return false;
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }
}
