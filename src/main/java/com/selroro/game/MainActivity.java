/*
 * Hosts the game view and drives first-run onboarding, which asks for notification permission,
 * then exemption from battery optimization, and then starts the presence check-ins.
 * advanceOnboarding is the single step function. It runs only between onPostResume and onPause,
 * and it waits while any system prompt, settings screen or retry dialog is open; each path ends by
 * calling it again. The in-flight flags and pendingRetry (0 none, 1 notifications, 2 battery) are
 * saved across recreation so prompts are not repeated. While resumed, a 60-second poll also checks
 * for updates.
 */
package com.selroro.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity {
    private static final int BATTERY_REQUEST = 95, NOTIFICATION_SETTINGS = 96;
    private GameView game;
    private UpdateGate updates;
    private AlertDialog permissionPrompt;
    private boolean notificationInFlight, batteryInFlight, notificationSettingsInFlight, onboardingResumed;
    private int pendingRetry;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * The poll reschedules itself; onPause removes it, so it only repeats while the activity is
     * resumed.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() { UpdateManager.get(MainActivity.this).check(true); timer.postDelayed(this, 60_000); }
    };

    void blockGame(boolean blocked) {
        if (game == null) return;
        game.externalBlocked = blocked;
        // While a retry dialog is showing, unblocking leaves the game suspended; the dialog's
        // dismiss handler wakes it later.
        if (game.externalBlocked) game.suspend(); else if (permissionPrompt == null) game.wake();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        notificationInFlight = state != null && state.getBoolean("notification_in_flight", false);
        if (state != null) {
            batteryInFlight = state.getBoolean("battery_in_flight");
            notificationSettingsInFlight = state.getBoolean("notification_settings_in_flight");
            pendingRetry = state.getInt("pending_permission_retry");
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(game = new GameView(this));
        updates = new UpdateGate(this);
        openPush(getIntent());
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> game.back());
        }
    }

    private void openPush(Intent i) {
        // Only a friend-overtook push carrying an event id opens the alerts screen. The extras are
        // removed so the same intent, seen again after recreation, does not reopen it.
        if (i != null && "friend_overtook_best".equals(i.getStringExtra("type")) && i.hasExtra("event_id")) {
            startActivity(new Intent(this, CommunityActivity.class).putExtra("open_alerts", true));
            i.removeExtra("type"); i.removeExtra("event_id");
        }
    }
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); openPush(i); }

    void rewards() { startActivity(new Intent(this, RewardsActivity.class)); }
    void profile() { startActivity(new Intent(this, AccountActivity.class)); }
    void community() { startActivity(new Intent(this, CommunityActivity.class)); }
    void share(String text) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), "Challenge a friend"));
    }

    @Override protected void onPause() {
        super.onPause(); onboardingResumed = false; timer.removeCallbacks(poll);
        if (updates != null) updates.pause(); game.suspend();
    }
    @Override protected void onResume() {
        super.onResume(); if (game != null && !game.externalBlocked && permissionPrompt == null) game.wake();
        updates.resume(); timer.removeCallbacks(poll); timer.postDelayed(poll, 60_000);
        StatsService.get(this).onForeground();
        if (PushNotifications.prefs(this).getBoolean("wanted", false) &&
                PushNotifications.prefs(this).getString("fcm_token", "").isEmpty()) PushNotifications.fetchToken(this);
    }

    private boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean batteryAllowed() {
        return getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
    }

    private void advanceOnboarding() {
        // The early return also covers a required update, so no permission prompt appears over the
        // update gate.
        if (!onboardingResumed || notificationInFlight || batteryInFlight || notificationSettingsInFlight || permissionPrompt != null
                || isFinishing() || isDestroyed() || UpdateManager.get(this).required()) return;
        if (pendingRetry != 0) {
            // A retry is dropped if the user granted the permission meanwhile; otherwise the
            // explanation dialog is shown and the flow stops there.
            if ((pendingRetry == 1 && notificationsAllowed()) || (pendingRetry == 2 && batteryAllowed()))
                pendingRetry = 0;
            else { showPermissionRetry(pendingRetry); return; }
        }
        // This both records whether a system prompt went up and stops the flow, which resumes from
        // onRequestPermissionsResult.
        if (notificationInFlight = FirstLaunchNotifications.maybeAsk(this)) return;
        if (FirstLaunchBattery.claimPrompt(
                getSharedPreferences("first-launch-battery-native-120", MODE_PRIVATE), batteryAllowed())) {
            requestBattery();
        } else if (notificationsAllowed() && batteryAllowed()) {
            startCheckinsIfReady();
        }
    }

    private void startCheckinsIfReady() {
        SharedPreferences preferences = PresenceService.prefs(this);
        // Once a check-in choice has been recorded, the service starts only if it is enabled and
        // not already running; with no recorded choice, it starts.
        if (preferences.getBoolean("fast_checkins_choice", false)) {
            if (PresenceService.enabled(this) && !PresenceService.running) PresenceService.start(this);
        } else {
            PresenceService.start(this);
        }
    }

    private void requestBattery() {
        if (batteryAllowed()) return;
        batteryInFlight = true;
        // If no settings screen could be opened, the flag is cleared so onboarding is not stuck
        // waiting for a result.
        if (!FirstLaunchBattery.openSettings(this, BATTERY_REQUEST)) batteryInFlight = false;
    }

    private void retryNotifications() {
        if (notificationsAllowed()) return;
        // When the system will still show the permission dialog, it is requested again. Otherwise
        // the app's notification settings screen is opened, with a toast describing the path if
        // that screen cannot be launched.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            notificationInFlight = true;
            requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 94);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        notificationSettingsInFlight = true;
        try {
            startActivityForResult(intent, NOTIFICATION_SETTINGS);
        } catch (ActivityNotFoundException | SecurityException e) {
            notificationSettingsInFlight = false;
            Toast.makeText(this,
                    "Open Settings → Apps → Tiny Gap → Notifications.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionRetry(int retry) {
        String message = retry == 1
                ? "SelroRo requires notification permissions for optimal gameplay.\n\nNotifications enable friend-score alerts and visible background check-ins. You can choose Not now and keep playing."
                : "SelroRo requires battery optimization to be allowed for optimal gameplay.\n\nTap Allow on Android’s next prompt to permit background battery use for check-ins. You can choose Not now and keep playing.";
        permissionPrompt = new AlertDialog.Builder(this)
                .setTitle(retry == 1 ? "Enable notifications" : "Allow background battery use")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Every way out of the dialog (OK, Not now or cancel) clears the pending
                    // retry, so it is offered once per failed attempt.
                    pendingRetry = 0;
                    if (retry == 1) retryNotifications(); else requestBattery();
                })
                .setNegativeButton("Not now", (dialog, which) -> pendingRetry = 0)
                .create();
        permissionPrompt.setOnCancelListener(dialog -> pendingRetry = 0);
        permissionPrompt.setOnDismissListener(dialog -> {
            permissionPrompt = null;
            // Posting defers the next step until the dialog is fully gone. The check then skips it
            // if the activity paused or was destroyed in between.
            timer.post(() -> {
                if (!onboardingResumed || isDestroyed()) return;
                if (!game.externalBlocked) game.wake();
                advanceOnboarding();
            });
        });
        // The game stays suspended while the dialog is up; onResume and blockGame also hold off
        // waking it while permissionPrompt is set.
        game.suspend();
        permissionPrompt.show();
    }

    @Override protected void onPostResume() { super.onPostResume(); onboardingResumed = true; advanceOnboarding(); }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 94) {
            notificationInFlight = false;
            // An empty result array means the request was interrupted, so no retry is queued.
            if (results.length > 0 && !notificationsAllowed()) pendingRetry = 1;
            advanceOnboarding();
        }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == BATTERY_REQUEST) {
            batteryInFlight = false;
            // Returning from the settings screen without the exemption queues the battery retry
            // dialog.
            if (!batteryAllowed()) pendingRetry = 2;
        } else if (request == NOTIFICATION_SETTINGS) {
            notificationSettingsInFlight = false;
            if (!notificationsAllowed()) pendingRetry = 1;
        }
        advanceOnboarding();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putBoolean("notification_in_flight", notificationInFlight);
        out.putBoolean("battery_in_flight", batteryInFlight);
        out.putBoolean("notification_settings_in_flight", notificationSettingsInFlight);
        out.putInt("pending_permission_retry", pendingRetry);
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler first drops the poll and any dismiss follow-up; a follow-up posted
        // later by dismiss() is stopped by its isDestroyed check.
        timer.removeCallbacksAndMessages(null);
        if (updates != null) updates.destroy();
        if (permissionPrompt != null) permissionPrompt.dismiss();
        if (game != null) game.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the game view here and through the API 33+ callback registered in onCreate,
        // so older and newer Android versions behave the same.
        game.back();
    }
}
