/*
 * Calls StatsReporter.authenticate and StatsService.claim with a scripted transport and attestor,
 * reading each attempt's result from last_result in a shared preferences file. The clock is a
 * value the test moves by hand, so waiting periods between attempts are tested without sleeping,
 * and every request path is logged in sent so the tests can tell which attempts reached the
 * server.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the online code meets a server or a keystore that refuses, with both played by fakes. */
@RunWith(RobolectricTestRunner.class)
public class RefusalsTest {
    /**
     * Returned by the attestor and echoed in the server's replies, so the two match unless
     * expected_key_hash is set otherwise.
     */
    private static final String HASH = "c".repeat(64);
    private final List<String> sent = new ArrayList<>();
    /**
     * A one-element array so the lambdas and the clock supplier see every move the test makes.
     */
    private final long[] now = {1_797_411_600_000L};
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("refusals", 0);
    private String keyHash = HASH;
    /**
     * How many certificates createChain returns; set to 1 later to bring about
     * hardware_unavailable.
     */
    private int chain = 2;

    private final StatsReporter.Attestor attestor = new StatsReporter.Attestor() {
        @Override public boolean hasKey() { return true; }
        @Override public String keyHash() { return keyHash; }
        @Override public byte[] sign(byte[] challenge) { return new byte[]{1}; }
        @Override public JSONArray createChain(byte[] challenge) {
            JSONArray certificates = new JSONArray();
            for (int i = 0; i < chain; i++) certificates.put("cert");
            return certificates;
        }
        @Override public boolean supported() { return true; }
    };

    /**
     * A 201 reply whose challenge has the given length in bytes and the given expiry; the tests
     * vary these two only.
     */
    private static StatsReporter.Reply challenge(int bytes, long expires) throws Exception {
        return new StatsReporter.Reply(201, new JSONObject().put("challenge", Base64.encodeToString(new byte[bytes], Base64.NO_WRAP))
                .put("expires_at", iso(expires)).toString());
    }

    /**
     * UTC with second precision and a literal Z, the form written into expires_at.
     */
    private static String iso(long time) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(time));
    }

    /** A server whose answers come from the given function of path and body. */
    private StatsReporter.Transport server(BiFunction<String, String, StatsReporter.Reply> answer) {
        // The path is logged before answering, so refused attempts are still recorded.
        return (path, body) -> { sent.add(path); return answer.apply(path, body); };
    }

    /**
     * A successful visit that hands out the given token and the matching key hash.
     */
    private StatsReporter.Reply visit(String token) {
        try {
            return new StatsReporter.Reply(201, new JSONObject().put("ok", true).put("event", "visit").put("counted", true)
                    .put("device_token", token).put("key_hash", HASH).toString());
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private String result(StatsReporter.Transport transport) {
        // A new reporter each call, but the preferences are shared, so results and waiting times
        // carry over between calls.
        new StatsReporter(transport, attestor, prefs, () -> now[0]).authenticate(true);
        return prefs.getString("last_result", "");
    }

    @Test public void visitsStopOnEachRefusal() throws Exception {
        // A 503 to the challenge request stops the attempt as challenge_rejected.
        assertEquals("challenge_rejected", result(server((path, body) -> new StatsReporter.Reply(503, "{}"))));
        // Sixteen minutes pass before each new attempt, and the sent list below shows each one
        // reached the server.
        now[0] += 16 * 60_000;
        // 16 bytes are refused as invalid, while the 32-byte challenges later are accepted.
        StatsReporter.Reply shortChallenge = challenge(16, now[0] + 60_000);
        assertEquals("invalid_challenge", result(server((path, body) -> shortChallenge)));
        now[0] += 16 * 60_000;
        // An expiry only 500 ms away is refused in the same way.
        StatsReporter.Reply expiring = challenge(32, now[0] + 500);
        assertEquals("invalid_challenge", result(server((path, body) -> expiring)));
        now[0] += 16 * 60_000;
        // A stored hash that differs from the attestor's ends the attempt as identity_changed.
        prefs.edit().putString("expected_key_hash", "d".repeat(64)).commit();
        StatsReporter.Reply good = challenge(32, now[0] + 60_000);
        assertEquals("identity_changed", result(server((path, body) -> good)));
        // Four attempts, and each stopped after the challenge request without reaching another
        // endpoint.
        assertEquals(List.of("/v1/attestation/challenge", "/v1/attestation/challenge", "/v1/attestation/challenge", "/v1/attestation/challenge"), sent);
        prefs.edit().remove("expected_key_hash").commit();
        now[0] += 16 * 60_000;
        // A one-certificate chain gives hardware_unavailable.
        chain = 1;
        StatsReporter.Reply later = challenge(32, now[0] + 60_000);
        assertEquals("hardware_unavailable", result(server((path, body) -> later)));
        // Missing hardware waits six hours before the next try.
        now[0] += 5 * 60 * 60_000L;
        sent.clear();
        // Five hours on is inside the six-hour wait, so authenticate returns false and sends
        // nothing.
        assertFalse(new StatsReporter(server((path, body) -> later), attestor, prefs, () -> now[0]).authenticate(true));
        assertTrue(sent.isEmpty());
    }

    @Test public void anExpiredTokenIsRenewedOnceAndTheCallRetried() throws Exception {
        // Counts calls to /v1/events; each hands out a new token: token1, token2 and so on.
        int[] visits = {0};
        StatsReporter.Transport transport = server((path, body) -> {
            try {
                if (path.equals("/v1/attestation/challenge")) return challenge(32, now[0] + 60_000);
                if (path.equals("/v1/events")) return visit("token" + ++visits[0]);
                // Any other path succeeds only with token2, so the first claim with token1 gets
                // 401, a renewal gives token2 and the retry succeeds: two visits.
                boolean fresh = new JSONObject(body).getString("device_token").equals("token2");
                return fresh ? new StatsReporter.Reply(200, new JSONObject().put("display_name", "Ace#0001").put("key_hash", HASH).toString())
                        : new StatsReporter.Reply(401, "{\"error\":\"device_token_expired\"}");
            } catch (Exception e) { throw new AssertionError(e); }
        });
        StatsService service = new StatsService(transport, attestor, prefs, new ScoreLedger(prefs), () -> now[0]);
        String[] outcome = {null};
        service.claim("Ace", (data, error) -> outcome[0] = error == null ? data.optString("display_name") : error);
        Host.until(() -> outcome[0] != null);
        assertEquals("Ace#0001", outcome[0]);
        assertEquals(2, visits[0]);
        // A retry that fails again holds off the next one for fifteen minutes.
        for (int expected : new int[]{3, 3}) {
            prefs.edit().putString("device_token", "token9").commit();
            outcome[0] = null;
            service.claim("Ace", (data, error) -> outcome[0] = error);
            Host.until(() -> outcome[0] != null);
            assertEquals("device_token_expired", outcome[0]);
            assertEquals(expected, visits[0]);
        }
        // Shuts the service's worker so its thread does not outlive the test.
        service.closeForTest();
    }
}
