package com.selroro.game;

import android.app.Application;

/**
 * Runs before any activity or service in the process is created.
 */
public final class SelroRoApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Create the OS notification channels before any Activity or FCM listener can
        // ask Android to display a notification.
        PushNotifications.channel(this);
    }
}
