/*
 * Plain JUnit tests, without a Robolectric runner, that drive the door-key client GCKJExtrasFor898
 * over real HTTP against StubServer. setUp starts the server and logs in a fixed account. Each
 * later api() call sends that sessionId and unwraps responseData. The tests check token and
 * listKeys answers, including a refusal for a tampered ticket, and that a paid booking's key shows
 * up in the key list.
 */
package com.seltara.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.cynerix.edoor.extras.GCKJExtrasFor898;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** The door-key client against the stub server's key service. */
public class KeyClientTest {

    private String session;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // This runs while session is still null, so api() sends the login without a sessionId
        // header. Every later call in the test carries the session it returns.
        session = api("loginUrl", "{\"username\":\"13800000000\",\"password\":\"abc123\",\"code\":\"\"}")
                .get("sessionId").getAsString();
    }

    @Test
    public void returnsStatusAndBodyOfTheService() throws Exception {
        String config = api("getkeytUrl", "{\"keytype\":\"token\",\"accountId\":\"\"}").get("config").getAsString();
        Pair<Integer, String> token = GCKJExtrasFor898.makeToken(config);
        assertEquals(200, (int) token.first);
        JsonObject body = JsonParser.parseString(token.second).getAsJsonObject();
        assertEquals(1200, body.get("result").getAsInt());
        assertTrue(body.get("token").getAsString().matches("([0-9a-f]{2})+"));

        // The regex replaces the ticket's value with "00", so the ticket is no longer the one the
        // server issued, and the service must answer HTTP 403 with result 1403.
        Pair<Integer, String> bad = GCKJExtrasFor898.listKeys(config.replaceAll("\"ticket\":\"\\w+\"", "\"ticket\":\"00\""));
        assertEquals(403, (int) bad.first);
        assertTrue(bad.second.contains("\"result\":1403"));
    }

    @Test
    public void listKeysAfterMakeKeyHasTheNewKey() throws Exception {
        // Tomorrow is now plus 86,400,000 ms, so the 10:00 to 11:00 slot ends in the future and
        // passes the booking time checks.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + 86400000L));
        JsonObject booked = api("addMeetingRoomOrderUrl",
                "{\"roomId\":\"1\",\"startTime\":\"" + day + " 10:00:00\",\"endTime\":\"" + day + " 11:00:00\"}");
        String query = booked.get("query").toString().replace("/", "\\/"); // as org.json writes it
        // The order is paid through the stub's billing hook, because no payment provider is
        // reached.
        assertTrue(StubServer.markPaid(StubServer.lastOrderId("13800000000")));

        Pair<Integer, String> made = GCKJExtrasFor898.makeKey(query);
        assertEquals(200, (int) made.first);
        assertTrue(made.second.contains("\"result\":1200"));

        String config = api("getkeytUrl", "{\"keytype\":\"token\",\"accountId\":\"\"}").get("config").getAsString();
        Pair<Integer, String> listed = GCKJExtrasFor898.listKeys(config);
        assertEquals(200, (int) listed.first);
        String keys = JsonParser.parseString(listed.second).getAsJsonObject().get("keys").getAsString();
        boolean found = false;
        // The "keys" field is itself a JSON string, so it is parsed a second time, and only the
        // first entry's keyList is searched.
        for (JsonElement k : JsonParser.parseString(keys).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("keyList")) {
            JsonObject key = k.getAsJsonObject();
            // The new key is recognised by its 09:50 start, ten minutes ahead of the booked 10:00.
            // If several keys match, found keeps the result of the last one.
            if (key.get("effectiveTime").getAsString().equals(day + " 09:50:00")) {
                found = key.get("lockId").getAsString().equals("SN0000000001")
                        && key.get("expireTime").getAsString().equals(day + " 11:00:00")
                        && key.get("hexKey").getAsString().length() >= 244;
            }
        }
        assertTrue(found);
    }

    /**
     * Writing a body makes HttpURLConnection send a POST. The test fails unless notifyCode is
     * 0001, and on success only responseData is returned.
     */
    private JsonObject api(String name, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/api/" + name).openConnection();
        c.setDoOutput(true);
        if (session != null) {
            c.setRequestProperty("sessionId", session);
        }
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        JsonObject reply = JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
        assertEquals("0001", reply.getAsJsonObject("notification").get("notifyCode").getAsString());
        return reply.getAsJsonObject("responseData");
    }
}
