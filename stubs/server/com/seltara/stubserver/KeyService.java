/*
 * Stand-in for the door-key service that GCKJExtrasFor898 talks to (POST /keys/<call>, body = the
 * config or query text). Replies are JSON with "result":1200 on success (HTTP 200); 1400 bad
 * request (400), 1403 bad ticket (403), 1404 no such key or order (404).
 *
 * config (from getkeytUrl): {"keyService":BASE+"/keys","account":mobile,"ticket":hex} where
 * ticket = first 16 bytes of HMAC-SHA256(SECRET, "ticket:"+account), hex; delKey adds "keyId".
 * The query of addMeetingRoomOrderUrl carries the same three keys plus orderId, roomId, lockId.
 *
 * Token and key format, all lower-case hex, integers
 * big-endian, times in Unix seconds, MAC = first 16 bytes of HMAC-SHA256(SECRET, the bytes before):
 *   token  25 bytes: 'T'(0x54) | userId u32 | issuedAt u32 | MAC over bytes 0..8
 *   hexKey 122 bytes: 'K'(0x4b) | lockId 12 ASCII ("SN"+10 digits) | keyId u32 | userId u32 |
 *          notBefore u32 | notAfter u32 | 77 zero bytes | MAC over bytes 0..105 (hex 212..243)
 * A lock with serial S accepts "000000da0000" + token + hexKey + "ffff" when both MACs match,
 * lockId == S, both userIds are equal, notBefore <= now <= notAfter and
 * issuedAt - 300 <= now < issuedAt + 86400.
 */
package com.seltara.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyService {

    /** Shared by the key service and the door locks (stand-in value). */
    static final String SECRET = "seltara-stub-lock-secret";

    private final State st;

    KeyService(State st) {
        this.st = st;
    }

    static JsonObject config(State st, State.User u) {
        JsonObject c = new JsonObject();
        c.addProperty("keyService", st.base + "/keys");
        c.addProperty("account", u.username);
        c.addProperty("ticket", ticket(u.username));
        return c;
    }

    static String ticket(String account) {
        return hex(mac(("ticket:" + account).getBytes(StandardCharsets.UTF_8)));
    }

    void handle(StubServer.Req r) {
        JsonObject b = r.json();
        String op = r.path.substring("/keys/".length());
        State.User u = b.has("account") && b.has("ticket") ? st.userByName(b.get("account").getAsString()) : null;
        JsonObject o = new JsonObject();
        if (u == null || !ticket(u.username).equals(b.get("ticket").getAsString())) {
            r.status = b.size() == 0 ? 400 : 403;
            o.addProperty("result", b.size() == 0 ? 1400 : 1403);
        } else if (op.equals("makeToken")) {
            o.addProperty("result", 1200);
            o.addProperty("token", token(u.id, State.now() / 1000));
        } else if (op.equals("listKeys")) {
            o.addProperty("result", 1200);
            o.addProperty("keys", StubServer.GSON.toJson(list(u)));
        } else if (op.equals("dropKey")) {
            State.Key k = key(u, b.has("keyId") ? b.get("keyId").getAsString() : "");
            if (k != null) {
                st.seed.keys.remove(k);
            }
            r.status = k == null ? 404 : 200;
            o.addProperty("result", k == null ? 1404 : 1200);
        } else if (op.equals("makeKey")) {
            State.Order order = null;
            try {
                order = st.order(u.id, Long.parseLong(b.get("orderId").getAsString()));
            } catch (Exception e) {
                // no order
            }
            if (order == null || !State.holds(order) || order.status == 3) {
                r.status = 404;
                o.addProperty("result", 1404);
            } else {
                State.Key k = grant(st, order);
                o.addProperty("result", 1200);
                o.addProperty("keyId", k.id);
            }
        } else {
            r.status = 404;
            o.addProperty("result", 1404);
        }
        r.reply("application/json;charset=UTF-8", StubServer.GSON.toJson(o));
    }

    /** The door key of a booking (from 10 minutes before the start to the end); made once. */
    static State.Key grant(State st, State.Order o) {
        for (State.Key k : st.seed.keys) {
            if (k.orderId == o.id) {
                return k;
            }
        }
        State.Key k = new State.Key();
        k.id = st.id();
        k.user = o.user;
        k.orderId = o.id;
        k.lockId = o.room.lockId;
        k.name = o.room.name;
        k.from = o.begin - 10 * 60000L;
        k.to = o.end;
        st.seed.keys.add(k);
        return k;
    }

    private State.Key key(State.User u, String id) {
        for (State.Key k : st.seed.keys) {
            if (k.user == u.id && String.valueOf(k.id).equals(id)) {
                return k;
            }
        }
        return null;
    }

    /** [DoorKey{keyList:[Keys]}]: the user's unexpired keys; booking keys only once paid or free. */
    private JsonArray list(State.User u) {
        JsonArray keys = new JsonArray();
        for (State.Key k : st.seed.keys) {
            State.Order o = k.orderId == 0 ? null : st.order(u.id, k.orderId);
            boolean usable = k.orderId == 0 || (o != null && (o.status == 1 || o.status == 2));
            if (k.user == u.id && usable && k.to > State.now()) {
                JsonObject j = new JsonObject();
                j.addProperty("id", k.id);
                j.addProperty("lockId", k.lockId);
                j.addProperty("name", k.name);
                j.addProperty("effectiveTime", State.time(k.from));
                j.addProperty("expireTime", State.time(k.to));
                j.addProperty("hexKey", hexKey(k));
                keys.add(j);
            }
        }
        JsonObject door = new JsonObject();
        door.add("keyList", keys);
        JsonArray a = new JsonArray();
        a.add(door);
        return a;
    }

    static String token(long userId, long issuedAt) {
        ByteBuffer b = ByteBuffer.allocate(25);
        b.put((byte) 'T').putInt((int) userId).putInt((int) issuedAt);
        b.put(mac(Arrays.copyOf(b.array(), 9)));
        return hex(b.array());
    }

    static String hexKey(State.Key k) {
        ByteBuffer b = ByteBuffer.allocate(122);
        b.put((byte) 'K').put(k.lockId.getBytes(StandardCharsets.US_ASCII), 0, 12);
        b.putInt((int) k.id).putInt((int) k.user).putInt((int) (k.from / 1000)).putInt((int) (k.to / 1000));
        b.position(106);
        b.put(mac(Arrays.copyOf(b.array(), 106)));
        return hex(b.array());
    }

    public static byte[] mac(byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Arrays.copyOf(m.doFinal(data), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
