// Part of the stand-in monitoring server: one method per endpoint, replies computed from Store.
// Member order in each reply is the order the app's streaming parsers need (code before data).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import stub.server.MonitoringServer.Params;
import stub.server.Store.Delegate;
import stub.server.Store.Device;
import stub.server.Store.Group;
import stub.server.Store.Link;
import stub.server.Store.Msg;
import stub.server.Store.Point;
import stub.server.Store.User;
import stub.server.Store.View;

/**
 * Routes each request path to a handler and returns that handler's JSON reply, or null for a path
 * it does not know. Most handlers first resolve the caller through auth, then read or change the
 * Store lists in place, so later calls see the changes. Device access goes through Store views: a
 * null del marks the owner, and a delegate's limited flag blocks editing, links and commands.
 * Replies carry code 1001 on success, or another code with a message on failure. History paging
 * keeps each query's sorted messages in a Cursor under a new id, and history_get_next continues
 * that Cursor only for the same user.
 */
class Api {

    static final String CRC_SALT = "standin-salt";
    static final String REMOVE_SALT = "CRC_SALT_PLACEHOLDER";

    private final Store st;
    private final MonitoringServer srv;
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private int nextCursor = 1;

    private static class Cursor {
        int user, pos;
        List<Msg> list;
    }

    Api(Store st, MonitoringServer srv) {
        this.st = st;
        this.srv = srv;
    }

    JsonObject call(String path, Params p) {
        switch (path) {
            case "user/login": return login(p);
            case "user/notify_noshow": return notifyNoshow(p);
            case "user/edit_lang": return editLang(p);
            case "user/register": return register(p);
            case "user/restore": return restore(p);
            case "user/setpassword": return setPassword(p);
            case "user/remove": return removeUser(p);
            case "user/edit_tz": return editTz(p);
            case "user/profile": return profile(p);
            case "user/feedback": return feedback(p);
            case "user/friend_list": return friendList(p);
            case "user/friend_add": return friendSave(p, true);
            case "user/friend_edit": return friendSave(p, false);
            case "user/friend_enable": return friendEnable(p);
            case "user/friend_remove": return friendRemove(p);
            case "user/friend_send_email": return friendSend(p, "email", "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$", 2105);
            case "user/friend_send_sms": return friendSend(p, "phone", "^\\+?[0-9]{10,15}$", 2103);
            case "monitoring/state": return state(p);
            case "monitoring/device_type": return deviceType(p);
            case "monitoring/device": return device(p);
            case "monitoring/device_add": return deviceAdd(p);
            case "monitoring/device_edit": return deviceEdit(p);
            case "monitoring/device_remove": return deviceRemove(p);
            case "monitoring/group_add": return groupSave(p, true);
            case "monitoring/group_edit": return groupSave(p, false);
            case "monitoring/group_remove": return groupRemove(p);
            case "monitoring/delegated_list": return delegatedList(p);
            case "monitoring/delegated_add": return delegatedAdd(p);
            case "monitoring/delegated_remove": return delegatedRemove(p);
            case "monitoring/delegated_optout": return delegatedOptout(p);
            case "monitoring/sim_get_balance": return simBalance(p);
            case "monitoring/track": return track(p);
            case "monitoring/history_get_first": return historyFirst(p);
            case "monitoring/history_get_next": return historyNext(p);
            case "monitoring/command_list": return commandList(p);
            case "monitoring/command_send": return commandSend(p);
            default: return null;
        }
    }

    // ---- common ----

    /** User of api_key whose password is pwd (decoded or as sent raw); null = 2001. */
    private User auth(Params p) {
        User u = st.userByKey(p.get("api_key", ""));
        if (u == null) return null;
        String pwd = p.get("pwd");
        if (pwd != null && !pwd.equals(u.password) && !u.password.equals(p.raw.get("pwd"))) return null;
        return u;
    }

    private static JsonObject ok() {
        return Json.obj("code", 1001);
    }

    private static JsonObject err(int code, String message) {
        return Json.obj("code", code, "message", message);
    }

    private static JsonObject authErr() {
        return err(2001, "Неверный ключ или пароль");
    }

