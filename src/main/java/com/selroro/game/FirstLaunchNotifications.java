/*
 * Requests the notification permission once, on first launch, and only on API 33 and later, where
 * it is a runtime permission. The one-time flag is committed before asking, so the request happens
 * at most once.
 */
package com.selroro.game;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class FirstLaunchNotifications {
    /** Claims the one-time prompt and reports whether the Activity must show it. */
    static boolean claimPrompt(SharedPreferences preferences, int sdk, boolean granted) {
        if (preferences.getBoolean("handled", false)) return false;
        if (!preferences.edit().putBoolean("handled", true).commit()) return false;
        return sdk >= 33 && !granted;
    }

    /** One-time first-launch notification permission request. */
    static boolean maybeAsk(Activity activity) {
        // Below API 33 the permission counts as granted, so no request is made.
        boolean granted = Build.VERSION.SDK_INT < 33 ||
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
        SharedPreferences preferences =
                activity.getSharedPreferences("first-launch-notifications", Activity.MODE_PRIVATE);
        if (!claimPrompt(preferences, Build.VERSION.SDK_INT, granted)) return false;

        activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 94);
        return true;
    }
}
