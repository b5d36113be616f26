/*
 * Turns background check-ins off and on from PresenceActivity while PresenceService runs, checking
 * the stored choice, the enabled state, the stop and start of the service and the screen's wording
 * at each step.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CheckinsTest {
    @After public void settle() { Host.settle(); }

    @Test public void checkinsScreenTurnsTheServiceOffAndOn() {
        Host host = Host.start();
        Application app = host.activity.getApplication();
        // Start id 1 runs the service's start command, which makes it foreground with a
        // notification and begins checking in.
        ServiceController<PresenceService> service = Robolectric.buildService(PresenceService.class).create().startCommand(0, 1);
        assertTrue(PresenceService.running);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Host.until(() -> PresenceService.prefs(app).getLong("last_attempt", 0) > 0);
        // Clearing the record of started services means the next started service seen below comes
        // from the screen's toggle.
        shadowOf(app).clearStartedServices();
        host.touch(346, 40);
        AccountActivity account = Host.open(host.activity, AccountActivity.class);
        Host.click(account, "Background check-ins");
        PresenceActivity screen = Host.open(account, PresenceActivity.class);
        assertNotNull(Host.find(screen.getWindow().getDecorView(), "Check-ins are on."));
        Host.click(screen, "Turn check-ins off");
        SharedPreferences prefs = PresenceService.prefs(app);
        // The choice is recorded as made, separate from whether check-ins are enabled.
        assertTrue(prefs.getBoolean("fast_checkins_choice", false));
        assertFalse(PresenceService.enabled(app));
        assertEquals(PresenceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(Host.find(screen.getWindow().getDecorView(), "Check-ins are off."));
        // The service is destroyed here as the system would after the stop, which clears the
        // running flag.
        service.destroy();
        assertFalse(PresenceService.running);
        Host.click(screen, "Turn check-ins on");
        assertTrue(PresenceService.enabled(app));
        assertEquals(PresenceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(Host.find(screen.getWindow().getDecorView(), "Check-ins are on."));
        assertNotNull(Host.find(screen.getWindow().getDecorView(), "Turn check-ins off"));
    }
}
