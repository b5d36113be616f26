/*
 * Static helpers that each forward to one Android platform call: building notifications and
 * notification channels, building audio focus requests, getting an activity's back-invoked
 * dispatcher, and starting a foreground service with a service type. The class holds no state, and
 * every method passes its arguments straight through.
 */
package com.selroro.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.window.OnBackInvokedDispatcher;

public final class ApiCompat {
    public static Notification.Builder newNotificationBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    public static NotificationChannel newNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }

    public static OnBackInvokedDispatcher backInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static void empty() {}

    public static void startForeground(
            PresenceService service,
            int id,
            Notification notification,
            int foregroundServiceType) {
        // Uses the three-argument overload so the foreground service type is passed along with the
        // id and notification.
        service.startForeground(id, notification, foregroundServiceType);
    }
}
