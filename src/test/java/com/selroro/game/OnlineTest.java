/*
 * Robolectric tests of the game's networked side, driven through the Host helper. They cover a
 * device token and a visit count stored in the selroro-stats preferences, a played run uploaded
 * and shown on the World and Me tabs beside a rival's, and a forced-update dialog when the server
 * publishes a newer release. The scheduled heartbeat job is tested too. Tests that seed server
 * state with a rival or a release call Host.freshProcess, seed it, then Host.launch; the others
 * use Host.start.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    @After public void settle() { Host.settle(); }

    /**
     * Season key for the current time, the same key the ledger is asked for points under below.
     */
    private static String season() { return ScoreLedger.season(System.currentTimeMillis()); }

    @Test public void startGetsADeviceTokenAndCountsTheVisitOncePerDay() throws Exception {
        Host host = Host.start();
        SharedPreferences stats = host.activity.getSharedPreferences("selroro-stats", Context.MODE_PRIVATE);
        Host.until(() -> "counted".equals(stats.getString("last_result", "")));
        String token = stats.getString("device_token", "");
        assertTrue(token.length() > 20);
        // Queuing an empty task and waiting on its future lets earlier background work finish, so
        // the checks below see the settled token and result.
        StatsService.get(host.activity).background(() -> { }).get();
        assertEquals(token, stats.getString("device_token", ""));
        assertEquals("counted", stats.getString("last_result", ""));
    }

    /** Jobs 11, 12 and 16: a run is uploaded, the World tab lists it beside another player's, the Me tab sums it. */
    @Test public void runsUploadAndShowOnTheWorldAndMeTabs() {
        Host.freshProcess();
        StatsService rival = Host.rival("Skylar", 5);
        Host host = Host.launch();
        host.touch(200, 680).frame(8).shoot(1).shoot(0).frames(12).touch(200, 761).frame(8);
        ScoreLedger ledger = StatsService.get(host.activity).ledger;
        Host.synced(StatsService.get(host.activity));
        // One point this season, which the World tab later lists as "1 points · best 1".
        assertEquals(1, ledger.points(season()));
        host.touch(100, 100);
        CommunityActivity community = Host.open(host.activity, CommunityActivity.class);
        assertTrue(Host.screen(community).contains("1 runs · 0 Super Blasts"));
        Host.click(community, "World");
        Host.until(() -> Host.screen(community).contains("02   Anonymous player  ·  YOU"));
        String world = Host.screen(community);
        assertTrue(world.contains("01   " + rival.name() + "\n5 points  ·  US  ·  best 5"));
        assertTrue(world.contains("1 points  ·  US  ·  best 1"));
        ((View) Host.find(community.getWindow().getDecorView(), "01   " + rival.name()).getParent()).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send friend request", actions.getListView().getAdapter().getItem(0));
        // Item 0 is the friend request; item 1 copies the rival's tag, which is checked on the
        // clipboard next.
        shadowOf(actions).clickOnItem(1);
        ClipboardManager clipboard = community.getSystemService(ClipboardManager.class);
        assertEquals(rival.name(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Host.click(community, "Players  ·  View countries");
        // Country totals add both players: the rival's 5 points plus this run's 1 gives 6 points
        // from 2 players under US.
        Host.until(() -> Host.screen(community).contains("01   US\n6 points  ·  2 players"));
    }

    @Test public void aNewerReleaseBlocksTheGameUntilDownloaded() {
        Host.freshProcess();
        Host.server.publish(140, "1.40");
        Host host = Host.launch();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UPDATE REQUIRED", shadowOf(dialog).getTitle().toString());
        // The game underneath still takes a touch and shows its play screen while the dialog is
        // up.
        host.touch(200, 680).frame(8);
        assertTrue(host.shows("LET’S PLAY"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser;
        // Skips other activities started earlier until the ACTION_VIEW intent for the download is
        // reached.
        do browser = shadowOf(host.activity).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(browser.getAction()));
        assertEquals("https://updates.example/tiny-gap-1.40.apk", browser.getDataString());
        // Starting the download does not dismiss the dialog; only the negative button, followed by
        // one frame, finishes the activity.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.frame(0);
        assertTrue(host.activity.isFinishing());
    }

    @Test public void heartbeatJobIsScheduledAndARunFinishes() {
        Host host = Host.start();
        JobScheduler scheduler = host.activity.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(HeartbeatJob.ID));
        HeartbeatJob job = Robolectric.buildService(HeartbeatJob.class).create().get();
        // Returning true from onStartJob means the work goes on after the call, so the test waits
        // until the shadow reports the job finished and then checks that no reschedule was asked
        // for.
        assertTrue(job.onStartJob(null));
        Host.until(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertFalse(StatsService.get(host.activity).token().isEmpty());
    }
}
