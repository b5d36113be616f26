/*
 * Parses an account-state JSON reply into final fields and rejects the whole reply with
 * IllegalArgumentException if any required field is missing, mistyped or out of range. It works on
 * a copy reparsed from the response text. It checks the flags, hashes, token, email, name and
 * season in turn, then requires each score counter to be a bounded non-negative whole number. Hash
 * mismatches raise identity_changed; every other failure raises account_snapshot_invalid.
 */
package com.selroro.game;

import org.json.JSONObject;

/**
 * Validates the complete account-state response before any field is accepted.
 */
final class AccountSnapshot {
    final String email;
    final boolean verified;
    final String install, primary, token, name, season;
    final JSONObject data;
    final boolean switched, merged;

    /**
     * expectedInstall is the local install hash, and the reply must name that same install.
     */
    AccountSnapshot(JSONObject response, String expectedInstall) throws Exception {
        // Reparsing the text yields a separate object, so later changes to response cannot alter
        // data.
        data = new JSONObject(response.toString());
        for (String key : new String[]{"ok", "email_verified", "identity_switched"}) {
            // The instanceof test rejects strings such as "true", which getBoolean would otherwise
            // accept; a missing key makes get throw.
            if (!(data.get(key) instanceof Boolean)) {
                throw new IllegalArgumentException("account_snapshot_invalid");
            }
        }
        if (!data.getBoolean("ok")) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        install = data.getString("install_key_hash");
        primary = data.getString("primary_key_hash");
        // Both hashes must be exactly 64 lowercase hex characters, and the install hash must equal
        // the expected one.
        if (!install.matches("[0-9a-f]{64}") || !primary.matches("[0-9a-f]{64}")
                || !install.equals(expectedInstall)) {
            throw new IllegalArgumentException("identity_changed");
        }
        token = data.getString("device_token");
        // The token must be non-empty, at most 8192 characters long and free of line breaks.
        if (token.isEmpty() || token.length() > 8192 || token.contains("\n") || token.contains("\r")) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        email = data.getString("email");
        if (email.isEmpty() || email.length() > 320 || !email.contains("@")) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        verified = data.getBoolean("email_verified");
        switched = data.getBoolean("identity_switched");
        // merged is optional; when present it must be a real boolean, which the following check
        // enforces.
        merged = data.has("merged") && data.getBoolean("merged");
        if (data.has("merged") && !(data.get("merged") instanceof Boolean)) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        // identity_switched must be true exactly when the install and primary hashes differ.
        if (switched != !install.equals(primary)) {
            throw new IllegalArgumentException("identity_changed");
        }
        // The key must be present, but a null value is allowed and stored as an empty name.
        if (!data.has("display_name")) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        name = data.isNull("display_name") ? "" : data.getString("display_name");
        if (!name.isEmpty()
                && !name.matches("[A-Za-z][A-Za-z0-9_]{2,15}#[0-9]{4}")) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        season = data.getString("season");
        // Four digits, a dash and a month from 01 to 12; a month of 00 or 13 fails.
        if (!season.matches("[0-9]{4}-(0[1-9]|1[0-2])")) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
        // These calls only validate; the values stay readable through data.
        number("top_score", 100_000);
        number("season_top", 100_000);
        number("season_score", 10_000_000);
        for (String counter : ScoreLedger.COUNTERS) {
            number(counter, 10_000_000);
            number("season_" + counter, 10_000_000);
        }
    }

    /**
     * Accepts only numbers that are whole, non-negative and at most maximum. 3.5 fails because its
     * double and long forms differ, and -1 or maximum + 1 fail the range.
     */
    private void number(String key, long maximum) throws Exception {
        Object value = data.get(key);
        if (!(value instanceof Number) || ((Number) value).doubleValue()
                != ((Number) value).longValue()
                || ((Number) value).longValue() < 0
                || ((Number) value).longValue() > maximum) {
            throw new IllegalArgumentException("account_snapshot_invalid");
        }
    }
}
