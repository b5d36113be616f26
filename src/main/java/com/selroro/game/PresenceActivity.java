/*
 * Builds the check-ins screen in code and rebuilds the whole view tree on each show call. onResume
 * shows the service's real state. The toggle button stores the choice in the presence prefs,
 * starts or stops PresenceService, then redraws with the chosen state. The server's last check-in
 * arrives later from StatsService. A generation counter lets only the callback from the latest
 * rebuild write into the screen, because older callbacks hold a label from a discarded tree.
 */
package com.selroro.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The check-ins screen, built in code: their state, the last attempt and its result, the server's
 * last check-in, and the switch that turns them on or off.
 */
public final class PresenceActivity extends Activity {
    private LinearLayout content;
    /**
     * Incremented by every show; each rebuild keeps its own value so that a late profile answer
     * meant for an older tree is ignored.
     */
    private int generation;

    @Override protected void onResume() {
        super.onResume();
        // Both must hold: enabled defaults to true, so a fresh install whose service has not
        // started shows as off.
        show(PresenceService.enabled(this) && PresenceService.running);
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density; for example, 24 dp at density 2.0 gives
        // 48 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size, boolean heading) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xfff4f7f8);
        view.setTypeface(Brand.font(this, heading));
        view.setPadding(0, dp(12), 0, dp(12));
        // Appends to the current content, so labels must be created after show has replaced
        // content.
        content.addView(view);
        return view;
    }

    private void button(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Brand.font(this, false));
        button.setTextColor(primary ? 0xff0b1014 : 0xfff4f7f8);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? 0xff7fd36a : 0xff1b262d);
        shape.setCornerRadius(dp(16));
        button.setBackground(shape);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        layout.setMargins(0, dp(6), 0, dp(6));
        content.addView(button, layout);
        button.setOnClickListener(ignored -> action.run());
    }

    private String time(SharedPreferences prefs, String key) {
        long value = prefs.getLong(key, 0);
        // A stored 0, which is also the value for a missing key, means nothing was recorded yet
        // and reads as never. Other values are epoch milliseconds, formatted for the default
        // locale.
        return value == 0 ? "never" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT).format(new Date(value));
    }

    /** Shows check-ins as on or off: on a tap, as chosen, since the service starts or stops later. */
    private void show(boolean on) {
        // Captured before the rebuild so the profile callback below can tell whether a newer show
        // has replaced this tree.
        int request = ++generation;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff0b1014);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(28), dp(24), dp(24));
        scroll.addView(content);
        setContentView(scroll);

        SharedPreferences prefs = PresenceService.prefs(this);
        button("‹ Back", false, this::finish);
        label("Background check-ins", 32, true);
        label("While check-ins run, Tiny Gap shows a notification and checks in every 15 minutes, so your game stays online.", 16, false);
        label(on ? "Check-ins are on." : "Check-ins are off.", 19, true);
        label("Last attempt: " + time(prefs, "last_attempt"), 15, false);
        // After a failed check-in, the failure text replaces the last success time rather than
        // showing both.
        label(prefs.getBoolean("last_failed", false) ? "The last check-in failed. It will be retried."
                : "Last success: " + time(prefs, "last_success"), 15, false);
        TextView server = label("Server’s last check-in: loading…", 15, false);
        button(on ? "Turn check-ins off" : "Turn check-ins on", !on, () -> {
            // commit writes synchronously, so the choice is stored before the service is started
            // or stopped on the next line.
            prefs.edit().putBoolean("fast_checkins_choice", true).putBoolean("enabled", !on).commit();
            if (on) PresenceService.stop(this); else PresenceService.start(this);
            // Redraws with the chosen state rather than the running flag, which changes only once
            // the service's onStartCommand or onDestroy runs.
            show(!on);
        });
        button("Battery settings", false, () -> FirstLaunchBattery.openSettings(this));
        StatsService.get(this).profile((data, error) -> {
            // Skips the update when the screen is closing or a newer show has rebuilt the views,
            // since server would then belong to a discarded tree.
            if (isFinishing() || isDestroyed() || request != generation) return;
            JSONObject presence = data == null ? null : data.optJSONObject("presence");
            // A missing presence object shows unknown and a missing last_seen_at shows none yet;
            // the T between date and time becomes a space.
            server.setText("Server’s last check-in: " + (presence == null ? "unknown"
                    : presence.optString("last_seen_at", "none yet").replace('T', ' ')));
        });
    }
}
