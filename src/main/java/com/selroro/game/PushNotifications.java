/*
 * Manages score alerts around the selroro-push prefs. choose records whether the player wants
 * alerts and, when they do, asks Firebase Messaging for a token; token stores the result. Each of
 * these then calls StatsService.pushChanged. channel creates both notification channels. allowed
 * combines app-level enablement with the API 33 runtime permission. receive turns a
 * friend_overtook_best push into a notification, and status maps the stored flags to the text
 * shown on the Alerts tab.
 */
package com.selroro.game;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

/**
 * Score alerts: the player's choice, the push token and its state live in the "selroro-push"
 * prefs. The server registration itself is kept in step by PushSubscription.
 */
final class PushNotifications {
    /**
     * Channel ids; CHECKINS is also used by PresenceService's ongoing notification.
     */
    static final String ALERTS = "score_alerts", CHECKINS = "background_checkins";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("selroro-push", Context.MODE_PRIVATE);
    }

    /** Channels exist from API 26; creating one again only updates its name. */
    static void channel(Context context) {
        // Below API 26 there are no channels, and the builders elsewhere use the plain constructor
        // instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(ApiCompat.newNotificationChannel(
                ALERTS, "Score alerts", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(ApiCompat.newNotificationChannel(
                CHECKINS, "Background check-ins", NotificationManager.IMPORTANCE_LOW));
    }

    /** Notifications are on for the app and, from API 33, the runtime permission is granted. */
    static boolean allowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    static void choose(Context context, boolean wanted) {
        // Written synchronously so the choice is stored before pushChanged runs.
        prefs(context).edit().putBoolean("wanted", wanted).commit();
        // Only turning alerts on fetches a token; turning them off leaves fcm_token as it is.
        if (wanted) fetchToken(context);
        StatsService.get(context).pushChanged();
    }

    static void fetchToken(Context context) {
        // The application context is kept so the async callback does not hold on to an activity.
        Context app = context.getApplicationContext();
        // Only success is handled; a failed fetch leaves the stored token unchanged.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> token(app, token));
    }

    /** A registered token that is replaced is kept as stale_token until the server drops it. */
    static void token(Context context, String token) {
        SharedPreferences prefs = prefs(context);
        String registered = prefs.getString("registered_token", "");
        SharedPreferences.Editor edit = prefs.edit().putString("fcm_token", token);
        // Example: with a registered and new token b, stale_token becomes a. When nothing is
        // registered yet or the token is unchanged, no stale token is recorded.
        if (!registered.isEmpty() && !registered.equals(token)) edit.putString("stale_token", registered);
        edit.commit();
        StatsService.get(context).pushChanged();
    }

    /** Posts a friend's new best as a notification whose tap opens the Alerts tab. */
    static void receive(Context context, Map<String, String> data) {
        String event = data.get("event_id");
        // Drops any other message type, a missing or empty event id, a player who turned alerts
        // off, and blocked notifications.
        if (!"friend_overtook_best".equals(data.get("type")) || event == null || event.isEmpty()
                || !prefs(context).getBoolean("wanted", false) || !allowed(context)) return;
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("type", "friend_overtook_best").putExtra("event_id", event);
        // The event id's hash is the request code, so each event gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same event arrives again.
        PendingIntent tap = PendingIntent.getActivity(context, event.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? ApiCompat.newNotificationBuilder(context, ALERTS) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_person).setContentTitle("A friend beat your best!")
                .setContentText("Your move. Open Tiny Gap to see the score.")
                .setAutoCancel(true).setContentIntent(tap);
        // The same hash serves as the notification id, so a repeated event_id replaces its
        // notification instead of adding one.
        context.getSystemService(NotificationManager.class).notify(event.hashCode(), builder.build());
    }

    static String status(Context context) {
        // Checks go in order: the player's choice first, then system permission, then the server
        // state.
        if (!prefs(context).getBoolean("wanted", false)) return "Score alerts are off.";
        if (!allowed(context)) return "Notifications are blocked in Android settings. Allow them to get score alerts.";
        // Any push_status other than the two named, including none stored yet, reads as still
        // connecting.
        switch (prefs(context).getString("push_status", "")) {
            case "registered": return "Score alerts are on. We’ll tell you when a friend beats your best.";
            case "offline": return "Score alerts are on, but we couldn’t reach the server. We’ll retry when you’re online.";
            default: return "Connecting score alerts…";
        }
    }
}