    static String crc32(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%x", c.getValue());
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reverse(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    /** "+HH:MM"; a leading "+" turned into a space by form decoding is put back. */
    private static String tz(String v) {
        if (v == null) return null;
        String t = v.trim();
        if (t.matches("\\d{2}:\\d{2}")) t = "+" + t;
        return t.matches("[+-]\\d{2}:\\d{2}") ? t : null;
    }

    private static double num(String v, double def) {
        try {
            return Double.parseDouble(v.trim().replace(',', '.'));
        } catch (Exception e) {
            return def;
        }
    }

    // ---- user/... ----

    private JsonObject login(Params p) {
        User u = st.userByLogin(p.get("login", ""));
        if (u == null || !u.password.equals(p.get("pwd"))) return err(2001, "Неверный логин или пароль");
        if (u.activated == 0) return err(2115, "Учётная запись не активирована");
        if (u.enabled == 0) return err(2116, "Учётная запись отключена");
        return Json.obj("code", 1001, "api_key", u.api_key, "notification", note(u, null), "tz", u.tz, "lang", u.lang,
                "profile_filled", u.profile_filled);
    }

    /**
     * The user's first notification not hidden by user/notify_noshow, else none. State passes
     * {text:""}: DataUpdater keeps the last text until a reply brings an empty one, so a missing
     * key would keep showing a notification the user asked not to see again.
     */
    private JsonObject note(User u, JsonObject none) {
        for (Map.Entry<Long, String> n : st.notifications.entrySet())
            if (!u.noshow.contains(n.getKey())) return Json.obj("id", n.getKey(), "text", n.getValue());
        return none;
    }

    private JsonObject notifyNoshow(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        try {
            u.noshow.add(Long.parseLong(p.get("id", "").trim()));
        } catch (NumberFormatException e) {
            return err(2002, "Неверный id");
        }
        return ok();
    }

    private JsonObject editLang(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        String lang = p.get("lang", "").trim();
        if (lang.isEmpty()) return err(3001, "Не указан язык");
        u.lang = lang;
        return ok();
    }

    private JsonObject register(Params p) {
        String login = p.get("newlogin", ""), pwd = p.get("newpassword", ""), email = p.get("newemail", ""),
                phone = p.get("newphone", "");
        if (!crc32(CRC_SALT + login + phone + email + pwd).equals(p.get("crc", "").trim().toLowerCase()))
            return err(2109, "Неверная контрольная сумма");
        if (!login.matches("^[-_a-zA-Z0-9]+$")) return err(2102, "Недопустимый логин");
        if (st.userByLogin(login) != null) return err(2101, "Логин занят");
        if (pwd.isEmpty()) return err(2104, "Пустой пароль");
        if (!email.matches("^[^@\\s]+@[^@\\s]+$")) return err(2105, "Неверный e-mail");
        for (User o : st.s.users) if (o.email.equalsIgnoreCase(email)) return err(2106, "E-mail уже используется");
        User u = new User();
        u.id = st.nextId();
        u.login = login;
        u.password = pwd;
        u.email = email;
        u.phone = phone;
        u.tz = st.s.zone;
        u.lang = p.get("lang", "ru");
        u.profile_filled = phone.isEmpty() ? 0 : 1;
        u.api_key = sha1(login + u.id + Store.now()).substring(0, 32);
        st.s.users.add(u);
        return Json.obj("code", 1001, "message", "", "api_key", u.api_key);
    }

    private JsonObject restore(Params p) {
        String email = p.get("email", "").trim();
        if (!email.contains("@")) return err(2106, "Неверный e-mail");
        if (!crc32(CRC_SALT + email).equals(p.get("crc", "").trim().toLowerCase()))
            return err(2113, "Неверная контрольная сумма");
        for (User u : st.s.users) if (u.email.equalsIgnoreCase(email)) return ok();
        return err(2112, "Пользователь не найден");
    }

    private JsonObject setPassword(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        if (!u.password.equals(p.get("old_password"))) return err(1006, "Неверный пароль");
        String np = p.get("new_password", "");
        if (np.isEmpty()) return err(2104, "Пустой пароль");
        u.password = np;
        return Json.obj("code", 1001, "message", "");
    }

    private JsonObject removeUser(Params p) {
        User u = st.userByKey(p.get("api_key", ""));
        if (u == null) return err(2112, "Пользователь не найден");
        if (!u.password.equals(p.get("pwd")) && !u.password.equals(p.raw.get("pwd")))
            return err(1006, "Неверный пароль");
        String login = p.get("userlogin", ""), key = p.get("apikey", "");
        String crc = sha1(REMOVE_SALT + login + reverse(key)) + sha1(reverse(login) + REMOVE_SALT + key);
        if (!login.equals(u.login) || !key.equals(u.api_key) || !crc.equals(p.get("crc", "")))
            return err(1008, "Неверная контрольная сумма");
        for (Device d : new ArrayList<>(st.s.devices)) if (d.owner == u.id) dropDevice(d);
        st.s.groups.removeIf(g -> g.owner == u.id);
        st.s.delegates.removeIf(d -> d.user == u.id);
        st.s.users.remove(u);
        return Json.obj("code", 1001, "message", "");
    }

    private JsonObject editTz(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        String t = tz(p.get("GMT"));
        if (t == null) return err(3001, "Неверный часовой пояс");
        u.tz = t;
        return ok();
    }

    private JsonObject profile(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        JsonArray zones = Json.arr();
        for (JsonObject z : st.s.timezones) zones.add(z.deepCopy());
        return Json.obj("code", 1001, "profile", Json.obj("email", u.email, "phone", u.phone, "GMT", u.tz),
                "timezones", zones);
    }

    private JsonObject feedback(Params p) {
        User u = null;
        if (p.get("api_key") != null) {
            u = auth(p);
            if (u == null) return authErr();
        }
        if (p.get("message", "").trim().isEmpty()) return err(1007, "Пустое сообщение");
        Map<String, String> f = new LinkedHashMap<>(p.v);
        String to = p.get("respond_to", "");
        if (u != null && to.equals("0")) f.put("respond_to", u.email);
        if (u != null && to.equals("1")) f.put("respond_to", u.phone);
        f.put("login", u == null ? "" : u.login);
        st.feedback.add(f);
        return ok();
    }

    /** Link owners: the device's owner or a delegate with full access. */
    private View linkView(User u, String sid) {
        View v = st.viewBySid(u, sid);
        return v == null || (v.del != null && v.del.limited != 0) ? null : v;
    }

    private Link link(User u, String id) {
        for (Link l : st.s.friend_links)
            if (String.valueOf(l.id).equals(id) && linkView(u, String.valueOf(l.sid)) != null) return l;
        return null;
    }

    private JsonObject friendList(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = linkView(u, p.get("server_device_id", ""));
        if (v == null) return err(3112, "Нет доступа к устройству");
        JsonObject links = new JsonObject();
        for (Link l : st.s.friend_links)
            if (l.sid == v.d.sid)
                links.add(String.valueOf(l.id), Json.obj("id", l.id, "URL",
                        "http://127.0.0.1:" + srv.getPort() + "/link/" + sha1("link" + l.id).substring(0, 12),
                        "state", l.state, "name", l.name, "expire_date", l.expire_date, "limited", l.limited));
        return Json.obj("code", 1001, "links", links);
    }

    private JsonObject friendSave(Params p, boolean add) {
        User u = auth(p);
        if (u == null) return authErr();
        Link l;
        if (add) {
            View v = linkView(u, p.get("server_device_id", ""));
            if (v == null) return err(3112, "Нет доступа к устройству");
            l = new Link();
            l.sid = v.d.sid;
        } else {
            l = link(u, p.get("id", ""));
            if (l == null) return err(3113, "Ссылка не найдена");
        }
        String name = p.get("name", "").trim();
        for (Link o : st.s.friend_links)
            if (o != l && o.sid == l.sid && o.name.equalsIgnoreCase(name)) return err(1013, "Такая ссылка уже есть");
        String exp = p.get("expire_date", "0").trim();
        if (!exp.equals("0")) {
            Long ts = Store.parseDate(exp, u.tz);
            if (ts == null) return err(3001, "Неверная дата");
            exp = Store.fmt(ts, u.tz, Store.DTM);
        }
        l.name = name;
        l.expire_date = exp;
        l.limited = p.num("limited", 0) == 1 ? 1 : 0;
        if (add) {
            l.id = st.nextId();
            st.s.friend_links.add(l);
        }
        return ok();
    }

    private JsonObject friendEnable(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        Link l = link(u, p.get("id", ""));
        if (l == null) return err(3113, "Ссылка не найдена");
        l.state = p.num("enable", 0) == 1 ? 1 : 0;
        return ok();
    }

    private JsonObject friendRemove(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        Link l = link(u, p.get("id", ""));
        if (l == null) return err(3113, "Ссылка не найдена");
        st.s.friend_links.remove(l);
        return ok();
    }

    private JsonObject friendSend(Params p, String key, String pattern, int badCode) {
        User u = auth(p);
        if (u == null) return authErr();
        if (link(u, p.get("id", "")) == null) return err(3113, "Ссылка не найдена");
        if (!p.get(key, "").trim().matches(pattern)) return err(badCode, "Неверный адрес");
        return key.equals("phone") ? Json.obj("code", 1001, "response", "sent") : ok();
    }

    // ---- monitoring/state and device records ----

    private JsonObject state(Params p) {
        User u = auth(p);
        if (u == null) return Json.obj("result", "ERROR", "code", 2001);
        String sid = p.get("server_device_id");
        if (sid != null) {
            View v = st.viewBySid(u, sid);
            if (v == null) return Json.obj("result", "ERROR", "code", 3113);
            Long from = Store.parseDate(p.get("date_from"), u.tz), to = Store.parseDate(p.get("date_to"), u.tz);
            if (from == null || to == null) {
                from = java.time.LocalDate.now(Store.offset(u.tz)).atStartOfDay().toEpochSecond(Store.offset(u.tz));
                to = from + 86399;
            }
            JsonObject devs = new JsonObject();
            devs.add(String.valueOf(v.deviceId()), deviceState(v));
            return Json.obj("result", "OK", "code", 1001, "notification", note(u, Json.obj("text", "")),
                    "daily_stat", dailyStat(v.d, from, to), "devices", devs);
        }
        JsonObject devs = new JsonObject();
        for (View v : st.views(u)) devs.add(String.valueOf(v.deviceId()), deviceState(v));
        return Json.obj("result", "OK", "code", 1001, "objects", tree(u, 0, 0), "notification",
                note(u, Json.obj("text", "")), "devices", devs);
    }

    private JsonObject deviceState(View v) {
        Device d = v.d;
        return Json.obj("device_id", v.deviceId(), "device_member_id", d.owner, "device_registered", d.registered,
                "device_imei", d.imei, "device_descr", d.descr, "device_type", d.type, "device_phone", d.phone,
                "device_phone_2", d.phone_2, "device_phone_n", d.phone_n, "device_phone_2_n", d.phone_2_n,
                "device_owner", v.own() ? 1 : 0, "delegate_count", st.delegatesOf(d.sid).size(),
                "device_delegate_limited", v.own() ? 0 : v.del.limited, "device_limit_edit", d.limit_edit,
                "server_device_id", d.sid, "device_icon_type", d.icon_type, "device_icon_color", d.icon_color,
                "state", d.state.deepCopy());
    }

    /** Tree nodes under parent: the user's groups (with their subtrees), then his devices. */
    private JsonArray tree(User u, int parent, int level) {
        JsonArray a = Json.arr();
        for (Group g : st.s.groups)
            if (g.owner == u.id && top(u, g.parent_id) == parent && g.sid != parent)
                a.add(node(g.sid, parent, g.descr, g.type, level, tree(u, g.sid, level + 1)));
        for (View v : st.views(u))
            if (top(u, v.parentId()) == parent) a.add(node(v.d.sid, parent, v.d.descr, 0, level, Json.arr()));
        return a;
    }

    private int top(User u, int parentId) {
        return parentId != 0 && st.group(u, parentId) != null ? parentId : 0;
    }

    private static JsonObject node(int sid, int parent, String descr, int type, int level, JsonArray children) {
        return Json.obj("server_device_id", sid, "parent_id", parent, "descr", descr, "type", type, "level", level,
                "objects_count", children.size(), "objects", children);
    }

    private static List<Point> points(Device d, long from, long to) {
        List<Point> out = new ArrayList<>();
        for (Point pt : d.track) if (pt.ts >= from && pt.ts <= to) out.add(pt);
        out.sort(Comparator.comparingLong(x -> x.ts));
        return out;
    }

    static double km(Point a, Point b) {
        double r = Math.PI / 180, dLat = (b.lat - a.lat) * r, dLng = (b.lng - a.lng) * r;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** {km, moving seconds, max speed} over the points; gaps over 1 h are breaks, v 472 = LBS. */
    private static double[] sums(List<Point> pts) {
        double[] r = new double[3];
        for (int i = 0; i < pts.size(); i++) {
            Point b = pts.get(i);
            if (b.v != 472) r[2] = Math.max(r[2], b.v);
            if (i == 0 || b.ts - pts.get(i - 1).ts > 3600) continue;
            Point a = pts.get(i - 1);
            r[0] += km(a, b);
            if (a.v > 0 && a.v != 472) r[1] += b.ts - a.ts;
        }
        return r;
    }

    private static long avg(double[] s) {
        return s[1] > 0 ? Math.round(s[0] / (s[1] / 3600.0)) : 0;
    }

    /** Mileage, speeds and durations from the track points in [from, to]. */
    private static JsonObject dailyStat(Device d, long from, long to) {
        List<Point> pts = points(d, from, to);
        double[] s = sums(pts);
        long all = pts.isEmpty() ? 0 : pts.get(pts.size() - 1).ts - pts.get(0).ts;
        return Json.obj("mileage", String.format(Locale.US, "%.1f", s[0]), "avgSpeed", String.valueOf(avg(s)),
                "maxSpeed", String.valueOf((int) s[2]), "moveDuration", String.valueOf((long) s[1]),
                "fuel", String.format(Locale.US, "%.1f", s[0] * d.fuel_calc / 100),
                "stopDuration", String.valueOf(all - (long) s[1]));
    }

    private static JsonPrimitive imei(Device d) {
        try {
            return new JsonPrimitive(Long.parseLong(d.imei));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(0);
        }
    }

    private JsonObject deviceType(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        JsonObject types = new JsonObject();
        for (Store.DevType t : st.s.device_types)
            types.add(String.valueOf(t.id), Json.obj("id", t.id, "code", t.code, "name", t.name));
        JsonObject devs = new JsonObject();
        for (View v : st.views(u))
            devs.add(String.valueOf(v.deviceId()), Json.obj("id", v.deviceId(), "server_device_id", v.d.sid,
                    "type", v.d.type, "imei", imei(v.d), "phone", v.d.phone, "phone_2", v.d.phone_2,
                    "name", v.d.descr, "owner", v.own() ? 1 : 0));
        return Json.obj("code", 1001, "device_type", types, "devices", devs);
    }

    private JsonObject device(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        String sid = p.get("server_device_id");
        JsonObject devs = new JsonObject();
        for (View v : st.views(u)) {
            if (sid != null && !sid.equals(String.valueOf(v.d.sid))) continue;
            Device d = v.d;
            devs.add(String.valueOf(v.deviceId()), Json.obj("id", v.deviceId(), "server_device_id", d.sid,
                    "type", d.type, "imei", imei(d), "phone", d.phone, "phone_2", d.phone_2, "name", d.descr,
                    "owner", v.own() ? 1 : 0, "fuel_calc", d.fuel_calc, "limit_edit", d.limit_edit,
                    "delegate_limited", v.own() ? 0 : v.del.limited, "pin", v.own() ? d.pin : "",
                    "icon_type", d.icon_type, "icon_color", d.icon_color));
        }
        if (sid != null && devs.size() == 0) return err(3113, "Устройство не найдено");
        return Json.obj("code", 1001, "devices", devs);
    }

    /** Applies the editable fields present in the request; parent_id must be 0 or a group. */
    private JsonObject applyDevice(User u, View v, Params p) {
        int parent = p.num("parent_id", v.parentId());
        if (parent != 0 && st.group(u, parent) == null) return err(3108, "Группа не найдена");
        if (!v.own()) {
            v.del.parent_id = parent;
            return null;
        }
        Device d = v.d;
        d.parent_id = parent;
        if (p.get("name") != null) d.descr = p.get("name").trim();
        if (p.get("phone") != null) d.phone = p.get("phone").trim();
        if (p.get("phone_2") != null) d.phone_2 = p.get("phone_2").trim();
        if (p.get("fuel") != null) d.fuel_calc = num(p.get("fuel"), d.fuel_calc);
        if (p.get("pin") != null) d.pin = p.get("pin").trim();
        d.icon_type = p.num("icon_type", d.icon_type);
        d.icon_color = p.num("icon_color", d.icon_color);
        if ("off".equals(p.get("limit_edit"))) d.limit_edit = "0";
        return null;
    }

    private JsonObject deviceAdd(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        int type = p.num("type", -1);
        if (st.type(type) == null) return err(3101, "Неизвестная модель");
        String imei = p.get("imei", "").trim();
        if (!imei.matches("\\d{15}")) return err(3122, "Нет такого устройства");
        for (Device d : st.s.devices) {
            if (!d.imei.equals(imei)) continue;
            if (d.owner == u.id) return Json.obj("code", 3109, "device_id", d.device_id);
            for (Delegate del : st.delegatesOf(d.sid))
                if (del.user == u.id) return Json.obj("code", 3110, "device_id", del.id);
            User owner = st.userById(d.owner);
            return Json.obj("code", 3103, "can_delegate_from",
                    Json.obj("device_id", String.valueOf(d.device_id), "login", owner == null ? "" : owner.login));
        }
        Device d = new Device();
        d.device_id = st.nextId();
        d.sid = st.nextId();
        d.owner = u.id;
        d.type = type;
        d.imei = imei;
        d.registered = Store.now();
        d.descr = p.get("name", imei).trim();
        d.state = st.s.default_state.deepCopy();
        JsonObject e = applyDevice(u, new View(d, null), p);
        if (e != null) return e;
        st.s.devices.add(d);
        return Json.obj("code", 1001, "device_id", d.device_id);
    }

    private JsonObject deviceEdit(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewById(u, p.get("device_id", ""));
        if (v == null) return err(3113, "Устройство не найдено");
        if (!v.own() && v.del.limited != 0) return err(3112, "Недостаточно прав");
        JsonObject e = applyDevice(u, v, p);
        return e != null ? e : ok();
    }

    private void dropDevice(Device d) {
        st.s.devices.remove(d);
        st.s.delegates.removeIf(x -> x.sid == d.sid);
        st.s.friend_links.removeIf(x -> x.sid == d.sid);
    }

    private JsonObject deviceRemove(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewById(u, p.get("device_id", ""));
        if (v == null) return err(3113, "Устройство не найдено");
        if (!v.own()) return err(3120, "Устройство делегировано вам, удалить его может только владелец");
        dropDevice(v.d);
        return ok();
    }

    // ---- groups ----

    private JsonObject groupSave(Params p, boolean add) {
        User u = auth(p);
        if (u == null) return authErr();
        String name = p.get("name", "").trim();
        if (name.isEmpty()) return err(3117, "Пустое имя группы");
        int parent = p.num("parent_id", 0);
        if (parent != 0 && st.group(u, parent) == null) return err(3108, "Группа не найдена");
        Group g;
        if (add) {
            int type = p.num("type", 1);
            if (type != 1 && type != 2) return err(3117, "Неверный тип группы");
            g = new Group();
            g.sid = st.nextId();
            g.owner = u.id;
            g.type = type;
            st.s.groups.add(g);
        } else {
            g = st.group(u, p.num("id", -1));
            if (g == null) return err(3113, "Группа не найдена");
            if (parent != 0 && st.inSubtree(u, parent, g)) return err(3118, "Группа не может входить в себя");
        }
        g.descr = name;
        g.parent_id = parent;
        return Json.obj("code", 1001, "object_id", g.sid, "message", "");
    }

    private JsonObject groupRemove(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        Group g = st.group(u, p.num("id", -1));
        if (g == null) return err(3113, "Группа не найдена");
        for (Group c : st.s.groups) if (c.owner == u.id && c.parent_id == g.sid) c.parent_id = g.parent_id;
        for (View v : st.views(u)) {
            if (v.parentId() != g.sid) continue;
            if (v.own()) v.d.parent_id = g.parent_id;
            else v.del.parent_id = g.parent_id;
        }
        st.s.groups.remove(g);
        return ok();
    }

    // ---- delegation ----

    private JsonObject delegatedList(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewById(u, p.get("device_id", ""));
        if (v == null || !v.own()) return err(3112, "Недостаточно прав");
        JsonObject devs = new JsonObject();
        for (Delegate d : st.delegatesOf(v.d.sid)) {
            User o = st.userById(d.user);
            if (o != null)
                devs.add(String.valueOf(d.id), Json.obj("id", d.id, "login", o.login, "email", o.email,
                        "limit_edit", v.d.limit_edit, "limited", d.limited));
        }
        // no delegates: the map comes as an empty array, which the app shows as its empty state
        return Json.obj("code", 1001, "devices", devs.size() == 0 ? new JsonArray() : devs);
    }

    private JsonObject delegatedAdd(Params p) {
        User u;
        if (p.get("api_key") != null) u = auth(p);
        else {
            u = st.userByLogin(p.get("login", ""));
            if (u != null && !u.password.equals(p.get("pwd"))) u = null;
        }
        if (u == null) return authErr();
        View v = st.viewById(u, p.get("device_id", ""));
        if (v == null) return err(3113, "Устройство не найдено");
        if (!v.own()) return err(3112, "Недостаточно прав");
        int limited = p.num("limited", 0) == 0 ? 0 : 1;
        List<User> to = new ArrayList<>();
        for (String login : p.get("logins", "").split(";")) {
            if (login.trim().isEmpty()) continue;
            User o = st.userByLogin(login.trim());
            if (o == null || o == u) return err(3115, login.trim());
            to.add(o);
        }
        if (to.isEmpty()) return err(3115, "");
        for (User o : to) {
            Delegate del = null;
            for (Delegate x : st.delegatesOf(v.d.sid)) if (x.user == o.id) del = x;
            if (del == null) {
                del = new Delegate();
                del.id = st.nextId();
                del.sid = v.d.sid;
                del.user = o.id;
                st.s.delegates.add(del);
            }
            del.limited = limited;
        }
        return Json.obj("code", 1001, "message", "");
    }

    private JsonObject delegatedRemove(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        for (Delegate d : st.s.delegates) {
            Device dev = st.deviceBySid(d.sid);
            if (String.valueOf(d.id).equals(p.get("device_id")) && dev != null && dev.owner == u.id) {
                st.s.delegates.remove(d);
                return ok();
            }
        }
        return err(3113, "Делегирование не найдено");
    }

    private JsonObject delegatedOptout(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewById(u, p.get("device_id", ""));
        if (v == null || v.own()) return err(3113, "Делегирование не найдено");
        st.s.delegates.remove(v.del);
        return ok();
    }

    // ---- balance, track, history ----

    private JsonObject simBalance(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewBySid(u, p.get("server_device_id", ""));
        if (v == null) return err(2002, "Устройство не найдено");
        JsonObject s = v.d.state;
        String key = "2".equals(p.get("sim")) ? "SIM2_BALANCE" : s.has("SIM1_BALANCE") ? "SIM1_BALANCE" : "TEXTINFO";
        if (!s.has(key)) return err(3119, "Баланс недоступен");
        String ts = Store.fmt(Store.now(), u.tz, Store.DTM);
        s.addProperty("TEXTINFOTS", ts);
        return Json.obj("code", 1001, "message", "", "balance", s.get(key).getAsString(),
                "balance_pak", s.has("TEXTINFOPAK") ? s.get("TEXTINFOPAK").getAsString() : "", "balance_ts", ts);
    }

    private JsonObject track(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewBySid(u, p.get("server_device_id", ""));
        if (v == null) return err(3113, "Устройство не найдено");
        Long from = Store.parseDate(p.get("date_from"), u.tz), to = Store.parseDate(p.get("date_to"), u.tz);
        if (from == null || to == null) return err(1007, "Неверный период");
        List<Point> pts = points(v.d, from, to);
        if ("1".equals(p.get("nolbs"))) pts.removeIf(x -> x.v == 472);
        int limit = p.num("limit", 9000);
        if (pts.size() > limit) pts = pts.subList(0, limit);
        JsonArray a = Json.arr();
        for (Point x : pts)
            a.add(Json.obj("lat", String.valueOf(x.lat), "lng", String.valueOf(x.lng), "v", x.v,
                    "t", Store.fmt(x.ts, u.tz, Store.DT), "stop", x.stop));
        double[] s = sums(pts);
        long dur = pts.isEmpty() ? 0 : pts.get(pts.size() - 1).ts - pts.get(0).ts;
        JsonObject stat = Json.obj("dtstart", pts.isEmpty() ? "" : Store.fmt(pts.get(0).ts, u.tz, Store.DT),
                "dtend", pts.isEmpty() ? "" : Store.fmt(pts.get(pts.size() - 1).ts, u.tz, Store.DT),
                "lenkm", Math.round(s[0] * 10) / 10.0, "lendt", String.format("%d:%02d", dur / 3600, dur % 3600 / 60),
                "spavg", avg(s), "spmax", (int) s[2]);
        return Json.obj("code", 1001, "tracks", a, "stat", stat);
    }

    private JsonObject msgJson(Msg m, String tz, boolean top) {
        JsonObject o = Json.obj("stime", Store.fmt(m.ts + 5, tz, Store.DT), "dtime", Store.fmt(m.ts, tz, Store.DT),
                "msg", m.msg, "lvl", m.lvl);
        if (top && m.lat != null && m.lng != null) {
            Json.put(o, "lat", m.lat);
            Json.put(o, "lng", m.lng);
            JsonArray loc = Json.arr();
            loc.add(Json.obj("lat", m.lat, "lng", m.lng, "gps", m.gps == null || m.gps,
                    "radius", m.radius == null ? 0 : m.radius, "dtime", Store.fmt(m.ts, tz, Store.DT)));
            o.add("location", loc);
        }
        if (top && m.messages != null) {
            JsonArray c = Json.arr();
            for (Msg x : m.messages) c.add(msgJson(x, tz, false));
            o.add("messages", c);
        }
        return o;
    }

    private JsonObject page(User u, int id, Cursor c, int limit) {
        JsonArray a = Json.arr();
        for (; c.pos < c.list.size() && a.size() < limit; c.pos++) a.add(msgJson(c.list.get(c.pos), u.tz, true));
        return Json.obj("code", 1001, "history_id", id, "count", c.list.size(), "history", a);
    }

    private JsonObject historyFirst(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewBySid(u, p.get("server_device_id", ""));
        if (v == null) return err(3112, "Нет доступа к устройству");
        Long from = Store.parseDate(p.get("date_from"), u.tz), to = Store.parseDate(p.get("date_to"), u.tz);
        if (from == null || to == null) return err(1009, "Неверный период");
        int level = p.num("level", 0);
        Cursor c = new Cursor();
        c.user = u.id;
        c.list = new ArrayList<>();
        for (Msg m : v.d.history) if (m.ts >= from && m.ts <= to && m.lvl >= level) c.list.add(m);
        c.list.sort(Comparator.comparingLong((Msg m) -> m.ts).reversed());
        int id = nextCursor++;
        cursors.put(id, c);
        return page(u, id, c, p.num("limit", 66));
    }

    private JsonObject historyNext(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        int id = p.num("history_id", -1);
        Cursor c = cursors.get(id);
        if (c == null || c.user != u.id) return err(1011, "Нет такой выборки");
        return page(u, id, c, p.num("limit", 14));
    }

    // ---- commands ----

    /** Copy of a command tree without the stand-in's own "state_set" members. */
    private static JsonObject strip(JsonObject o) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equals("state_set")) continue;
            r.add(e.getKey(), e.getValue().isJsonObject() ? strip(e.getValue().getAsJsonObject()) : e.getValue().deepCopy());
        }
        return r;
    }

