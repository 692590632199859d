/*
 * Stand-in for the park backend's database: the in-memory state of the stub server, seeded from
 * stubs/server/seed.json. Nothing is persisted.
 */
package com.seltara.stubserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class State {

    static class User {
        long id;
        String username, password, name, nickname, email, company, position, province, city, description;
        int gender;
        long avatar;
        transient String session;
    }

    static class Picture {
        long id;
        String color;
        int w, h;
        transient byte[] data;
        transient String type;
    }

    static class Banner {
        long id;
        String title, relatedId;
        long pic;
        int type;
    }

    static class Activity {
        long id;
        String title, from, to, province, city, place, text;
        long pic;
        int day;
        transient String start, end;
    }

    static class Service {
        long id;
        String name, provider, loaction, text;
        long pic;
        List<String> labels = new ArrayList<String>();
    }

    static class Park {
        long id;
        String name, address, text;
        long pic;
    }

    static class Building {
        int id;
        String name;
        List<Room> rooms = new ArrayList<Room>();
    }

    static class Room {
        int id;
        String name, univalence, lockId;
        long pic;
        boolean enabled;
        transient Building building;
    }

    static class Lock {
        String lockId, name;
    }

    static class Key {
        long id, user, orderId;
        String lockId, name;
        int days;
        long from, to;
    }

    static class Invitation {
        long id, user;
        String visitorName, visitorMobile, code, date;
        int day;
        boolean cancelled;
    }

    static class Version {
        String version, content;
    }

    static class Car {
        String name, price;
        int seats;
    }

    static class Order {
        long id, user, created, payEnd, begin, end, refundAt;
        Room room;
        String billNo, univalence, totalFee, refundFee = "0.00", refundRate = "0", refundstatus = "0",
                payType = "0", reason;
        int status;
        boolean deleted;
    }

    static class Repair {
        long id, user, picId, time;
        String type, address, content, state = "待处理";
    }

    static class Feedback {
        long user, time;
        String content, picId;
    }

    static class Code {
        String code, purpose;
        long time;
    }

    static class Seed {
        List<User> users = new ArrayList<User>();
        List<Picture> pictures = new ArrayList<Picture>();
        List<Banner> banners = new ArrayList<Banner>();
        List<Activity> activities = new ArrayList<Activity>();
        List<Service> services = new ArrayList<Service>();
        List<Park> parks = new ArrayList<Park>();
        List<Building> buildings = new ArrayList<Building>();
        List<Lock> locks = new ArrayList<Lock>();
        List<Key> keys = new ArrayList<Key>();
        List<Invitation> invitations = new ArrayList<Invitation>();
        Version version;
        List<Car> cars = new ArrayList<Car>();
        String carPhone;
        List<String> clause = new ArrayList<String>();
        int more;
    }

    final String base;
    final Seed seed;
    final Map<String, Long> sessions = new HashMap<String, Long>();
    final Map<String, Code> codes = new HashMap<String, Code>();
    final List<Order> orders = new ArrayList<Order>();
    final List<Repair> repairs = new ArrayList<Repair>();
    final List<Feedback> feedback = new ArrayList<Feedback>();
    final Map<Long, Picture> pictures = new HashMap<Long, Picture>();
    final SecureRandom random = new SecureRandom();
    long nextId = 1000;

    State(String base) {
        this.base = base;
        this.seed = load();
        for (Picture p : seed.pictures) {
            pictures.put(p.id, p);
        }
        for (Building b : seed.buildings) {
            for (Room r : b.rooms) {
                r.building = b;
            }
        }
        more();
        for (Activity a : seed.activities) {
            String day = date(now() + a.day * 86400000L);
            a.start = day + " " + a.from + ":00";
            a.end = day + " " + a.to + ":00";
        }
        long today = startOfDay(now());
        for (Key k : seed.keys) {
            k.id = id();
            k.from = today - 86400000L;
            k.to = today + (k.days + 1) * 86400000L - 1000;
        }
        for (Invitation inv : seed.invitations) {
            inv.id = id();
            inv.date = date(now() + inv.day * 86400000L);
        }
    }

    /** Adds seed.more past activities, services and parks, numbered copies of the last seeded ones (to fill pages). */
    private void more() {
        Gson g = new Gson();
        Activity a = seed.activities.get(seed.activities.size() - 1);
        Service s = seed.services.get(seed.services.size() - 1);
        Park p = seed.parks.get(seed.parks.size() - 1);
        for (int i = 1; i <= seed.more; i++) {
            Activity a2 = g.fromJson(g.toJson(a), Activity.class);
            a2.id = a.id + i;
            a2.title = a.title + i;
            a2.day = a.day - 7 * i;
            seed.activities.add(a2);
            Service s2 = g.fromJson(g.toJson(s), Service.class);
            s2.id = s.id + i;
            s2.name = s.name + i;
            seed.services.add(s2);
            Park p2 = g.fromJson(g.toJson(p), Park.class);
            p2.id = p.id + i;
            p2.name = p.name + i;
            seed.parks.add(p2);
        }
    }

    /** Reads the seed from -Dstubserver.seed, stubs/server/seed.json or the class path. */
    private static Seed load() {
        try {
            Path p = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
            Reader r;
            if (Files.exists(p)) {
                r = Files.newBufferedReader(p, StandardCharsets.UTF_8);
            } else {
                InputStream in = State.class.getResourceAsStream("/seed.json");
                if (in == null) {
                    throw new IllegalStateException("seed.json not found (run from the project root)");
                }
                r = new InputStreamReader(in, StandardCharsets.UTF_8);
            }
            try {
                return new Gson().fromJson(r, Seed.class);
            } finally {
                r.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Wall time through java.util.Date, the clock the app's own code reads (Robolectric may
    // redirect System.currentTimeMillis() in the classes it loads).
    static long now() {
        return new Date().getTime();
    }

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long parse(String pattern, String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(s.trim()).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    long id() {
        return ++nextId;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String picUrl(long id) {
        return base + "/api/picture?id=" + id;
    }

    User userByName(String username) {
        for (User u : seed.users) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    User user(long id) {
        for (User u : seed.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** The user whose live session this is, or null (unknown or replaced: "0003"). */
    User bySession(String sid) {
        Long id = sid == null ? null : sessions.get(sid.trim());
        return id == null ? null : user(id);
    }

    /** A new session for the user; the previous one stops working. */
    String login(User u) {
        if (u.session != null) {
            sessions.remove(u.session);
        }
        u.session = hex(16);
        sessions.put(u.session, u.id);
        return u.session;
    }

    String newCode(String mobile, String purpose) {
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.purpose = purpose;
        c.time = now();
        codes.put(mobile, c);
        System.out.println("[stub-server] SMS to " + mobile + " (" + purpose + "): " + c.code);
        return c.code;
    }

    /** Checks and uses up a code sent within the last 10 minutes for the purpose. */
    boolean useCode(String mobile, String purpose, String code) {
        Code c = codes.get(mobile);
        if (c == null || !c.purpose.equals(purpose) || !c.code.equals(code) || now() - c.time > 600000L) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    Room room(long id) {
        for (Building b : seed.buildings) {
            for (Room r : b.rooms) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        return null;
    }

    String lockName(String lockId) {
        for (Building b : seed.buildings) {
            for (Room r : b.rooms) {
                if (r.lockId.equals(lockId)) {
                    return r.name;
                }
            }
        }
        for (Lock l : seed.locks) {
            if (l.lockId.equals(lockId)) {
                return l.name;
            }
        }
        return null;
    }

    Order order(long user, long id) {
        for (Order o : orders) {
            if (o.id == id && o.user == user && !o.deleted) {
                return o;
            }
        }
        return null;
    }

    /** Moves orders along with the clock: unpaid past the window, started, ended, refunded. */
    void tick() {
        long now = now();
        for (Order o : orders) {
            if (o.status == 0 && now > o.payEnd) {
                o.status = 4;
                dropKeys(o.id);
            } else if (o.status == 1 && now >= o.begin) {
                o.status = 2;
            }
            if (o.status == 2 && now >= o.end) {
                o.status = 3;
            }
            if (o.status == 5 && now >= o.refundAt) {
                o.status = 4;
                o.refundstatus = "1";
                o.refundFee = o.totalFee;
                o.refundRate = "100";
            }
        }
    }

    /** An order that holds its slot: unpaid within its window, to use, in use, done. */
    static boolean holds(Order o) {
        return o.status == 0 || o.status == 1 || o.status == 2 || o.status == 3;
    }

    void dropKeys(long orderId) {
        for (int i = seed.keys.size() - 1; i >= 0; i--) {
            if (seed.keys.get(i).orderId == orderId) {
                seed.keys.remove(i);
            }
        }
    }

    Invitation invitation(long id) {
        for (Invitation inv : seed.invitations) {
            if (inv.id == id) {
                return inv;
            }
        }
        return null;
    }

    String passUrl(Invitation inv) {
        return base + "/web/visitor/pass.html?id=" + inv.id + "&code=" + inv.code + "&t=1";
    }

    /** 1 while the visit day has not passed, 2 once cancelled, 0 once expired. */
    int state(Invitation inv) {
        if (inv.cancelled) {
            return 2;
        }
        return inv.date.compareTo(date(now())) >= 0 ? 1 : 0;
    }
}
