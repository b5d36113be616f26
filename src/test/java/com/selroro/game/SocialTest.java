/*
 * Robolectric tests of player identity and friends. A nickname claimed on AccountActivity becomes
 * a Name#1234 tag, and friend requests flow both ways between this device and a rival
 * StatsService. Score alerts register a push token and list a friend's new bests. The act helper
 * drives a service through friendAction and blocks on the shared result slot, and confirm presses
 * the newest dialog's positive button.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    @After public void settle() { Host.settle(); }

    /** Claims a nickname on the profile screen, which stays open. */
    static AccountActivity nickname(Host host, String name) {
        host.touch(346, 40);
        AccountActivity profile = Host.open(host.activity, AccountActivity.class);
        Host.type(profile, "Choose a nickname", name);
        Host.click(profile, "Save nickname");
        Host.shows(profile, "Looking good! Your nickname is saved.");
        return profile;
    }

    /**
     * One-slot array so the friendAction callback lambda can store its outcome for the test to
     * read after act returns.
     */
    private static String[] result = {null};

    private static void act(StatsService rival, String action, String tag) {
        // Cleared first so the wait below ends on this call's reply, not on a previous one.
        result[0] = null;
        // On success the slot holds the server's status field, otherwise the error, so a test
        // compares either outcome as one string.
        rival.friendAction(action, tag, (data, error) -> result[0] = error == null ? data.optString("status") : error);
        Host.until(() -> result[0] != null);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the test reads the screen.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test public void nicknameIsClaimedCheckedAndCopied() {
        Host host = Host.start();
        AccountActivity profile = nickname(host, "Ace_1");
        String tag = StatsService.get(host.activity).name();
        assertTrue(tag.matches("Ace_1#[0-9]{4}"));
        assertTrue(Host.screen(profile).contains("Your player name: " + tag));
        Host.type(profile, "Choose a nickname", "1ce");
        Host.click(profile, "Update nickname");
        assertTrue(Host.screen(profile).contains("Use 3–16 letters, numbers or underscores, starting with a letter."));
        // "Bee" is well formed, so only the 30-day limit on renaming refuses it, and the old tag
        // stays active.
        Host.type(profile, "Choose a nickname", "Bee");
        Host.click(profile, "Update nickname");
        Host.shows(profile, "You can change your nickname once every 30 days. Your current name is still active.");
        Host.click(profile, "Copy my player name");
        assertEquals(tag, profile.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void friendsAreRequestedAcceptedCancelledAndRemoved() {
        Host.freshProcess();
        StatsService rival = Host.rival("Skylar", 5);
        Host host = Host.launch();
        nickname(host, "Ace");
        String me = StatsService.get(host.activity).name();
        host.touch(100, 100);
        CommunityActivity community = Host.open(host.activity, CommunityActivity.class);
        Host.click(community, "Friends");
        // A well-formed tag that matches no player must give the not-found message.
        Host.type(community, "Friend’s tag, e.g. Skylar#1234", "Nobody#0000");
        Host.click(community, "Send friend request");
        Host.shows(community, "Player not found. Check their full Name#1234 tag.");
        Host.type(community, "Friend’s tag, e.g. Skylar#1234", rival.name());
        Host.click(community, "Send friend request");
        Host.shows(community, "Cancel request");
        Host.click(community, "Cancel request");
        confirm();
        Host.until(() -> !Host.screen(community).contains("Cancel request"));
        // The request was cancelled above, so the rival accepting it finds nothing.
        act(rival, "accept", me);
        assertEquals("request_not_found", result[0]);
        // The other player asks, and is accepted here.
        act(rival, "request", me);
        // Reopening the Friends tab shows the rival's new request with Accept and Decline.
        Host.click(community, "Friends");
        Host.shows(community, "Decline");
        Host.click(community, "Accept");
        Host.shows(community, "Remove friend");
        assertTrue(Host.screen(community).contains(rival.name() + "\nUS  ·  5 points this month  ·  best 5"));
        Host.click(community, "Remove friend");
        confirm();
        Host.shows(community, "Your first rival is one tag away.");
        // The friendship is already removed, so removing it from the rival's side also reports
        // request_not_found.
        act(rival, "remove", me);
        assertEquals("request_not_found", result[0]);
    }

    /** The server half of score alerts: registration, and a friend's new best listed, page by page. */
    @Test public void alertsRegisterAndListAFriendsNewBests() {
        Host.freshProcess();
        StatsService rival = Host.rival("Skylar", 1);
        Host host = Host.launch();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nickname(host, "Ace");
        String me = StatsService.get(host.activity).name();
        act(rival, "request", me);
        host.touch(100, 100);
        CommunityActivity community = Host.open(host.activity, CommunityActivity.class);
        Host.click(community, "Alerts");
        Host.click(community, "Turn on score alerts");
        Host.until(() -> PushNotifications.status(community).startsWith("Score alerts are on. We’ll tell you"));
        // The defaults differ ("" and "x"), so this passes only when a registered token is stored
        // and equals the current push token.
        assertEquals(PushNotifications.prefs(community).getString("fcm_token", ""), PushNotifications.prefs(community).getString("registered_token", "x"));
        StatsService mine = StatsService.get(host.activity);
        // Accepts the request the rival sent earlier, so the two are friends before any scores are
        // recorded.
        act(mine, "accept", rival.name());
        // Each time the friend passes this player's best, one alert; then this player pulls ahead again.
        for (int round = 1; round <= 52; round++) {
            // Round r posts 2r+1 for the rival, then 2r+2 here. From round 2 on, the rival's run
            // beats this player's previous best of 2r: 5 over 4 in round 2, up to 105 over 104 in
            // round 52.
            rival.recordRun(2 * round + 1);
            Host.synced(rival);
            mine.recordRun(2 * round + 2);
            Host.synced(mine);
        }
        Host.click(community, "Refresh score history");
        // The oldest alert, 5 over 4, is on the first page. One "Load newer" click reaches 105
        // over 104 and the button disappears, so the list fits in two pages.
        Host.shows(community, "Load newer alerts");
        assertTrue(Host.screen(community).contains("They scored 5, beating your then-best of 4."));
        Host.click(community, "Load newer alerts");
        Host.shows(community, "They scored 105, beating your then-best of 104.");
        assertFalse(Host.screen(community).contains("Load newer alerts"));
        assertEquals(PackageManager.PERMISSION_GRANTED, community.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS));
    }
}
