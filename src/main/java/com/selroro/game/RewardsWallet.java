/*
 * Parses a rewards payload into final fields for the enabled flag, credit balance, currency,
 * weekly points and rank, and per-card availability. Any missing, mistyped or out-of-range value
 * throws from the constructor, so a constructed wallet has passed every check below.
 */
package com.selroro.game;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RewardsWallet {
    /**
     * IDS and NAMES are parallel by index, and available uses the same index.
     */
    static final String[] IDS = {"visa", "mastercard", "amazon", "apple"};
    static final String[] NAMES = {"Visa Gift Card", "Mastercard Gift Card", "Amazon Gift Card", "Apple Gift Card"};
    final boolean enabled;
    final int credits;
    final String currency;
    final String weekEnds;
    final long points;
    final int rank;
    final boolean[] available = new boolean[IDS.length];

    RewardsWallet(JSONObject payload) throws Exception {
        Object enabledValue = payload.get("enabled");
        if (!(enabledValue instanceof Boolean)) throw new IllegalArgumentException("Invalid rewards response");
        enabled = payload.getBoolean("enabled");
        credits = integer(payload, "credits", 1_000_000);
        currency = payload.getString("currency");
        if (!Arrays.asList("USD", "CAD").contains(currency)) throw new IllegalArgumentException("Unsupported currency");
        JSONObject week = payload.getJSONObject("week");
        weekEnds = week.getString("ends_at");
        points = integer(week, "points", 10_000_000);
        // A JSON null rank is stored as 0; any other value must be a whole number from 0 to
        // 10,000,000.
        rank = week.isNull("rank") ? 0 : integer(week, "rank", 10_000_000);
        JSONArray catalog = payload.getJSONArray("catalog");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.getJSONObject(i);
            String id = item.getString("id");
            int index = Arrays.asList(IDS).indexOf(id);
            // Catalog entries whose id is not in IDS are skipped rather than rejected.
            if (index < 0) continue;
            // A repeated known id, or an entry not priced at exactly 1 credit for a value of 20 in
            // the wallet's currency, rejects the whole payload.
            if (!seen.add(id) || integer(item, "credits", 100) != 1 || integer(item, "value", 10_000) != 20
                    || !currency.equals(item.getString("currency")) || !(item.get("available") instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid reward catalog");
            }
            available[index] = item.getBoolean("available");
        }
    }

    /**
     * Accepts only a JSON number that is whole and within 0..maximum, so 3.0 returns 3 while 3.5,
     * -1 or the string "3" throw with the key as message; a missing key throws JSONException from
     * get.
     */
    static int integer(JSONObject payload, String key, int maximum) throws Exception {
        Object value = payload.get(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException(key);
        double number = ((Number) value).doubleValue();
        if (number < 0 || number > maximum || number != Math.floor(number)) throw new IllegalArgumentException(key);
        return (int) number;
    }
}
