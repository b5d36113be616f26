/*
 * Plays TINY GAP through GameView with Host's touches in design coordinates, reading what each
 * frame draws. It covers Home's notification channels, an endless run and its saved best and
 * ledger counts, and the daily gap's repeated gates and own best. It also covers the super blast
 * charge, pausing and back navigation, saved music and sound toggles, and sharing a finished run.
 * Host.shoot picks the moment a tap gives the wanted outcome, so runs behave the same each time.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @After public void settle() { Host.settle(); }

    /**
     * Y positions in the 400x840 design space of Home's play and daily buttons and of the end
     * screen's retry and share buttons.
     */
    private static final float HOME_PLAY = 680, HOME_DAILY = 754, RETRY = 609, SHARE = 683;

    @Test public void startShowsHomeAfterTheChannelsExist() {
        Host host = Host.start();
        NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(PushNotifications.ALERTS));
        assertNotNull(manager.getNotificationChannel(PushNotifications.CHECKINS));
        for (String text : new String[]{"TINY", "GAP", "♫ MUSIC ON", "SOUND FX ON", "PERSONAL BEST  0", "v1.32"})
            assertTrue(text, host.shows(text));
    }

    @Test public void endlessRunScoresLevelsEndsAndIsRecorded() {
        Host host = Host.start();
        host.touch(200, HOME_PLAY).frame(8);
        assertTrue(host.shows("ENDLESS"));
        boolean banner = false;
        // The first two passes are perfect and the rest plain; the banner check collects over all
        // ten passes, so it does not matter which frame drew it.
        for (int pass = 0; pass < 10; pass++) {
            host.shoot(pass < 2 ? 2 : 1);
            banner |= host.shows("LEVEL 1 ACHIEVED!");
        }
        assertTrue(banner);
        GameEngine engine = host.engine();
        assertEquals(10, engine.passes);
        assertTrue(engine.perfects >= 2);
        // shoot(0) crashes the ball, and 12 frames of 50 ms let the end screen appear.
        host.shoot(0).frames(12);
        assertEquals(GameEngine.State.DEAD, engine.state);
        assertTrue(host.shows("NEW PERSONAL BEST"));
        // The endless best is kept under "best" in the tiny-gap preferences and equals the run's
        // score.
        assertEquals(engine.score, host.activity.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE).getInt("best", 0));
        ScoreLedger ledger = StatsService.get(host.activity).ledger;
        String month = ScoreLedger.season(System.currentTimeMillis());
        assertEquals(1, ledger.count("games_played"));
        assertEquals(engine.score, ledger.points(month));
        assertEquals(engine.perfects, ledger.count("perfects"));
        host.touch(200, 761).frame(8);
        assertTrue(host.shows("PERSONAL BEST  " + engine.score));
    }

    @Test public void dailyGapRepeatsItsGatesAndKeepsItsOwnBest() {
        Host host = Host.start();
        host.touch(200, HOME_DAILY).frame(8);
        assertTrue(host.shows("DAILY GAP"));
        // The first gate's gap is kept so the retry can be checked against it.
        float firstGap = host.engine().gap;
        host.shoot(1).shoot(0).frames(12);
        host.touch(200, RETRY).frame(8);
        assertEquals(firstGap, host.engine().gap, 0f);
        String day = StatsReporter.day(System.currentTimeMillis());
        android.content.SharedPreferences prefs = host.activity.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE);
        // One pass scores 1 point, stored under "daily-" plus the day key, while the endless best
        // stays 0.
        assertEquals(1, prefs.getInt("daily-" + day, 0));
        assertEquals(0, prefs.getInt("best", 0));
    }

    @Test public void superBlastUnlocksAfterFourPassesAndIsSpent() {
        Host host = Host.start();
        host.touch(200, HOME_PLAY).frame(8);
        // Four passes unlock the blast; the loop below then waits up to 200 frames of 8 ms for the
        // ball to be READY.
        for (int pass = 0; pass < 4; pass++) host.shoot(1);
        GameEngine engine = host.engine();
        for (int i = 0; i < 200 && engine.state != GameEngine.State.READY; i++) host.frame(8);
        assertTrue(engine.blastReady);
        assertTrue(host.shows("HOLD THE BALL"));
        // Held into orange (half a second), then released when the shot would pass.
        for (int i = 0; i < 4000 && host.outcome(60) == 0; i++) host.frame(8);
        host.down(200, engine.y);
        assertTrue(engine.charging);
        // Steps until the charge is worth 3 points and releasing it now would pass.
        for (int i = 0; i < 400 && !(engine.chargePoints() == 3 && host.outcome(0) > 0); i++) host.frame(8);
        assertTrue(host.shows("ORANGE BLAST • +3 POINTS"));
        host.up(200, engine.y);
        for (int i = 0; i < 100 && engine.state == GameEngine.State.FLYING; i++) host.frame(8);
        // Four passes of 1 point plus the 3-point orange blast make 7.
        assertEquals(7, engine.score);
        assertFalse(engine.blastReady);
        assertEquals(1, StatsService.get(host.activity).ledger.count("superblasts_used"));
    }

    @Test public void pauseAndBackFollowTheRun() {
        Host host = Host.start();
        host.touch(200, HOME_PLAY).frame(8);
        host.touch(360, 50).frame(8);
        assertTrue(host.shows("TAKE A BREATH."));
        host.touch(200, 454).frame(8);
        assertFalse(host.shows("TAKE A BREATH."));
        // Back during a run pauses it instead of leaving the game.
        host.activity.onBackPressed();
        host.frame(8);
        assertTrue(host.shows("TAKE A BREATH."));
        host.touch(200, 686).frame(8);
        assertTrue(host.shows("LET’S PLAY"));
        assertFalse(host.activity.isFinishing());
        // Back from Home finishes the activity.
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test public void musicAndSoundTogglesAreKeptAndMusicFollowsFocus() {
        Host host = Host.start();
        AudioManager audio = host.activity.getSystemService(AudioManager.class);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // The two touches turn off music and sound effects in one frame.
        host.touch(100, 330).touch(300, 330).frame(8);
        assertTrue(host.shows("♫ MUSIC OFF"));
        assertTrue(host.shows("SOUND FX OFF"));
        // Turning music off gives up the audio focus that start requested.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        host.controller.pause().stop().destroy();
        // A new start reads the saved toggles, so music stays off.
        Host again = Host.start();
        assertTrue(again.shows("♫ MUSIC OFF"));
        again.touch(200, HOME_PLAY).frame(8).touch(360, 50).frame(8);
        // The pause menu's music toggle turns music back on.
        again.touch(200, 606).frame(8);
        assertTrue(again.shows("♫ MUSIC: ON"));
    }

    @Test public void challengeAFriendSharesTheRun() {
        Host host = Host.start();
        host.touch(200, HOME_PLAY).frame(8);
        host.shoot(1).shoot(0).frames(12);
        host.touch(200, SHARE);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // One plain pass before the crash gives "1 points in 1 passes" in the shared text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("TINY GAP · Endless\n1 points in 1 passes."));
        assertNotEquals(null, send.getType());
    }
}
