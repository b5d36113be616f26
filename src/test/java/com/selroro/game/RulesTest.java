/*
 * Checks the rules under the game's jobs, with Robolectric supplying SharedPreferences: the
 * engine's gate collision and charge tiers, the ScoreLedger's upload caps, acknowledgements and
 * restores, StatsReporter's parsing of expiry times, and the validators UpdatePolicy,
 * RewardsWallet and AccountSnapshot. Engine tests build a frozen gate with gate() and advance it
 * with fly(), which keeps stepping while a shot flies or a charge is held. Validator tests start
 * from a well-formed fixture built fresh by release(), wallet() or snapshot(), change one field,
 * and expect that change alone to be refused.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the engine, the score ledger and the validators of server data. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Two distinct 64-character hashes; snapshot() puts HASH in both key-hash fields, so passing
     * OTHER as the install hash, or storing it as the primary hash, makes the identities disagree.
     */
    private static final String HASH = "a".repeat(64), OTHER = "b".repeat(64);

    /** A gate whose opening stands still, offset from the ball's line. */
    private static GameEngine gate(float offset) {
        GameEngine engine = new GameEngine();
        engine.reset(1);
        Host.set(GameEngine.class, engine, "amplitude", offset);
        // Zero speed keeps the opening where the offset puts it; the step below runs once with the
        // new fields before the caller launches.
        Host.set(GameEngine.class, engine, "speed", 0.0);
        Host.set(GameEngine.class, engine, "phase", Math.PI / 2);
        engine.step();
        return engine;
    }

    private static GameEngine fly(GameEngine engine) {
        while (engine.state == GameEngine.State.FLYING || engine.state == GameEngine.State.READY && engine.charging) engine.step();
        return engine;
    }

    @Test public void gateCollisionLeavesRoomOfHalfTheWidthLessTheBall() {
        GameEngine centre = gate(0);
        centre.launch();
        assertEquals(GameEngine.State.CLEAR, fly(centre).state);
        assertTrue(centre.perfect);
        // 53 is the widest offset the test expects to pass; it clears, but unlike the centred shot
        // it is not perfect.
        GameEngine edge = gate(53);
        edge.launch();
        assertEquals(GameEngine.State.CLEAR, fly(edge).state);
        assertFalse(edge.perfect);
        GameEngine wide = gate(60);
        wide.launch();
        assertEquals(GameEngine.State.DEAD, fly(wide).state);
        // The 7 is the overshoot past the room: 60 less 7 gives 53, the room the edge shot still
        // fit through.
        assertEquals(7f, wide.missBy, 0.001f);
        // Death holds under further steps; step neither revives nor advances a dead engine.
        wide.step();
        assertEquals(GameEngine.State.DEAD, wide.state);
    }

    @Test public void chargeTiersAndTheBlastsUnlockAndSpending() {
        GameEngine engine = gate(0);
        // No charge can start before the blast is unlocked.
        assertFalse(engine.beginCharge());
        // Four centred passes: each flies to CLEAR, idles 100 steps before the next launch, and
        // zeroes amplitude again so the next gate is centred too.
        for (int pass = 0; pass < 4; pass++) {
            engine.launch();
            fly(engine);
            for (int i = 0; i < 100; i++) engine.step();
            Host.set(GameEngine.class, engine, "amplitude", 0f);
        }
        assertTrue(engine.blastReady);
        assertEquals(4, engine.blastProgress);
        // Each pair is steps held and the points chargePoints gives: one point through 41 steps,
        // three from 42 through 143, and two from 144, the tier that spends the blast below.
        int[][] tiers = {{41, 1}, {42, 3}, {143, 3}, {144, 2}};
        for (int[] tier : tiers) {
            assertTrue(engine.beginCharge());
            for (int i = 0; i < tier[0]; i++) engine.step();
            assertEquals("after " + tier[0] + " steps", tier[1], engine.chargePoints());
            // Each tier is measured from a fresh charge; cancelling keeps the blast, as the
            // asserts below show.
            engine.cancelCharge();
        }
        // A release below orange is a plain shot and keeps the blast.
        engine.beginCharge();
        engine.releaseCharge();
        assertEquals(1, engine.shotPoints);
        assertTrue(engine.blastReady);
        fly(engine);
        for (int i = 0; i < 100; i++) engine.step();
        Host.set(GameEngine.class, engine, "amplitude", 0f);
        // Clearing again while the blast waits leaves progress at 4 rather than raising it.
        assertEquals(4, engine.blastProgress);
        engine.beginCharge();
        for (int i = 0; i < 144; i++) engine.step();
        // 144 steps reaches the blast tier: the release fires at a speed of 2100 and spends the
        // blast.
        engine.releaseCharge();
        assertEquals(2100f, engine.shotSpeed, 0f);
        assertFalse(engine.blastReady);
        int before = engine.score;
        fly(engine);
        // The blast shot scores the 2 points its tier showed, and the gate it clears starts
        // progress again at 1.
        assertEquals(before + 2, engine.score);
        assertEquals(1, engine.blastProgress);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ledger-test", 0);
    }

    @Test public void ledgerCapsUploadsAndKeepsFreshProgress() throws Exception {
        SharedPreferences prefs = prefs();
        ScoreLedger ledger = new ScoreLedger(prefs);
        String season = "2026-12";
        // Stored totals far beyond one upload, so the caps in next() show.
        prefs.edit().putLong("perfects", 120_000).putLong("sent_perfects", 30_000).putInt("all_best", 250_000)
                .putLong("points_" + season, 130).commit();
        // Unsent perfects are 120000 − 30000 = 90000, but one upload carries at most 80000; a best
        // of 250000 is sent as 100000.
        JSONObject next = ledger.next(season);
        assertEquals(80_000, next.getLong("perfects"));
        assertEquals(100_000, next.getInt("top_score"));
        JSONObject submitted = new JSONObject().put("season_score", 100);
        // The reply reports 150 after a submission of 100; the 30 points made locally beyond that
        // submission (130 − 100) are kept on top, giving 180, and the month stays pending.
        ledger.acknowledge(season, new JSONObject().put("season", season).put("season_score", 150), submitted);
        assertEquals(180, ledger.points(season));
        assertTrue(ledger.pending(season));
        // A reply for another month leaves this month's totals alone; nothing is ever lowered.
        ledger.acknowledge(season, new JSONObject().put("season", "2026-11").put("season_score", 999).put("perfects", 5));
        assertEquals(180, ledger.points(season));
        assertEquals(120_000, ledger.count("perfects"));
        // The second argument is a time in milliseconds; 0 is the start of the epoch.
        ledger.record(7, 0);
        assertEquals(1, ledger.count("games_played"));
        // Bad input throws rather than being clamped: a negative score, and the increment call
        // shown.
        assertThrows(IllegalArgumentException.class, () -> ledger.record(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> ledger.increment("coins", 0));
    }

    @Test public void ledgerRestoreReplacesEverythingOrOnlyRaises() throws Exception {
        ScoreLedger ledger = new ScoreLedger(prefs());
        // One run now scores 40; another at time zero scores 9 in that month.
        ledger.record(40, System.currentTimeMillis());
        ledger.record(9, 0);
        AccountSnapshot cloud = new AccountSnapshot(snapshot(), HASH);
        // Without replace, restore only raises: the cloud's top score of 12 leaves the local best
        // of 40.
        ledger.restore(cloud, false);
        assertEquals(40, ledger.best());
        // With replace, the cloud's values win even where lower: best falls to 12, the time-zero
        // month's points are gone, the cloud's month takes its season_score of 30 and is no longer
        // pending.
        ledger.restore(cloud, true);
        assertEquals(12, ledger.best());
        assertEquals(0, ledger.points("1970-01"));
        assertEquals(30, ledger.points("2026-12"));
        assertFalse(ledger.pending("2026-12"));
    }

    @Test public void expiryTakesOnlyStrictUtcTimes() {
        // A trailing Z is required; fractional seconds are accepted and dropped, so both forms
        // give the same milliseconds, while an hour of 25 or a numeric offset returns -1 rather
        // than throwing.
        assertEquals(1_797_411_600_000L, StatsReporter.expiry("2026-12-16T09:00:00Z"));
        assertEquals(1_797_411_600_000L, StatsReporter.expiry("2026-12-16T09:00:00.123Z"));
        assertEquals(-1, StatsReporter.expiry("2026-12-16T25:00:00Z"));
        assertEquals(-1, StatsReporter.expiry("2026-12-16T09:00:00+01:00"));
    }

    private static JSONObject release() throws Exception {
        return new JSONObject().put("version_code", 140).put("version_name", "1.40")
                .put("apk_url", "https://updates.example/tiny-gap-1.40.apk").put("sha256", "AB".repeat(32))
                .put("size_bytes", 5_000_000);
    }

    @Test public void updatePolicyTrustsOnlyItsHostsAndSaneSizes() throws Exception {
        UpdatePolicy policy = new UpdatePolicy(release());
        // The hash is stored lower-cased.
        assertEquals("ab".repeat(32), policy.sha);
        // An installed code of 132 needs the update; one equal to the release's 140 does not.
        assertTrue(policy.required(132));
        assertFalse(policy.required(140));
        // Each URL breaks one rule: plain http, another host, an explicit port, user info, a
        // fragment.
        for (String url : new String[]{"http://updates.example/a.apk", "https://evil.example/a.apk",
                "https://updates.example:8443/a.apk", "https://me@updates.example/a.apk", "https://updates.example/a.apk#x"})
            assertThrows(url, IllegalArgumentException.class, () -> new UpdatePolicy(release().put("apk_url", url)));
        // A size of 9,999 bytes is refused while 5,000,000 passes; a two-character hash is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy(release().put("size_bytes", 9_999)));
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy(release().put("sha256", "ab")));
    }

    private static JSONObject wallet() throws Exception {
        JSONArray catalog = new JSONArray();
        // One entry per known id, each worth one credit; only apple is marked unavailable.
        for (String id : RewardsWallet.IDS) catalog.put(new JSONObject().put("id", id).put("credits", 1).put("value", 20)
                .put("currency", "USD").put("available", !id.equals("apple")));
        // An id outside IDS with no other fields; the constructor still accepts the answer.
        catalog.put(new JSONObject().put("id", "unknown"));
        return new JSONObject().put("enabled", true).put("credits", 2).put("currency", "USD")
                .put("week", new JSONObject().put("ends_at", "2026-12-20T00:00:00Z").put("points", 40).put("rank", JSONObject.NULL))
                .put("catalog", catalog);
    }

    @Test public void walletAcceptsOnlyWellFormedAnswers() throws Exception {
        RewardsWallet wallet = new RewardsWallet(wallet());
        assertEquals(2, wallet.credits);
        // A null rank reads as 0.
        assertEquals(0, wallet.rank);
        // Index 3 is apple's slot, the one entry sent unavailable.
        assertFalse(wallet.available[3]);
        assertTrue(wallet.available[0]);
        // Types are strict: the string "true", a fractional credit count, and a top-level currency
        // of EUR beside a USD catalog are each refused.
        assertThrows(IllegalArgumentException.class, () -> new RewardsWallet(wallet().put("enabled", "true")));
        assertThrows(IllegalArgumentException.class, () -> new RewardsWallet(wallet().put("credits", 2.5)));
        assertThrows(IllegalArgumentException.class, () -> new RewardsWallet(wallet().put("currency", "EUR")));
        JSONObject twice = wallet();
        // Appending the first catalog entry again makes a duplicate id.
        twice.getJSONArray("catalog").put(twice.getJSONArray("catalog").get(0));
        assertThrows(IllegalArgumentException.class, () -> new RewardsWallet(twice));
    }

    private static JSONObject snapshot() throws Exception {
        JSONObject data = new JSONObject().put("ok", true).put("email_verified", false).put("identity_switched", false)
                .put("install_key_hash", HASH).put("primary_key_hash", HASH).put("device_token", "t")
                .put("email", "ace@example.com").put("display_name", "Ace_1#0420").put("season", "2026-12")
                .put("top_score", 12).put("season_top", 12).put("season_score", 30);
        // Every counter gets a lifetime value of 3 and a season value of 2.
        for (String counter : ScoreLedger.COUNTERS) data.put(counter, 3).put("season_" + counter, 2);
        return data;
    }

    private static String refusal(JSONObject data, String install) {
        // Returns the message, so tests can tell an identity refusal from a malformed field.
        return assertThrows(IllegalArgumentException.class, () -> new AccountSnapshot(data, install)).getMessage();
    }

    @Test public void accountSnapshotRejectsAnyBadField() throws Exception {
        assertEquals("Ace_1#0420", new AccountSnapshot(snapshot(), HASH).name);
        // A null display name becomes an empty name.
        assertEquals("", new AccountSnapshot(snapshot().put("display_name", JSONObject.NULL), HASH).name);
        // A differing install hash, or a differing primary hash, gives identity_changed; with
        // identity_switched true the new primary hash is accepted and switched is set.
        assertEquals("identity_changed", refusal(snapshot(), OTHER));
        assertEquals("identity_changed", refusal(snapshot().put("primary_key_hash", OTHER), HASH));
        assertTrue(new AccountSnapshot(snapshot().put("primary_key_hash", OTHER).put("identity_switched", true), HASH).switched);
        // Malformed fields give account_snapshot_invalid: a string flag, a name without its tag, a
        // fractional counter, a thirteenth month; an unknown key such as "merged" throws too, with
        // the exception type left open.
        assertEquals("account_snapshot_invalid", refusal(snapshot().put("ok", "true"), HASH));
        assertEquals("account_snapshot_invalid", refusal(snapshot().put("display_name", "Ace"), HASH));
        assertThrows(Exception.class, () -> new AccountSnapshot(snapshot().put("merged", 1), HASH));
        assertEquals("account_snapshot_invalid", refusal(snapshot().put("perfects", 3.5), HASH));
        assertEquals("account_snapshot_invalid", refusal(snapshot().put("season", "2026-13"), HASH));
    }
}
