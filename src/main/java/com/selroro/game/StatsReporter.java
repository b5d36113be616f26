/*
 * Proves the device's identity to the server at most once per UTC day and stores the resulting
 * device token. authenticate fetches a 32-byte challenge, has the Attestor build an attestation
 * chain and optionally sign the challenge, posts a visit event, checks the reply's key hash and
 * token, then saves token, key hashes and day in one commit. Each outcome is written as a short
 * code under last_result, and auth_retry_after throttles attempts.
 */
package com.selroro.game;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class StatsReporter {
    interface Clock {
        long now();
    }

    interface Attestor {
        boolean hasKey() throws Exception;

        String keyHash() throws Exception;

        byte[] sign(byte[] challenge) throws Exception;

        JSONArray createChain(byte[] challenge) throws Exception;

        boolean supported();
    }

    interface Transport {
        Reply post(String path, String body) throws Exception;

        default Reply get(String path, String token) throws Exception {
            throw new IOException("GET unavailable");
        }
    }

    /**
     * Thrown when the attestor returns no chain or fewer than two entries; authenticate maps it to
     * hardware_unavailable and a 6-hour back-off.
     */
    static final class Unavailable extends Exception {
    }

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final Transport api;
    private final Attestor attestor;
    private final SharedPreferences prefs;
    private final Clock clock;

    StatsReporter(Transport api, Attestor attestor, SharedPreferences prefs, Clock clock) {
        this.api = api;
        this.attestor = attestor;
        this.prefs = prefs;
        this.clock = clock;
    }

    /**
     * Formats the instant as yyyy-MM-dd in UTC with US digits, so the day changes at UTC midnight
     * whatever the device locale or zone.
     */
    static String day(long now) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(now));
    }

    /**
     * Returns epoch milliseconds for a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ with an
     * optional 1-9 digit fraction, or -1; the fraction is dropped, and strict parsing rejects
     * out-of-range fields such as month 13.
     */
    static long expiry(String value) {
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?Z")) return -1;
        String canonical = value.replaceAll("\\.\\d+Z$", "Z");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = formatter.parse(canonical, position);
        return parsed != null && position.getIndex() == canonical.length() ? parsed.getTime() : -1;
    }

    private void status(String value) {
        prefs.edit().putString("last_result", value).apply();
    }

    synchronized void reportVisit() {
        authenticate(false);
    }

    /**
     * Returns true when a token exists for today or a new one was stored; forceOwnerProof bypasses
     * the daily shortcut but not the retry-after wait.
     */
    synchronized boolean authenticate(boolean forceOwnerProof) {
        String today = day(clock.now());
        if (!forceOwnerProof && today.equals(prefs.getString("authenticated_day", ""))
                && !prefs.getString("device_token", "").isEmpty()) return true;
        if (clock.now() < prefs.getLong("auth_retry_after", 0)) return false;
        if (!attestor.supported()) {
            status("unsupported_android");
            return false;
        }
        // The 15-minute back-off is committed before any network call, so a failure part-way still
        // throttles the next attempt; success removes it.
        if (!prefs.edit().putLong("auth_retry_after", clock.now() + 15 * 60 * 1000L).commit()) {
            status("storage_unavailable");
            return false;
        }
        try {
            boolean keyExists = attestor.hasKey();
            // Falls back to key_hash when expected_key_hash is absent; once either is set, a
            // missing attestor key stops authentication.
            String expectedKey = prefs.getString("expected_key_hash", prefs.getString("key_hash", ""));
            if (!expectedKey.isEmpty() && !keyExists) {
                status("identity_key_missing");
                return false;
            }
            Reply challengeReply = api.post("/v1/attestation/challenge", "");
            if (challengeReply.code != 201) {
                status("challenge_rejected");
                return false;
            }
            JSONObject challengePayload = new JSONObject(challengeReply.body);
            byte[] challenge = Base64.decode(challengePayload.getString("challenge"), Base64.DEFAULT);
            long expiresAt = expiry(challengePayload.getString("expires_at"));
            // Requiring more than one second of validity leaves room to sign and send; the same
            // test is repeated after signing.
            if (challenge.length != 32 || expiresAt <= clock.now() + 1000) {
                status("invalid_challenge");
                return false;
            }
            JSONArray chain = attestor.createChain(challenge);
            if (chain == null || chain.length() < 2) throw new Unavailable();
            String keyHash = attestor.keyHash();
            // The key hash must be 64 lowercase hex characters and, once one has been recorded,
            // must equal it.
            if (!keyHash.matches("[0-9a-f]{64}") || !expectedKey.isEmpty() && !expectedKey.equals(keyHash)) {
                status("identity_changed");
                return false;
            }
            // Stored before the visit is sent, so the first hash seen here becomes the one later
            // runs must match.
            if (!prefs.edit().putString("expected_key_hash", keyHash).commit()) {
                status("storage_unavailable");
                return false;
            }
            JSONObject body = new JSONObject().put("event", "visit")
                    .put("attestation", new JSONObject().put("chain", chain));
            // A signature is added only when the key already existed before createChain ran.
            if (keyExists) {
                body.put("proof", new JSONObject()
                        .put("version", 1)
                        .put("challenge", Base64.encodeToString(challenge, Base64.NO_WRAP))
                        .put("signature", Base64.encodeToString(attestor.sign(challenge), Base64.NO_WRAP)));
            }
            if (expiresAt <= clock.now() + 1000) {
                status("challenge_expired");
                return false;
            }
            Reply eventReply = api.post("/v1/events", body.toString());
            if (eventReply.code != 200 && eventReply.code != 201) {
                status("visit_rejected");
                return false;
            }
            JSONObject response = new JSONObject(eventReply.body);
            if (!response.optBoolean("ok") || !(response.opt("counted") instanceof Boolean)
                    || !"visit".equals(response.optString("event"))) {
                status("invalid_response");
                return false;
            }
            String token = response.optString("device_token", "");
            String responseKeyHash = response.optString("key_hash", "");
            // The server may answer with this device's key hash or with the stored primary key
            // hash; anything else, including empty, counts as an identity change.
            if (!keyHash.equals(responseKeyHash) && (responseKeyHash.isEmpty()
                    || !responseKeyHash.equals(prefs.getString("primary_key_hash", "")))) {
                status("identity_changed");
                return false;
            }
            // The token is later sent in an Authorization header, so CR, LF and values over 8192
            // characters are refused.
            if (token.isEmpty() || token.length() > 8192
                    || token.contains("\r") || token.contains("\n")) {
                status("invalid_response");
                return false;
            }
            boolean restored = !prefs.getString("primary_key_hash", "").isEmpty();
            // When a primary key hash is already stored, key_hash keeps that hash and
            // account_needs_refresh is set; submitted_day and retry_after are cleared in the same
            // commit.
            if (!prefs.edit().putString("device_token", token)
                    .putString("install_device_token", token)
                    .putString("install_key_hash", keyHash)
                    .putString("key_hash", restored
                            ? prefs.getString("primary_key_hash", responseKeyHash)
                            : responseKeyHash)
                    .putBoolean("account_needs_refresh", restored)
                    .putString("authenticated_day", today)
                    .remove("auth_retry_after").remove("submitted_day").remove("retry_after").commit()) {
                status("storage_unavailable");
                return false;
            }
            status(response.getBoolean("counted") ? "counted" : "already_counted");
            return true;
        } catch (Unavailable failed) {
            status("hardware_unavailable");
            prefs.edit().putLong("auth_retry_after", clock.now() + 6 * 60 * 60 * 1000L).apply();
        } catch (Exception ignored) {
            status("request_failed");
        }
        return false;
    }
}
