/*
 * Drives account, rewards and background check-in flows end to end under Robolectric: screens are
 * found and operated by their visible text and hints through the Host helper, against the
 * GameServer that Host starts. Each test begins a fresh process with Host.start or
 * Host.freshProcess, and settle runs after each test so that late replies land before the next
 * setup. The account and rewards tests first play runs with playOne so the score ledger has
 * uploaded points, then act on AccountActivity or RewardsActivity. The last test writes preference
 * entries by hand to stand for a process cut off midway and checks that creating StatsService
 * completes the change.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Waits for the StatsService worker and any update check, then idles the main looper, so that
     * no reply from this test runs inside the next test's application.
     */
    @After public void settle() { Host.settle(); }

    /**
     * PASSWORD is 13 characters with letters and digits, so it meets the 10–128 rule that
     * "short1", at 6 characters, fails.
     */
    private static final String EMAIL = "ace@example.com", PASSWORD = "gap-runner-42";

    /**
     * The ledger keys points by season, so each assertion reads the season that the runs were just
     * recorded in.
     */
    private static String season() { return ScoreLedger.season(System.currentTimeMillis()); }

    /**
     * Clicks the positive button of the newest AlertDialog, then idles the main looper so the
     * click handler and anything it posts have run before the test checks the screen.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Plays one run that passes once, back to Home, and waits until it is uploaded. */
    private static void playOne(Host host) {
        // Starts an endless run from HOME_PLAY at (200, 680), passes one gate (1 point), crashes,
        // and gives the end screen 12 frames of 50 ms before the touch at (200, 761) returns to
        // Home.
        host.touch(200, 680).frame(8).shoot(1).shoot(0).frames(12).touch(200, 761).frame(8);
        // A run's upload merges into any sync already running, so this waits for a later queued
        // task and checks that nothing of the season is still pending.
        Host.synced(StatsService.get(host.activity));
    }

    /**
     * The touch at (346, 40) makes MainActivity start AccountActivity, and Host.open builds the
     * most recently started one; later calls give a fresh screen that reflects the current account
     * state.
     */
    private static AccountActivity profile(Host host) {
        host.touch(346, 40);
        return Host.open(host.activity, AccountActivity.class);
    }

    @Test public void accountIsCreatedSignedInElsewhereAndDeleted() throws Exception {
        Host host = Host.start();
        playOne(host);
        AccountActivity profile = profile(host);
        // A bare name with no domain is refused as an email address before the password is
        // checked.
        Host.type(profile, "Email address", "ace");
        Host.click(profile, "Create my account");
        assertTrue(Host.screen(profile).contains("Enter your email address."));
        Host.type(profile, "Email address", EMAIL);
        Host.type(profile, "Password", "short1");
        Host.click(profile, "Create my account");
        assertTrue(Host.screen(profile).contains("Use 10–128 characters, including a letter and a number."));
        Host.type(profile, "Password", PASSWORD);
        Host.click(profile, "Create my account");
        Host.shows(profile, "Thank you for registering");
        // The server's outbox was emptied by Host's reset, so the verification mail is its first
        // entry, recorded as "verify " plus the address.
        assertEquals("verify " + EMAIL, Host.server.outbox.get(0));
        Host.click(profile, "Next");
        AccountActivity manage = profile(host);
        // A verification mail was just sent, so the new screen shows a cooldown and keeps resend
        // disabled.
        Host.shows(manage, "Email requests available in ");
        assertFalse(Host.find(manage.getWindow().getDecorView(), "Resend verification email").isEnabled());

        // A new phone: it plays better than the account's best, asks for a reset too soon, then signs in.
        host.controller.pause().stop().destroy();
        // newPhone clears every preferences file and the device key and drops the singletons,
        // while the server keeps the account.
        Host.newPhone();
        Host phone = Host.launch();
        playOne(phone);
        playOne(phone);
        ScoreLedger ledger = StatsService.get(phone.activity).ledger;
        // Two runs of 1 point each give this phone 2 points, more than the 1 the account has
        // saved.
        assertEquals(2, ledger.points(season()));
        AccountActivity other = profile(phone);
        Host.type(other, "Email address", EMAIL);
        Host.click(other, "Forgot password");
        // The verification mail sent from the first phone still holds this address's request
        // window, so the reset is refused.
        Host.shows(other, "Too many email requests. Please wait for the timer below before trying again.");
        Host.type(other, "Password", PASSWORD + "x");
        Host.click(other, "Sign in to my account");
        Host.shows(other, "Email or password is incorrect.");
        Host.type(other, "Password", PASSWORD);
        Host.click(other, "Sign in to my account");
        Host.shows(other, "Your saved progress is restored.");
        // Sign-in replaces local progress with the account's, so the season drops from 2 points to
        // the saved 1 even though the phone had more.
        assertEquals(1, ledger.points(season()));
        assertEquals(EMAIL, StatsService.get(phone.activity).accountEmail());
        Host.click(other, "Refresh cloud save");
        Host.shows(other, "Cloud save refreshed.");
        // The address is marked verified on the server only, so the next refresh is what brings
        // the verified state to the screen.
        Host.server.verify(EMAIL);
        Host.click(other, "Refresh cloud save");
        Host.shows(other, "Email verified ✓");

        // Deletion takes its own password field; a wrong value must fail before the correct one is
        // tried.
        Host.type(other, "Password (only needed to delete account)", "wrong-password-1");
        Host.click(other, "Delete account and saved progress");
        confirm();
        Host.shows(other, "Email or password is incorrect.");
        Host.type(other, "Password (only needed to delete account)", PASSWORD);
        Host.click(other, "Delete account and saved progress");
        confirm();
        // The activity finishes once deletion succeeds, and the Home intent it starts clears the
        // task so no screen of the deleted account stays behind.
        Host.until(other::isFinishing);
        Intent home = shadowOf(other).getNextStartedActivity();
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Local points and the stored email are both cleared along with the account.
        assertEquals(0, ledger.points(season()));
        assertEquals("", StatsService.get(phone.activity).accountEmail());
    }

    @Test public void rewardsAreEarnedAndRedeemedOnlyWhenVerified() throws Exception {
        Host host = Host.start();
        playOne(host);
        // Closing the week on the server turns the run's point into the 1 credit that the wallet
        // then shows.
        Host.server.closeWeek();
        host.touch(100, 40);
        RewardsActivity rewards = Host.open(host.activity, RewardsActivity.class);
        // The two Next taps move through the intro pages to the Explore rewards button.
        Host.click(rewards, "Next");
        Host.click(rewards, "Next");
        Host.click(rewards, "Explore rewards");
        Host.shows(rewards, "Your rewards\n1 credit\n");
        // Host.get reads the activity's plus field; once the first card takes the single credit,
        // the second card's plus is disabled.
        Button[] plus = Host.get(rewards, "plus");
        plus[0].performClick();
        assertFalse(plus[1].isEnabled());
        Host.click(rewards, "Checkout");
        // Without a verified account, checkout shows this dialog instead of placing an order.
        assertEquals("Verify your account first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        StatsService service = StatsService.get(host.activity);
        String[] done = {null};
        // The account is set up through the service rather than the screen; String.valueOf turns a
        // null error into "null", so done is non-null when the reply comes whether it succeeded or
        // failed.
        service.accountSignIn(true, EMAIL, PASSWORD, (data, error) -> done[0] = String.valueOf(error));
        Host.until(() -> done[0] != null);
        Host.server.verify(EMAIL);
        // Cleared so the next wait covers the status reply rather than ending at once.
        done[0] = null;
        service.accountStatus((data, error) -> done[0] = String.valueOf(error));
        Host.until(() -> done[0] != null);
        assertTrue(service.accountVerified());
        Host.click(rewards, "Checkout");
        confirm();
        Host.shows(rewards, "Order received!");
        assertTrue(Host.screen(rewards).contains("0 credits"));

        // An order whose answer was lost is kept and resent as it was.
        playOne(host);
        Host.server.closeWeek();
        SharedPreferences saved = rewards.getSharedPreferences("selroro-rewards", Context.MODE_PRIVATE);
        // The entry is keyed by "pending_" plus the service's key and carries a request id, a
        // currency and one card; commit writes it before the wallet refresh reads it.
        saved.edit().putString("pending_" + service.key(), new JSONObject().put("request_id", "lost-1").put("currency", "USD")
                .put("items", new JSONArray().put(new JSONObject().put("card_id", "amazon").put("quantity", 1))).toString()).commit();
        Host.click(rewards, "Refresh wallet");
        // Refreshing finds the pending entry and asks for confirmation instead of starting a new
        // checkout.
        Host.shows(rewards, "A checkout needs confirmation");
        Host.click(rewards, "Continue checkout");
        Host.shows(rewards, "Order received!");
        // The pending entry is removed once the server has answered the resent order.
        assertFalse(saved.contains("pending_" + service.key()));
        assertTrue(Host.screen(rewards).contains("0 credits"));
    }

    @Test public void runningCheckinsReachTheServerAndTheScreenShowsIt() {
        Host host = Host.start();
        // The service is started by hand with start id 1; last_success is set only after a
        // check-in reaches the server.
        Robolectric.buildService(PresenceService.class).create().startCommand(0, 1);
        SharedPreferences presence = PresenceService.prefs(host.activity);
        Host.until(() -> presence.getLong("last_success", 0) > 0);
        host.touch(346, 40);
        AccountActivity account = Host.open(host.activity, AccountActivity.class);
        Host.click(account, "Background check-ins");
        PresenceActivity screen = Host.open(account, PresenceActivity.class);
        // The server's last check-in appears as a UTC timestamp in the form yyyy-MM-dd HH:mm:ssZ
        // once the screen has fetched it.
        Host.until(() -> Host.screen(screen).matches("(?s).*Server’s last check-in: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\dZ.*"));
        assertFalse(Host.screen(screen).contains("Last success: never"));
    }

    /** An account change or deletion cut off midway is finished when the app starts again. */
    @Test public void interruptedAccountChangesFinishOnTheNextStart() throws Exception {
        // Only the process is reset, with no activity launched, so StatsService.get below is the
        // first creation and is what reads the journal.
        Host.freshProcess();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences stats = app.getSharedPreferences("selroro-stats", Context.MODE_PRIVATE);
        // Two different 64-character hashes make it possible to tell which key the service ends up
        // with.
        String install = "a".repeat(64), primary = "b".repeat(64);
        JSONObject snapshot = new JSONObject().put("ok", true).put("email_verified", true).put("identity_switched", true)
                .put("install_key_hash", install).put("primary_key_hash", primary).put("device_token", "cloud")
                .put("email", EMAIL).put("display_name", "Ace#0420").put("season", season())
                .put("top_score", 9).put("season_top", 9).put("season_score", 20);
        // Every ledger counter, overall and for the season, is set to 4 in the snapshot.
        for (String counter : ScoreLedger.COUNTERS) snapshot.put(counter, 4).put("season_" + counter, 4);
        // A journal with the replace flag and the install key as the expected key is what an
        // interrupted sign-in leaves behind.
        stats.edit().putString("expected_key_hash", install).putString("account_journal", snapshot.toString())
                .putBoolean("account_journal_replace", true).commit();
        // A local best of 30 above the snapshot's 9 shows that the replace flag overwrites local
        // progress rather than keeping the higher value.
        app.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE).edit().putInt("best", 30).commit();
        // The old push token must be dropped because the identity changed.
        PushNotifications.prefs(app).edit().putString("registered_token", "old").commit();
        StatsService service = StatsService.get(app);
        assertEquals(9, service.ledger.best());
        assertEquals(primary, service.key());
        assertEquals("Ace#0420", service.name());
        assertFalse(stats.contains("account_journal"));
        assertEquals(9, app.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE).getInt("best", 0));
        assertFalse(PushNotifications.prefs(app).contains("registered_token"));

        // Clearing the singleton makes the next get construct the service again, as a new start
        // would.
        Host.set(StatsService.class, null, "instance", null);
        stats.edit().putBoolean("account_delete_pending", true).commit();
        StatsService after = StatsService.get(app);
        assertEquals(0, after.ledger.best());
        assertEquals("", after.accountEmail());
        // Finishing a deletion returns the key to the install hash and clears the account email
        // and progress.
        assertEquals(install, stats.getString("expected_key_hash", ""));
        assertFalse(stats.contains("account_delete_pending"));
    }
}
