/*
 * Stand-in for the park backend's JSON API (POST /api/<constantName>). Bodies are flat JSON read
 * from the raw body whatever the Content-Type; "null" or an empty body counts as {}. The ?token=
 * signature is not checked. Replies: {"notification":{"notifyCode","notifyInfo"},"responseData"}
 * with "0001" ok, "0002" room disabled, "0003" unknown or replaced session, others = failures.
 */
package com.seltara.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class Api {

    private final State st;

    Api(State st) {
        this.st = st;
    }

    static String ok(JsonObject data) {
        JsonObject n = new JsonObject();
        n.addProperty("notifyCode", "0001");
        n.addProperty("notifyInfo", "操作成功");
        JsonObject o = new JsonObject();
        o.add("notification", n);
        o.add("responseData", data);
        return StubServer.GSON.toJson(o);
    }

    static String fail(String code, String info) {
        JsonObject n = new JsonObject();
        n.addProperty("notifyCode", code);
        n.addProperty("notifyInfo", info);
        JsonObject o = new JsonObject();
        o.add("notification", n);
        o.add("responseData", new JsonObject());
        return StubServer.GSON.toJson(o);
    }

    private static String s(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static long n(JsonObject b, String k, long def) {
        try {
            return Long.parseLong(s(b, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject succeed(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("succeed", ok);
        return o;
    }

    /** The rows of one page (page is 0-based). */
    private static <T> List<T> page(List<T> all, JsonObject b) {
        int size = (int) Math.max(1, n(b, "size", 10));
        int from = (int) Math.max(0, n(b, "page", 0)) * size;
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    void handle(StubServer.Req r) {
        String name = r.path.substring("/api/".length());
        if (name.equals("picture")) {
            picture(r);
            return;
        }
        JsonObject b = name.equals("uploadPicture") ? new JsonObject() : r.json();
        State.User u = st.bySession(r.sessionId);
        String reply;
        switch (name) {
            case "loginUrl": reply = login(b); break;
            case "registerUrl": reply = registerCode(b); break;
            case "phoneAuthCodeUrl": reply = register(b); break;
            case "sendResetPasswordCodeUrl": reply = resetCode(b); break;
            case "resetPasswordUrl": reply = reset(b); break;
            case "edittionUpdateUrl": reply = update(b); break;
            default:
                if (u == null) {
                    reply = fail("0003", "您的账号已在其他设备上登录");
                } else {
                    reply = user(name, u, b, r);
                }
        }
        r.reply("application/json;charset=UTF-8", reply);
    }

    private String user(String name, State.User u, JsonObject b, StubServer.Req r) {
        switch (name) {
            case "changePasswordUrl": return changePassword(u, b);
            case "logoutUrl":
                st.sessions.remove(u.session);
                u.session = null;
                return ok(succeed(true));
            case "userInfoUrl": return userInfo(u);
            case "editUserInfoUrl": return editUser(u, b);
            case "setHeadImgUrl": return setHead(u, b);
            case "uploadPicture": return upload(r);
            case "bannerImgUrl": return banners();
            case "hotActivityUrl": return activities(b);
            case "getkeytUrl": return keyConfig(u, b);
            case "getMeetingRoomNameUrl": return lockNames(b);
            case "serverListUrl": return services(b);
            case "parkListUrl": return parks(b);
            case "feedbackUrl": return feedback(u, b);
            case "invitationUrl": return invite(u, b);
            case "invitationRecordUrl": return invitations(u, b);
            case "cancelInvitationUrl": return cancelInvitation(u, b);
            case "checkInvitationUrl": return checkInvitation(b);
            case "getParkSelectListUrl": return buildings();
            case "getMeetingRoomListUrl": return rooms(b);
            case "addMeetingRoomOrderUrl": return book(u, b, false);
            case "addFreeMeetingRoomOrderUrl": return book(u, b, true);
            case "getUserMeetingRoomOrderUrl": return orders(u, b);
            case "payMeetingRoomOrder": return payParams(u, b);
            case "orderDetailUrl": return orderDetail(u, b);
            case "cancleOrderUrl": return cancelOrder(u, b);
            case "deleteOrderUrl": return deleteOrder(u, b);
            default: return fail("0004", "未知接口");
        }
    }

    // ---- account ----

    private String login(JsonObject b) {
        State.User u = st.userByName(s(b, "username"));
        if (u == null || !u.password.equals(s(b, "password"))) {
            return fail("0004", "用户名或密码错误");
        }
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", st.login(u));
        return ok(o);
    }

    private String registerCode(JsonObject b) {
        String m = s(b, "username");
        if (!m.matches("1\\d{10}")) {
            return fail("0004", "手机号格式不正确");
        }
        if (st.userByName(m) != null) {
            return fail("0004", "该手机号已注册");
        }
        st.newCode(m, "register");
        return ok(new JsonObject());
    }

    /** With a code: register (then log in); without: log in with the password. */
    private String register(JsonObject b) {
        String m = s(b, "username");
        if (s(b, "code").isEmpty()) {
            return login(b);
        }
        if (st.userByName(m) != null) {
            return fail("0004", "该手机号已注册");
        }
        if (!s(b, "password").matches("\\w{6,20}")) {
            return fail("0004", "密码为6-20位字母、数字或下划线");
        }
        if (!st.useCode(m, "register", s(b, "code"))) {
            return fail("0004", "验证码错误或已过期");
        }
        State.User u = new State.User();
        u.id = st.id();
        u.username = m;
        u.password = s(b, "password");
        u.name = s(b, "name");
        u.nickname = "用户" + m.substring(7);
        u.gender = 1;
        u.company = u.position = u.province = u.city = u.description = "";
        u.avatar = 1;
        st.seed.users.add(u);
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", st.login(u));
        return ok(o);
    }

    private String resetCode(JsonObject b) {
        String m = s(b, "username");
        if (st.userByName(m) == null) {
            return fail("0004", "该手机号未注册");
        }
        st.newCode(m, "reset");
        return ok(new JsonObject());
    }

    private String reset(JsonObject b) {
        State.User u = st.userByName(s(b, "username"));
        if (u == null) {
            return fail("0004", "该手机号未注册");
        }
        if (!s(b, "password").matches("\\w{6,20}")) {
            return fail("0004", "密码为6-20位字母、数字或下划线");
        }
        if (!st.useCode(u.username, "reset", s(b, "code"))) {
            return fail("0004", "验证码错误或已过期");
        }
        u.password = s(b, "password");
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", st.login(u));
        return ok(o);
    }

    private String changePassword(State.User u, JsonObject b) {
        if (!u.password.equals(s(b, "oldPassword"))) {
            return fail("0004", "原密码错误");
        }
        String p = s(b, "password");
        if (!p.matches("\\w{6,20}") || !p.equals(s(b, "passwordConfirmed"))) {
            return fail("0004", "新密码不符合要求或两次输入不一致");
        }
        u.password = p;
        return ok(succeed(true));
    }

    private String userInfo(State.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("name", u.name);
        o.addProperty("nickname", u.nickname);
        o.addProperty("gender", u.gender);
        o.addProperty("mobile", u.username);
        o.addProperty("email", u.email);
        o.addProperty("company", u.company);
        o.addProperty("position", u.position);
        o.addProperty("province", u.province);
        o.addProperty("city", u.city);
        o.addProperty("description", u.description);
        o.addProperty("headImgPath", st.picUrl(u.avatar));
        JsonObject d = new JsonObject();
        d.add("user", o);
        return ok(d);
    }

    private String editUser(State.User u, JsonObject b) {
        if (b.has("name")) u.name = s(b, "name");
        if (b.has("nickname")) u.nickname = s(b, "nickname");
        if (b.has("gender")) u.gender = "2".equals(s(b, "gender")) ? 2 : 1;
        if (b.has("email")) u.email = s(b, "email");
        if (b.has("company")) u.company = s(b, "company");
        if (b.has("position")) u.position = s(b, "position");
        if (b.has("province")) u.province = s(b, "province");
        if (b.has("city")) u.city = s(b, "city");
        if (b.has("description")) u.description = s(b, "description");
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        return ok(o);
    }

    private String setHead(State.User u, JsonObject b) {
        long id = n(b, "picId", -1);
        if (!st.pictures.containsKey(id)) {
            return fail("0004", "图片不存在");
        }
        u.avatar = id;
        return ok(succeed(true));
    }

    // ---- pictures ----

    /** multipart/form-data: part "file" (the picture), fields width and height. */
    private String upload(StubServer.Req r) {
        Multipart.Part f = Multipart.file(r, "file");
        if (f == null) {
            return fail("0004", "没有收到图片");
        }
        State.Picture p = new State.Picture();
        p.id = st.id();
        p.data = f.data;
        p.type = f.type.startsWith("image/") ? f.type : "image/jpeg";
        st.pictures.put(p.id, p);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        return ok(o);
    }

    /** GET /api/picture?id=N[&s=size]: a stored upload, or a seeded plain-colour PNG. */
    private void picture(StubServer.Req r) {
        State.Picture p = null;
        try {
            p = st.pictures.get(Long.parseLong(r.query.get("id")));
        } catch (Exception e) {
            // no such picture
        }
        if (p == null) {
            r.status = 404;
            r.reply("text/plain", "no such picture");
            return;
        }
        if (p.data == null) {
            p.data = png(p);
            p.type = "image/png";
        }
        r.type = p.type;
        r.out = p.data;
    }

    private static byte[] png(State.Picture p) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(p.w, p.h,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(p.color.substring(1), 16);
            for (int y = 0; y < p.h; y++) {
                for (int x = 0; x < p.w; x++) {
                    img.setRGB(x, y, (x / 40 + y / 40) % 2 == 0 ? rgb : (rgb & 0xfefefe) >> 1 | 0x404040);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- home ----

    private String banners() {
        JsonArray a = new JsonArray();
        for (State.Banner x : st.seed.banners) {
            JsonObject o = new JsonObject();
            o.addProperty("picPath", st.picUrl(x.pic));
            o.addProperty("relatedId", x.relatedId);
            o.addProperty("type", x.type);
            o.addProperty("title", x.title);
            o.addProperty("url", st.base + "/web/action.html?id=" + x.relatedId);
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        return ok(d);
    }

    private String activities(JsonObject b) {
        List<State.Activity> all = new ArrayList<State.Activity>(st.seed.activities);
        Collections.sort(all, (x, y) -> y.start.compareTo(x.start));
        JsonArray a = new JsonArray();
        for (State.Activity x : page(all, b)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("title", x.title);
            o.addProperty("coverImgUrl", st.picUrl(x.pic));
            o.addProperty("startTime", x.start);
            o.addProperty("endTime", x.end);
            o.addProperty("province", x.province);
            o.addProperty("city", x.city);
            o.addProperty("status", x.end.compareTo(State.time(State.now())) >= 0 ? 1 : 2);
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        return ok(d);
    }

    /** "yes" when the app's version is lower than the latest, compared number by number. */
    private String update(JsonObject b) {
        State.Version v = st.seed.version;
        JsonObject q = new JsonObject();
        q.addProperty("isupdate", compare(s(b, "version"), v.version) < 0 ? "yes" : "no");
        q.addProperty("apkUrl", st.base + "/download/seltara.apk");
        q.addProperty("version", v.version);
        q.addProperty("content", v.content);
        JsonObject d = new JsonObject();
        d.add("query", q);
        return ok(d);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(num(x, i), num(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- door keys ----

    /** config: the key service's address, the account and its signed ticket (+ keyId for delKey). */
    private String keyConfig(State.User u, JsonObject b) {
        JsonObject c = KeyService.config(st, u);
        if ("delKey".equals(s(b, "keytype"))) {
            c.addProperty("keyId", s(b, "accountId"));
        }
        JsonObject d = new JsonObject();
        d.addProperty("config", StubServer.GSON.toJson(c));
        return ok(d);
    }

    private String lockNames(JsonObject b) {
        JsonArray a = new JsonArray();
        JsonElement ids = b.get("idList");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement e : ids.getAsJsonArray()) {
                String name = st.lockName(e.getAsString());
                JsonObject o = new JsonObject();
                o.addProperty("key", e.getAsString());
                o.addProperty("value", name == null ? "未知门禁" : name);
                a.add(o);
            }
        }
        JsonObject d = new JsonObject();
        d.add("meetRoomlist", a);
        return ok(d);
    }

    // ---- services, parks, feedback ----

    private String services(JsonObject b) {
        JsonArray a = new JsonArray();
        for (State.Service x : page(st.seed.services, b)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("name", x.name);
            o.addProperty("provider", x.provider);
            o.addProperty("logo", st.picUrl(x.pic));
            o.addProperty("loaction", x.loaction);
            JsonArray l = new JsonArray();
            for (String s : x.labels) {
                l.add(s);
            }
            o.add("labels", l);
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        return ok(d);
    }

    private String parks(JsonObject b) {
        JsonArray a = new JsonArray();
        for (State.Park x : page(st.seed.parks, b)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("name", x.name);
            o.addProperty("address", x.address);
            o.addProperty("imgUrl", st.picUrl(x.pic));
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("parklist", a);
        return ok(d);
    }

    private String feedback(State.User u, JsonObject b) {
        String content = s(b, "content");
        if (content.isEmpty() || content.length() > 200) {
            return fail("0004", "反馈内容应为1-200字");
        }
        String pic = s(b, "picId");
        if (!pic.isEmpty() && !st.pictures.containsKey(n(b, "picId", -1))) {
            return fail("0004", "图片不存在");
        }
        State.Feedback f = new State.Feedback();
        f.user = u.id;
        f.content = content;
        f.picId = pic;
        f.time = State.now();
        st.feedback.add(f);
        System.out.println("[stub-server] feedback from " + u.username + ": " + content
                + (pic.isEmpty() ? "" : " (picture " + pic + ")"));
        return ok(succeed(true));
    }

    // ---- invitations ----

    private String invite(State.User u, JsonObject b) {
        String name = s(b, "visitorName"), mobile = s(b, "visitorMobile");
        long t = State.parse("yyyy-M-d H:mm", s(b, "visitTime"));
        if (name.isEmpty() || !mobile.matches("1\\d{10}")) {
            return fail("0004", "请填写访客姓名和正确的手机号");
        }
        if (t < 0 || State.date(t).compareTo(State.date(State.now())) < 0) {
            return fail("0004", "来访时间不正确");
        }
        State.Invitation inv = new State.Invitation();
        inv.id = st.id();
        inv.user = u.id;
        inv.visitorName = name;
        inv.visitorMobile = mobile;
        inv.date = State.date(t);
        inv.code = st.hex(3);
        st.seed.invitations.add(inv);
        JsonObject o = new JsonObject();
        o.addProperty("id", inv.id);
        o.addProperty("url", st.passUrl(inv));
        o.addProperty("visitTime", inv.date);
        JsonObject d = new JsonObject();
        d.add("invitation", o);
        return ok(d);
    }

    private String invitations(State.User u, JsonObject b) {
        String kw = s(b, "keyword");
        List<State.Invitation> all = new ArrayList<State.Invitation>();
        for (State.Invitation inv : st.seed.invitations) {
            if (inv.user == u.id && !inv.cancelled
                    && (inv.visitorName.contains(kw) || inv.visitorMobile.contains(kw))) {
                all.add(inv);
            }
        }
        Collections.sort(all, (x, y) -> x.date.equals(y.date) ? Long.compare(y.id, x.id) : y.date.compareTo(x.date));
        JsonArray a = new JsonArray();
        for (State.Invitation inv : page(all, b)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", inv.id);
            o.addProperty("url", st.passUrl(inv));
            o.addProperty("visiteTime", inv.date);
            o.addProperty("visitorName", inv.visitorName);
            o.addProperty("visitorMobile", inv.visitorMobile);
            o.addProperty("state", st.state(inv));
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        return ok(d);
    }

    private String cancelInvitation(State.User u, JsonObject b) {
        State.Invitation inv = st.invitation(n(b, "id", -1));
        if (inv == null || inv.user != u.id || inv.cancelled) {
            return ok(succeed(false));
        }
        inv.cancelled = true;
        return ok(succeed(true));
    }

    /** state as State.state (1 valid, 2 cancelled, 0 expired), 0 no such pass; isAvailable 1 on the visit day. */
    private String checkInvitation(JsonObject b) {
        State.Invitation inv = st.invitation(n(b, "id", -1));
        JsonObject o = new JsonObject();
        if (inv == null || !inv.code.equals(s(b, "code"))) {
            o.addProperty("inviter", "");
            o.addProperty("visitorName", "");
            o.addProperty("visiteTime", "");
            o.addProperty("isAvailable", 0);
            o.addProperty("state", 0);
        } else {
            State.User host = st.user(inv.user);
            int state = st.state(inv);
            o.addProperty("inviter", host.name == null || host.name.isEmpty() ? host.nickname : host.name);
            o.addProperty("visitorName", inv.visitorName);
            o.addProperty("visiteTime", inv.date);
            o.addProperty("isAvailable", state == 1 && inv.date.equals(State.date(State.now())) ? 1 : 0);
            o.addProperty("state", state);
        }
        JsonObject d = new JsonObject();
        d.add("invitation", o);
        return ok(d);
    }

    // ---- meeting rooms ----

    /** Buildings with their rooms; a leading "全部" entry (id 0) stands for all. */
    private String buildings() {
        JsonArray a = new JsonArray();
        a.add(building(0, "全部", new ArrayList<State.Room>()));
        for (State.Building x : st.seed.buildings) {
            a.add(building(x.id, x.name, x.rooms));
        }
        JsonObject d = new JsonObject();
        d.add("builinglist", a);
        return ok(d);
    }

    private static JsonObject building(int id, String name, List<State.Room> rooms) {
        JsonArray l = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("id", 0);
        all.addProperty("name", "全部");
        l.add(all);
        for (State.Room r : rooms) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("name", r.name);
            l.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.add("roomlist", l);
        return o;
    }

    private String rooms(JsonObject b) {
        long building = n(b, "buildingId", 0), room = n(b, "roomId", 0);
        long day = State.parse("yyyy-MM-dd", s(b, "chooseTime").split(" ")[0]);
        if (day < 0) {
            day = State.startOfDay(State.now());
        }
        List<State.Room> all = new ArrayList<State.Room>();
        for (State.Building x : st.seed.buildings) {
            for (State.Room r : x.rooms) {
                if ((building == 0 || x.id == building) && (room == 0 || r.id == room)) {
                    all.add(r);
                }
            }
        }
        JsonArray a = new JsonArray();
        for (State.Room r : page(all, b)) {
            JsonArray times = new JsonArray();
            for (State.Order o : st.orders) {
                if (o.room == r && State.holds(o) && o.begin >= day && o.begin < day + 86400000L) {
                    JsonObject t = new JsonObject();
                    t.addProperty("beginTime", String.valueOf(o.begin));
                    t.addProperty("duration", String.valueOf((o.end - o.begin) / 60000));
                    times.add(t);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("name", r.name);
            o.addProperty("univalence", r.univalence);
            o.addProperty("pictureUrl", st.picUrl(r.pic));
            o.add("ordertime", times);
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("nowtime", String.valueOf(State.now()));
        d.add("meetRoomlist", a);
        return ok(d);
    }

    /** Paid rooms: an unpaid order (status 0, 15 minutes to pay). Free rooms: status 1 and a key. */
    private String book(State.User u, JsonObject b, boolean free) {
        State.Room room = st.room(n(b, "roomId", -1));
        if (room == null || !room.enabled) {
            return fail("0002", "该会议室已被禁用");
        }
        double price = Double.parseDouble(room.univalence);
        if (free != (price == 0)) {
            return fail("0004", free ? "该会议室需付费预订" : "该会议室免费，无需支付");
        }
        long begin = State.parse("yyyy-MM-dd HH:mm:ss", s(b, "startTime"));
        long end = State.parse("yyyy-MM-dd HH:mm:ss", s(b, "endTime"));
        long day = State.startOfDay(begin);
        if (begin < 0 || end <= begin || end <= State.now() || (end - begin) % 1800000L != 0
                || (begin - day) % 1800000L != 0 || begin < day + 8 * 3600000L || end > day + 86400000L) {
            return fail("0004", "预订时间不正确");
        }
        for (State.Order o : st.orders) {
            if (o.room == room && State.holds(o) && o.begin < end && begin < o.end) {
                return fail("0005", "该时段已被预订");
            }
        }
        State.Order o = new State.Order();
        o.id = st.id();
        o.user = u.id;
        o.room = room;
        o.begin = begin;
        o.end = end;
        o.created = State.now();
        o.payEnd = o.created + 15 * 60000L;
        o.billNo = "M" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(o.created)) + o.id;
        o.univalence = money(price);
        o.totalFee = money(price * ((end - begin) / 1800000L));
        o.status = free ? 1 : 0;
        st.orders.add(o);
        JsonObject q;
        if (free) {
            KeyService.grant(st, o);
            q = new JsonObject();
            q.addProperty("opendoorTime", State.time(begin - 10 * 60000L));
            // The app shows success when this flag is false.
            q.addProperty("succeed", false);
        } else {
            q = payQuery(o);
            JsonObject c = KeyService.config(st, u);
            for (String k : c.keySet()) {
                q.add(k, c.get(k));
            }
            q.addProperty("orderId", String.valueOf(o.id));
            q.addProperty("roomId", String.valueOf(room.id));
            q.addProperty("lockId", room.lockId);
        }
        JsonObject d = succeed(true);
        d.add("query", q);
        return ok(d);
    }

    /** Payment parameters for the Alipay and WeChat stand-ins (no provider is reached). */
    private JsonObject payQuery(State.Order o) {
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", o.billNo);
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        biz.addProperty("seller_id", "");
        biz.addProperty("subject", "会议室预订-" + o.room.name);
        biz.addProperty("timeout_express", "15m");
        biz.addProperty("total_amount", o.totalFee);
        JsonObject ali = new JsonObject();
        ali.addProperty("app_id", "stub-alipay");
        ali.add("biz_content", biz);
        ali.addProperty("charset", "utf-8");
        ali.addProperty("version", "1.0");
        ali.addProperty("format", "JSON");
        ali.addProperty("method", "alipay.trade.app.pay");
        ali.addProperty("sign", "stub-sign");
        ali.addProperty("notify_url", "");
        ali.addProperty("sign_type", "RSA2");
        ali.addProperty("timestamp", State.time(o.created));
        JsonObject wx = new JsonObject();
        wx.addProperty("appid", "stub-wechat");
        wx.addProperty("partnerid", "stub-partner");
        wx.addProperty("prepayid", "stub-prepay-" + o.id);
        wx.addProperty("package", "Sign=WXPay");
        wx.addProperty("noncestr", st.hex(8));
        wx.addProperty("timestamp", String.valueOf(o.created / 1000));
        wx.addProperty("sign", "stub-sign");
        JsonObject q = new JsonObject();
        q.add("androidAlimap", ali);
        q.add("wxmap", wx);
        return q;
    }

    /** The billing hook behind StubServer.markPaid. */
    boolean pay(long orderId) {
        for (State.Order o : st.orders) {
            if (o.id == orderId && o.status == 0 && !o.deleted) {
                o.status = 1;
                o.payType = "2";
                KeyService.grant(st, o);
                st.tick();
                return true;
            }
        }
        return false;
    }

    // ---- orders ----

    private String orders(State.User u, JsonObject b) {
        String status = s(b, "status");
        List<State.Order> all = new ArrayList<State.Order>();
        for (int i = st.orders.size() - 1; i >= 0; i--) {
            State.Order o = st.orders.get(i);
            boolean match = status.equals("10") || status.isEmpty() || String.valueOf(o.status).equals(status)
                    || (status.equals("4") && o.status == 6);
            if (o.user == u.id && !o.deleted && match) {
                all.add(o);
            }
        }
        JsonArray a = new JsonArray();
        for (State.Order o : page(all, b)) {
            JsonObject q = new JsonObject();
            q.addProperty("id", o.id);
            q.addProperty("billNo", o.billNo);
            q.addProperty("status", o.status);
            q.addProperty("beginTime", State.time(o.begin));
            q.addProperty("endTime", State.time(o.end));
            q.addProperty("payEndTime", State.time(o.payEnd));
            q.addProperty("univalence", o.univalence);
            q.addProperty("coverPicId", st.picUrl(o.room.pic));
            q.addProperty("buildingRoomName", o.room.name);
            a.add(q);
        }
        JsonObject d = new JsonObject();
        d.add("query", a);
        return ok(d);
    }

    private String payParams(State.User u, JsonObject b) {
        State.Order o = st.order(u.id, n(b, "id", -1));
        if (o == null || o.status != 0) {
            return fail("0004", "订单不可支付或已过支付时限");
        }
        JsonObject d = succeed(true);
        d.add("query", payQuery(o));
        return ok(d);
    }

    private String orderDetail(State.User u, JsonObject b) {
        State.Order o = st.order(u.id, n(b, "id", -1));
        if (o == null) {
            return fail("0004", "订单不存在");
        }
        JsonObject q = new JsonObject();
        q.addProperty("id", String.valueOf(o.id));
        q.addProperty("orderStatus", String.valueOf(o.status));
        q.addProperty("billNo", o.billNo);
        q.addProperty("createOrderTime", State.time(o.created));
        q.addProperty("payType", o.payType);
        q.addProperty("roomName", o.room.name);
        q.addProperty("orderDate", State.date(o.begin));
        q.addProperty("orderTime", State.time(o.begin).substring(11) + "-" + State.time(o.end).substring(11));
        q.addProperty("totalFee", o.totalFee);
        q.addProperty("refundFee", o.refundFee);
        q.addProperty("refundRate", o.refundRate);
        q.addProperty("refundstatus", o.refundstatus);
        JsonObject d = new JsonObject();
        d.add("query", q);
        return ok(d);
    }

    /** To-use orders more than 15 minutes before start: free ones end cancelled (4), paid ones
     *  go to refunding (5) and are refunded a minute later (4, refundstatus "1"). */
    private String cancelOrder(State.User u, JsonObject b) {
        State.Order o = st.order(u.id, n(b, "id", -1));
        if (o == null || o.status != 1 || o.begin - State.now() <= 15 * 60000L) {
            return ok(succeed(false));
        }
        o.reason = s(b, "reason");
        st.dropKeys(o.id);
        if (Double.parseDouble(o.totalFee) == 0) {
            o.status = 4;
        } else {
            o.status = 5;
            o.refundAt = State.now() + 60000L;
        }
        return ok(succeed(true));
    }

    private String deleteOrder(State.User u, JsonObject b) {
        State.Order o = st.order(u.id, n(b, "id", -1));
        if (o == null || o.status == 1 || o.status == 2 || o.status == 5) {
            return ok(succeed(false));
        }
        o.deleted = true;
        return ok(succeed(true));
    }
}
