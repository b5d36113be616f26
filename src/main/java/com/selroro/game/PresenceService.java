/*
 * Runs as a foreground service with an ongoing notification in the check-ins channel. While it
 * runs, it sends a heartbeat through StatsService at once and then every 15 minutes, by re-posting
 * a Runnable on a main-looper Handler. The start helper uses startForegroundService from API 26,
 * so onStartCommand must call startForeground promptly. The volatile running flag is set on start,
 * cleared in onDestroy and read by the check-ins screen. The presence prefs hold the player's
 * enabled choice.
 */
package com.selroro.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service for background check-ins: while it runs, its ongoing notification shows and
 * a heartbeat goes out at once and every 15 minutes.
 */
public final class PresenceService extends Service {
    static final int NOTIFICATION = 17402;
    /**
     * Static and volatile so other components can read it without binding; it is true only between
     * onStartCommand and onDestroy of this process's instance.
     */
    static volatile boolean running;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable beat = new Runnable() {
        @Override public void run() {
            StatsService.get(PresenceService.this).monitorHeartbeat(PresenceService.this);
            // Each run schedules the next, so one self-repeating chain exists until
            // removeCallbacks ends it.
            timer.postDelayed(this, 15 * 60_000L);
        }
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("selroro-presence", Context.MODE_PRIVATE);
    }

    /** On until the player turns check-ins off on the check-ins screen. */
    static boolean enabled(Context context) {
        // Defaults to true when the player never chose.
        return prefs(context).getBoolean("enabled", true);
    }

    static void start(Context context) {
        Intent intent = new Intent(context, PresenceService.class);
        // From API 26 a background app cannot use startService for this, and a service started
        // this way must call startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, PresenceService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification opens the check-ins screen; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, PresenceActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = (Build.VERSION.SDK_INT >= 26
                ? ApiCompat.newNotificationBuilder(this, PushNotifications.CHECKINS)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_person).setContentTitle("Background check-ins are on")
                .setContentText("Tiny Gap checks in every 15 minutes.")
                .setOngoing(true).setContentIntent(open).build();
        // From API 29 the data-sync foreground service type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= 29) ApiCompat.startForeground(this, NOTIFICATION,
                notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION, notification);
        running = true;
        // A repeated start restarts the 15-minute chain instead of adding a second one.
        timer.removeCallbacks(beat);
        // The first heartbeat goes out immediately, and that run also posts the next one 15
        // minutes later.
        beat.run();
        // START_STICKY asks the system to recreate the service after its process is killed and to
        // call onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        // Without this, the main-looper Handler would keep sending heartbeats after the service is
        // gone.
        timer.removeCallbacks(beat);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
