/*
 * Prompts once, on first launch, for the app to be exempted from battery optimisation. maybeAsk
 * reads the current exemption, claims a one-time flag in private preferences, and opens settings
 * only when it claims the flag and no exemption exists. openSettings tries four settings intents
 * from most to least specific and stops at the first one that launches. If none does, it shows a
 * toast with manual directions.
 */
package com.selroro.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

final class FirstLaunchBattery {
    /** Claims the one-time prompt and reports whether the Activity must show it. */
    static boolean claimPrompt(SharedPreferences preferences, boolean alreadyIgnoring) {
        // The flag is committed synchronously and must be written before any prompt, so a failed
        // write means no prompt. The flag is also set when the app is already exempt, so the check
        // never runs again.
        if (preferences.getBoolean("handled", false)) return false;
        if (!preferences.edit().putBoolean("handled", true).commit()) return false;
        return !alreadyIgnoring;
    }

    static void openSettings(Activity activity) {
        openSettings(activity, -1);
    }

    private static void launch(Activity activity, Intent intent, int request) {
        // A negative request code means a plain start with no result expected.
        if (request < 0) activity.startActivity(intent);
        else activity.startActivityForResult(intent, request);
    }

    /** Returns true when one of the settings screens was launched. */
    static boolean openSettings(Activity activity, int request) {
        // The package URI points each app-specific screen at this app.
        Uri application = Uri.parse("package:" + activity.getPackageName());
        try {
            launch(activity,
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, application),
                    request);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        try {
            launch(activity,
                    new Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", application),
                    request);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        try {
            launch(activity,
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, application),
                    request);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        try {
            // This last attempt opens the general optimisation list, which takes no package URI.
            launch(activity,
                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), request);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        Toast.makeText(activity, "Open Settings → Apps → Tiny Gap → Battery.",
                Toast.LENGTH_LONG).show();
        return false;
    }

    /** One-time first-launch prompt; opens the battery settings directly and never returns a dialog. */
    static AlertDialog maybeAsk(Activity activity) {
        PowerManager power = activity.getSystemService(PowerManager.class);
        boolean ignoring = power.isIgnoringBatteryOptimizations(activity.getPackageName());
        SharedPreferences preferences = activity.getSharedPreferences(
                "first-launch-battery-native-120", Activity.MODE_PRIVATE);
        // The method always returns null, whether or not settings were opened.
        if (!claimPrompt(preferences, ignoring)) return null;

        openSettings(activity);
        return null;
    }
}