    private JsonObject commandList(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewBySid(u, p.get("server_device_id", ""));
        if (v == null) return err(3113, "Устройство не найдено");
        if (!v.own() && v.del.limited != 0) return err(3112, "Недостаточно прав");
        return Json.obj("code", 1001, "commands", strip(st.commands(v.d.type)));
    }

    private JsonObject commandSend(Params p) {
        User u = auth(p);
        if (u == null) return authErr();
        View v = st.viewBySid(u, p.get("server_device_id", ""));
        if (v == null) return err(3113, "Устройство не найдено");
        if (!v.own() && v.del.limited != 0) return err(3112, "Недостаточно прав");
        JsonObject cmd = Store.findCommand(st.commands(v.d.type), p.num("command_id", -1));
        if (cmd == null) return err(3113, "Нет такой команды");
        String name = cmd.has("name") ? cmd.get("name").getAsString() : "";
        Map<String, String> rec = new LinkedHashMap<>(p.v);
        rec.remove("api_key");
        rec.remove("pwd");
        rec.put("name", name);
        rec.put("login", u.login);
        st.sentCommands.add(rec);
        if (cmd.has("state_set")) {
            for (Map.Entry<String, JsonElement> e : cmd.getAsJsonObject("state_set").entrySet()) {
                JsonElement val = e.getValue();
                if (val.isJsonPrimitive() && val.getAsJsonPrimitive().isString()) {
                    String s = val.getAsString();
                    for (Map.Entry<String, String> q : p.v.entrySet()) s = s.replace("{" + q.getKey() + "}", q.getValue());
                    val = new JsonPrimitive(s);
                }
                String[] k = e.getKey().split("\\.", 2);
                JsonObject target = v.d.state;
                if (k.length == 2) {
                    if (!target.has(k[0]) || !target.get(k[0]).isJsonObject()) target.add(k[0], new JsonObject());
                    target = target.getAsJsonObject(k[0]);
                }
                target.add(k[k.length - 1], val);
            }
        }
        Msg m = new Msg();
        m.ts = Store.now();
        m.lvl = 1;
        m.msg = "Команда отправлена: " + name;
        v.d.history.add(m);
        return Json.obj("code", 1001, "message", "Команда «" + name + "» поставлена в очередь");
    }
}
