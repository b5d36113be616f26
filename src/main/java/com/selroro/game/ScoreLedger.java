/*
 * Keeps game statistics in SharedPreferences and reconciles them with a server. Scores and
 * counters are stored as lifetime values and per-season values, where a season is a UTC calendar
 * month, and each is capped at 10,000,000. next builds an upload from the current values,
 * acknowledge merges what the server returns, and the sent_ keys hold the last acknowledged
 * values, which pending compares against. Each non-private instance method is synchronized on the
 * ledger, so a read-modify-write of one entry does not interleave with another.
 */
package com.selroro.game;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

final class ScoreLedger {
    private static final long CAP = 10_000_000L;
    static final String[] COUNTERS = {"games_played", "superblasts_used", "perfects"};
    private final SharedPreferences prefs;
    ScoreLedger(SharedPreferences preferences) { prefs = preferences; }
    /**
     * Keeps the yyyy-MM prefix of the UTC day string, so every day of one month shares a season
     * key.
     */
    static String season(long now) {
        return StatsReporter.day(now).substring(0, 7);
    }
    synchronized void importBest(SharedPreferences legacy) {
        int best = best();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            String key = entry.getKey();
            // Only int entries named best or starting with daily- count; other types are ignored,
            // and the stored best never decreases.
            if ((key.equals("best") || key.startsWith("daily-")) && entry.getValue() instanceof Integer) best = Math.max(best, (Integer) entry.getValue());
        }
        prefs.edit().putInt("all_best", best).apply();
    }
    synchronized void increment(String counter, long now) {
        if (!Arrays.asList(COUNTERS).contains(counter)) throw new IllegalArgumentException("counter");
        String season = season(now);
        // The lifetime and season counters are written in one commit and saturate at CAP instead
        // of growing past it.
        prefs.edit()
            .putLong(counter, Math.min(CAP, count(counter) + 1))
            .putLong(counter + "_" + season, Math.min(CAP, count(counter, season) + 1))
            .commit();
    }
    synchronized void record(int score, long now) {
        if (score < 0) throw new IllegalArgumentException("Negative score");
        String season = season(now);
        // all_best and best_<season> keep the maximum score, points_<season> accumulates, and
        // games_played is bumped here too, so a finished game needs no separate increment call.
        prefs.edit()
            .putInt("all_best", Math.max(best(), score))
            .putLong("points_" + season, Math.min(CAP, points(season) + score))
            .putInt("best_" + season, Math.max(monthBest(season), score))
            .putLong("games_played", Math.min(CAP, count("games_played") + 1))
            .putLong("games_played_" + season, Math.min(CAP, count("games_played", season) + 1))
            .commit();
    }
    synchronized int best() { return prefs.getInt("all_best", 0); }
    synchronized int monthBest(String season) { return prefs.getInt("best_" + season, 0); }
    synchronized long points(String season) { return prefs.getLong("points_" + season, 0); }
    synchronized long count(String counter) { return prefs.getLong(counter, 0); }
    synchronized long count(String counter, String season) { return prefs.getLong(counter + "_" + season, 0); }
    // A single upload reports at most 50000 more than the last acknowledged value.
    private long nextValue(String key, long value) {
        // For example, with 70,000 acknowledged and 200,000 stored this returns 120,000, and the
        // rest goes out in later uploads.
        return Math.min(value, prefs.getLong("sent_" + key, 0) + 50_000L);
    }
    synchronized JSONObject next(String season) throws Exception {
        // Top scores are clamped to 100,000, and season_score uses the same 50,000 step as
        // nextValue, keyed by the bare season string.
        JSONObject data = new JSONObject()
            .put("top_score", Math.min(100_000, best()))
            .put("season_top", Math.min(100_000, monthBest(season)))
            .put("season_score", Math.min(points(season), prefs.getLong("sent_" + season, 0) + 50_000L));
        for (String counter : COUNTERS) {
            data.put(counter, nextValue(counter, count(counter)));
            data.put("season_" + counter, nextValue(counter + "_" + season, count(counter, season)));
        }
        return data;
    }
    /**
     * Without a submitted copy no local increment counts as fresh, so each field just rises to the
     * larger of its local and server values.
     */
    synchronized void acknowledge(String season, JSONObject data) { acknowledge(season, data, null); }
    synchronized void acknowledge(String season, JSONObject data, JSONObject submitted) {
        SharedPreferences.Editor edit = prefs.edit();
        if (data.has("top_score")) {
            int value = Math.min(100_000, Math.max(0, data.optInt("top_score")));
            edit.putInt("all_best", Math.max(best(), value));
        }
        for (String counter : COUNTERS) adopt(edit, counter, counter, data, submitted);
        // Season fields are merged only when the reply names this same season, so a reply for
        // another month cannot overwrite this month's keys.
        if (season.equals(data.optString("season"))) {
            if (data.has("season_score")) {
                long value = bounded(data.optLong("season_score"));
                long fresh = submitted == null ? 0
                    : Math.max(0, points(season) - submitted.optLong("season_score"));
                edit.putLong("points_" + season, Math.min(CAP, Math.max(points(season), fresh + value)))
                    .putLong("sent_" + season, Math.max(prefs.getLong("sent_" + season, 0), value));
            }
            if (data.has("season_top")) {
                int value = Math.min(100_000, Math.max(0, data.optInt("season_top")));
                edit.putInt("best_" + season, Math.max(monthBest(season), value));
            }
            for (String counter : COUNTERS) adopt(edit, counter + "_" + season, "season_" + counter, data, submitted);
        }
        edit.commit();
    }
    private long bounded(long value) {
        return Math.min(CAP, Math.max(0, value));
    }
    /**
     * Merges one server value into key, adding local increments made after submitted was built:
     * with 120 stored, 100 submitted and 105 returned the key becomes max(120, 20 + 105) = 125,
     * and sent_ becomes 105 unless it is already higher.
     */
    private void adopt(SharedPreferences.Editor edit, String key, String field, JSONObject data,
            JSONObject submitted) {
        if (!data.has(field)) return;
        long current = prefs.getLong(key, 0);
        long value = bounded(data.optLong(field));
        long fresh = submitted == null ? 0 : Math.max(0, current - submitted.optLong(field));
        edit.putLong(key, Math.min(CAP, Math.max(current, fresh + value)))
            .putLong("sent_" + key, Math.max(prefs.getLong("sent_" + key, 0), value));
    }
    /**
     * A non-authoritative snapshot is merged like an upload reply; an authoritative one wipes
     * every key and writes the account's values as both current and acknowledged, so nothing is
     * left pending.
     */
    synchronized void restore(AccountSnapshot account, boolean authoritative) {
        if (!authoritative) {
            acknowledge(account.season, account.data);
            return;
        }
        SharedPreferences.Editor edit = prefs.edit().clear()
            .putInt("all_best", account.data.optInt("top_score"))
            .putInt("best_" + account.season, account.data.optInt("season_top"))
            .putLong("points_" + account.season, account.data.optLong("season_score"))
            .putLong("sent_" + account.season, account.data.optLong("season_score"));
        for (String counter : COUNTERS) {
            edit.putLong(counter, account.data.optLong(counter)).putLong("sent_" + counter, account.data.optLong(counter))
                .putLong(counter + "_" + account.season, account.data.optLong("season_" + counter))
                .putLong("sent_" + counter + "_" + account.season, account.data.optLong("season_" + counter));
        }
        // A failed commit throws, so the caller learns that the reset was not stored.
        if (!edit.commit()) throw new IllegalStateException("storage_unavailable");
    }
    synchronized void clear() { if (!prefs.edit().clear().commit()) throw new IllegalStateException("storage_unavailable"); }
    /**
     * True while season points, or any lifetime or season counter, exceeds its acknowledged value.
     */
    synchronized boolean pending(String season) {
        if (points(season) > prefs.getLong("sent_" + season, 0)) return true;
        for (String counter : COUNTERS) if (count(counter) > prefs.getLong("sent_" + counter, 0)
            || count(counter, season) > prefs.getLong("sent_" + counter + "_" + season, 0)) return true;
        return false;
    }
}
