/*
 * Tests score alerts in three parts. The Alerts tab in CommunityActivity asks for notification
 * permission and stores the player's choice. A received push message posts a notification on the
 * alerts channel, and tapping it leads back to that tab. PushSubscription keeps the server's
 * registration in step with the stored token and choice. The first two tests start the app through
 * Host. The third builds PushSubscription over its own preferences file, with a lambda that
 * records each call as "endpoint token".
 */
package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    @After public void settle() { Host.settle(); }

    @Test public void alertsTabTurnsAlertsOnAndOff() {
        Host host = Host.start();
        Application app = host.activity.getApplication();
        host.touch(100, 100);
        CommunityActivity community = Host.open(host.activity, CommunityActivity.class);
        Host.click(community, "Alerts");
        TextView status = (TextView) Host.find(community.getWindow().getDecorView(), "Score alerts are off.");
        assertNotNull(status);
        Host.click(community, "Turn on score alerts");
        // The request code of the permission request is reused below so the result reaches the
        // same branch the system reply would.
        assertEquals(81, shadowOf(community).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not deliver a permission result on its own, so the test grants the
        // permission and calls the callback itself.
        community.onRequestPermissionsResult(81, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        SharedPreferences prefs = PushNotifications.prefs(app);
        assertTrue(prefs.getBoolean("wanted", false));
        // Turning alerts on stores a messaging token, which the status text then reflects.
        assertFalse(prefs.getString("fcm_token", "").isEmpty());
        assertNotEquals("Score alerts are off.", PushNotifications.status(app));
        Host.click(community, "Turn off score alerts");
        // A default of true makes a missing key fail, so the choice must be written as false.
        assertFalse(prefs.getBoolean("wanted", true));
        assertNotNull(Host.find(community.getWindow().getDecorView(), "Score alerts are off."));
    }

    @Test public void aPushedAlertOpensTheAlertsTab() {
        Host host = Host.start();
        Application app = host.activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.prefs(app).edit().putBoolean("wanted", true).commit();
        SelroRoMessagingService service = Robolectric.buildService(SelroRoMessagingService.class).create().get();
        // The message is delivered directly as a data map; the event id and type are all the
        // service gets.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "friend_overtook_best", "event_id", "e1")));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(PushNotifications.ALERTS, posted.get(0).getChannelId());
        // getSavedIntent gives the intent inside the notification's PendingIntent; delivering it
        // to MainActivity as a new intent makes it start CommunityActivity on the alerts tab.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        host.controller.newIntent(tap);
        CommunityActivity community = Host.open(host.activity, CommunityActivity.class);
        assertNotNull(Host.find(community.getWindow().getDecorView(), "Turn off score alerts"));
    }

    /** PushSubscription keeps the server's registration in step, with the server's answers faked. */
    @Test public void subscriptionFollowsTokenChoiceAndPermission() throws Exception {
        // A separate preferences file keeps this test's state apart from the app's own push
        // preferences.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("push-test", 0);
        List<String> calls = new ArrayList<>();
        boolean[] refuse = {false};
        // The lambda answers every request: with refuse set it throws ApiFailure like a failed
        // call, otherwise it records the call and replies ok.
        PushSubscription subscription = new PushSubscription(prefs, (endpoint, body) -> {
            if (refuse[0]) throw new StatsService.ApiFailure("request_failed");
            calls.add(endpoint + " " + body.getString("token"));
            return new JSONObject().put("ok", true);
        });
        prefs.edit().putBoolean("wanted", true).putString("fcm_token", "a").commit();
        subscription.sync(true);
        // The second sync makes no call because token "a" is already registered.
        subscription.sync(true);
        assertEquals(List.of("/v1/push/register a"), calls);
        assertEquals("registered", prefs.getString("push_status", ""));
        // A new token: the old one is dropped on the server before the new one is registered.
        prefs.edit().putString("fcm_token", "b").putString("stale_token", "a").commit();
        subscription.sync(true);
        assertEquals(List.of("/v1/push/register a", "/v1/push/unregister a", "/v1/push/register b"), calls);
        // A refused call changes nothing, so the next sync tries again.
        refuse[0] = true;
        // With false, sync would unregister; the refused call throws and registered_token stays
        // "b", so the work is left for the next sync.
        try { subscription.sync(false); } catch (StatsService.ApiFailure expected) { }
        assertEquals("b", prefs.getString("registered_token", ""));
        refuse[0] = false;
        subscription.sync(false);
        assertEquals("/v1/push/unregister b", calls.get(3));
        // After the unregister succeeds, server_enabled records that the server no longer sends to
        // this token.
        assertFalse(prefs.getBoolean("server_enabled", true));
        prefs.edit().putBoolean("wanted", false).commit();
        subscription.sync(true);
        // With alerts unwanted and already unregistered, sync makes no further call, so the count
        // stays at 4.
        assertEquals(4, calls.size());
    }
}
