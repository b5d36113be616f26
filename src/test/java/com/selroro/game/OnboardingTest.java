/*
 * Robolectric tests of the first-launch permission flow. Host.start brings up the activity, which
 * must request the notification permission under code 94, and each test feeds a result back
 * through onRequestPermissionsResult. A denial must raise a retry dialog. A grant must lead to the
 * battery-optimization settings screen, whose result starts PresenceService, and a second launch
 * must not ask for battery settings again.
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @After public void settle() { Host.settle(); }

    private static final String[] NOTIFY = {Manifest.permission.POST_NOTIFICATIONS};

    @Test public void aRefusedNotificationPermissionBringsTheRetryDialog() {
        Host host = Host.start();
        // getLastRequestedPermission returns what the activity asked for during start, and the
        // request code checked here is the one the tests pass back below.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(94, asked.requestCode);
        host.activity.onRequestPermissionsResult(94, NOTIFY, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Enable notifications", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void grantedPermissionsLeadToBatterySettingsOnceThenCheckins() {
        Host host = Host.start();
        Application app = host.activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.activity.onRequestPermissionsResult(94, NOTIFY, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult battery = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        // The shadow PowerManager must report the exemption before the result is delivered, so
        // that any check of the exemption made while handling RESULT_OK sees it granted.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(host.activity).receiveResult(battery.intent, Activity.RESULT_OK, null);
        assertEquals(PresenceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        host.controller.pause().stop().destroy();
        Host again = Host.start();
        // Drains every activity the new launch started for a result. None may be the battery
        // settings screen, although that screen did appear on the first launch.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(again.activity).getNextStartedActivityForResult()) != null; )
            assertNotEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.getAction());
        assertTrue(PresenceService.enabled(app));
    }
}
