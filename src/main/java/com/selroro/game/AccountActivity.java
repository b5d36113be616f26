/*
 * Builds the player profile screen in code: a nickname editor, plus an account section that shows
 * create and sign-in actions when StatsService holds no account email and manage actions when it
 * does. Each screen is rebuilt from scratch by show() or showRegistrationComplete(), and both bump
 * generation so that callbacks from requests started under an older layout are dropped. The busy
 * flag blocks button actions while a request is outstanding. A main-thread ticker locks the
 * email-sending buttons while the server's retry cooldown runs. A saved-state flag restores the
 * registration-complete screen after the activity is recreated.
 */
package com.selroro.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public final class AccountActivity extends Activity {
    /**
     * Set in onCreate; the builders, actions and callbacks read account state from it and send
     * requests through it.
     */
    private StatsService service;
    private LinearLayout content;
    private EditText name;
    private EditText email;
    private EditText password;
    private TextView nicknameStatus;
    private TextView status;
    private TextView retryStatus;
    /**
     * True while a nickname, account or deletion request is in flight; button clicks do nothing
     * and cooldown buttons stay disabled until a callback clears it or the screen is rebuilt.
     */
    private boolean busy;
    /**
     * Incremented on every screen rebuild; callbacks capture the value when their request starts
     * and ignore the reply if it no longer matches, so a late reply cannot write into replaced
     * views.
     */
    private int generation;
    /**
     * Saved into the instance state so a recreated activity returns to the thank-you screen
     * instead of the form.
     */
    private boolean registrationComplete;

    /**
     * Email-sending buttons of the current layout only; every rebuild clears the list so the
     * ticker never touches detached views.
     */
    private final ArrayList<Button> retryButtons = new ArrayList<>();
    private final Handler retryClock = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second while the activity is resumed, so the countdown text and button
     * locks follow the cooldown as it runs down.
     */
    private final Runnable retryTick = new Runnable() {
        @Override public void run() {
            updateRetryLocks();
            retryClock.postDelayed(this, 1000);
        }
    };

    /**
     * Renders the remaining cooldown as minutes and seconds, so 75 seconds shows 1:15 and 5
     * seconds shows 0:05, with empty text once it reaches zero. Registered buttons are enabled
     * only when nothing is busy and the cooldown is zero, and are dimmed to 45% alpha otherwise.
     */
    private void updateRetryLocks() {
        if (service == null) return;
        long seconds = service.emailRetrySeconds();
        // retryStatus is null on the registration-complete screen, which shows no countdown.
        if (retryStatus != null) retryStatus.setText(seconds > 0
                ? String.format(Locale.US, "Email requests available in %d:%02d", seconds / 60, seconds % 60) : "");
        for (Button button : retryButtons) {
            button.setEnabled(!busy && seconds == 0);
            button.setAlpha(button.isEnabled() ? 1f : .45f);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing first means a repeated onResume still leaves a single tick chain instead of two
        // ticking in parallel.
        retryClock.removeCallbacks(retryTick);
        retryClock.post(retryTick);
    }

    @Override protected void onPause() {
        // Stops the ticker while the activity is not in the foreground; onResume restarts it.
        retryClock.removeCallbacks(retryTick);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Clears every pending message, so the main-looper handler stops holding the tick, and
        // through it this activity, after destruction.
        retryClock.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Converts density-independent units to whole pixels; for example, 16 at density 2.75 gives
     * 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        service = StatsService.get(this);
        // Recreation after a finished registration goes straight back to the thank-you screen
        // rather than the form.
        if (saved != null && saved.getBoolean("registration_complete")) {
            showRegistrationComplete();
        } else {
            show();
        }
    }

    /**
     * Appends a styled TextView to the current content column and returns it, so callers can
     * change its gravity or colour or set its text later.
     */
    private TextView label(String text, int size, boolean heading) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xfff4f7f8);
        view.setTypeface(Brand.font(this, heading));
        view.setPadding(0, dp(12), 0, dp(12));
        content.addView(view);
        return view;
    }

    /**
     * Appends a full-width rounded button to content. A click runs action only when no request is
     * busy and, for email-sending buttons, only when the cooldown is zero.
     */
    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Brand.font(this, false));
        button.setTextColor(0xff0b1014);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff7fd36a);
        shape.setCornerRadius(dp(16));
        button.setBackground(shape);
        android.widget.LinearLayout.LayoutParams layout = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        layout.setMargins(0, dp(6), 0, dp(6));
        content.addView(button, layout);
        // Secondary actions are recognised by label prefix and restyled dark; "Sign in to my
        // account" matches, but "Create account / Sign in" does not.
        if (text.startsWith("‹") || text.startsWith("Forgot")
                || text.startsWith("Delete") || text.startsWith("Background")
                || text.startsWith("Sign in")) {
            shape.setColor(0xff1b262d);
            button.setTextColor(0xfff4f7f8);
        }
        // Buttons that send email are locked while the server's email cooldown runs.
        boolean isRetry = text.equals("Create my account") || text.equals("Resend verification email")
                || text.equals("Reset password by email") || text.equals("Forgot password");
        // Registered so that updateRetryLocks can enable or dim it on each tick.
        if (isRetry) retryButtons.add(button);
        button.setOnClickListener(ignored -> {
            // The cooldown is checked again at click time because the enabled state is refreshed
            // only once a second.
            if (!busy && (!isRetry || service.emailRetrySeconds() == 0)) action.run();
        });
        return button;
    }

    /**
     * Appends a single-line rounded text field; the hint also serves as its accessibility
     * description.
     */
    private EditText input(String hint, int type) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setContentDescription(hint);
        edit.setHintTextColor(0xff8b989f);
        edit.setTextColor(0xffffffff);
        edit.setSingleLine(true);
        edit.setTextSize(17);
        edit.setMinHeight(dp(54));
        edit.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff11171c);
        shape.setCornerRadius(dp(14));
        shape.setStroke(dp(1), 0xff43515b);
        edit.setBackground(shape);
        android.widget.LinearLayout.LayoutParams layout = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(6), 0, dp(6));
        edit.setLayoutParams(layout);
        edit.setInputType(type);
        // The framework does not restore field contents after recreation; show() fills the
        // nickname and email from the service instead, and the password always starts empty.
        edit.setSaveEnabled(false);
        edit.setTypeface(Brand.font(this, false));
        content.addView(edit);
        return edit;
    }

    /**
     * Rebuilds the whole profile screen. The old button list and countdown view are dropped first,
     * so only the new views are tracked.
     */
    private void show() {
        generation++;
        // Requests still in flight are now ignored by the generation check, so the lock is
        // released along with the old layout.
        busy = false;
        retryButtons.clear();
        retryStatus = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff0b1014);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(28), dp(24), dp(24));
        scroll.addView(content);
        setContentView(scroll);

        button("‹ Back", this::finish);
        ImageView avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.ic_person);
        avatar.setContentDescription("Player profile");
        content.addView(avatar, new LinearLayout.LayoutParams(dp(60), dp(60)));
        label("Your profile", 32, true);
        label("A name your friends will know. Scores worth keeping.", 16, false);
        // A one-element holder lets the top button's lambda reach the account heading, which is
        // only created further down the page.
        final TextView[] syncHeading = new TextView[1];
        button(service.accountEmail().isEmpty()
                ? "Create account / Sign in"
                : "Manage my account",
                () -> {
                    if (syncHeading[0] != null) {
                        // getTop is measured inside content, the scroll's only child, so this
                        // brings the account heading to the top of the visible area.
                        scroll.smoothScrollTo(0, syncHeading[0].getTop());
                    }
                });

        label("Your nickname", 21, true);
        if (!service.name().isEmpty()) {
            label("Your player name: " + service.name(), 17, false);
        }
        name = input("Choose a nickname", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        // Shows only the part before '#': a stored name Ace_9#1234 fills in Ace_9, and a name
        // without '#' is used whole.
        name.setText(service.name().split("#", 2)[0]);
        label("3–16 letters, numbers or underscores. Start with a letter.", 14, false);
        nicknameStatus = label("", 15, false);
        button(service.name().isEmpty() ? "Save nickname" : "Update nickname",
                this::saveNickname);

        if (!service.name().isEmpty()) {
            // The copied text is the full stored name, including any '#' suffix.
            button("Copy my player name", () -> {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Tiny Gap player", service.name()));
                Toast.makeText(this, "Player name copied",
                        Toast.LENGTH_SHORT).show();
            });
            // This notice is shown only once a name has been saved.
            label("You can change your nickname once every 30 days.", 14, false);
        }

        View rule = new View(this);
        rule.setBackgroundColor(0xff283139);
        LinearLayout.LayoutParams ruleLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        ruleLayout.setMargins(0, dp(24), 0, dp(12));
        content.addView(rule, ruleLayout);

        syncHeading[0] = label(service.accountEmail().isEmpty()
                        ? "Keep your progress"
                        : "Your saved progress",
                25, true);
        label("Create an account to keep your scores and friends when you change phones. Already play Tiny Gap? Sign in below.", 16, false);
        String current = service.accountEmail();
        // An empty stored email selects creation mode, where the email field is editable and
        // create and sign-in buttons appear. Otherwise the email is shown locked and the manage
        // actions appear.
        boolean creation = current.isEmpty();
        email = input("Email address", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(current);
        email.setEnabled(creation);
        password = input(creation ? "Password" : "Password (only needed to delete account)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Caps the password at 128 characters; signIn enforces the lower bound and the character
        // rules.
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        status = label("", 15, false);
        retryStatus = label("", 14, false);

        if (!creation) {
            String message = service.accountVerified()
                    ? "Email verified ✓"
                    : "Check your inbox to verify your email. Your cloud save is already active.";
            label(message, 16, false);
            button("Refresh cloud save", () -> {
                begin();
                // refresh=true rebuilds the screen on success, so the headings and verification
                // text reflect the new status.
                service.accountStatus(result("Cloud save refreshed.", true));
            });
            if (!service.accountVerified()) {
                button("Resend verification email", () -> {
                    begin();
                    service.resendVerification(result(
                            "Verification email requested. Check your inbox.", false));
                });
            }
            button("Reset password by email", this::forgot);
            button("Delete account and saved progress", this::confirmDelete);
        } else {
            label("New password: 10–128 characters with a letter and a number.", 13, false);
            button("Create my account", () -> signIn(true));
            button("Sign in to my account", () -> signIn(false));
            button("Forgot password", this::forgot);
        }
        label("Account setup is optional. You can keep playing without one.", 14, false);
        button("Background check-ins",
                () -> startActivity(new Intent(this, PresenceActivity.class)));
        label("v" + AppVersion.name(this), 12, false);
        // Applies the cooldown to the newly created email buttons at once instead of waiting up to
        // a second for the next tick.
        updateRetryLocks();
    }

    /**
     * Accepts a letter followed by 2 to 15 letters, digits or underscores; "a1" fails as too short
     * and "9lives" fails for starting with a digit.
     */
    private void saveNickname() {
        String proposed = name.getText().toString().trim();
        if (!proposed.matches("[A-Za-z][A-Za-z0-9_]{2,15}")) {
            nicknameStatus.setText("Use 3–16 letters, numbers or underscores, starting with a letter.");
            return;
        }
        // Compares against the stored name without its '#' suffix, so resubmitting the same
        // nickname sends no request.
        String current = service.name().split("#", 2)[0];
        if (proposed.equals(current)) {
            nicknameStatus.setText("That’s already your nickname.");
            return;
        }

        busy = true;
        nicknameStatus.setText("Saving your nickname…");
        // The callback returns early if the activity is finishing or destroyed, or if the screen
        // was rebuilt meanwhile.
        int request = generation;
        service.claim(proposed, (response, failure) -> {
            if (isFinishing() || isDestroyed() || request != generation) return;
            busy = false;
            if (failure != null) nicknameStatus.setText(StatsService.message(failure));
            else {
                // show() replaces nicknameStatus with a new view, so the success text must be set
                // after the rebuild.
                show();
                nicknameStatus.setText("Looking good! Your nickname is saved.");
            }
        });
    }

    /**
     * Matches the trimmed text against the platform email pattern and writes the error to status
     * on failure.
     */
    private boolean validEmail() {
        if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
            status.setText("Enter your email address.");
            return false;
        }
        return true;
    }

    /**
     * Marks a request as in flight: the cooldown buttons lock at once, and both fields stay
     * disabled until a callback re-enables them.
     */
    private void begin() {
        busy = true;
        updateRetryLocks();
        status.setText("Connecting…");
        password.setEnabled(false);
        email.setEnabled(false);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("registration_complete", registrationComplete);
    }

    /**
     * Replaces the form with the thank-you screen. The generation bump drops late callbacks, and
     * the null retryStatus leaves the ticker nothing to write.
     */
    private void showRegistrationComplete() {
        registrationComplete = true;
        busy = false;
        generation++;
        retryButtons.clear();
        retryStatus = null;

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff0b1014);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(28), dp(32), dp(28), dp(32));
        scroll.addView(content);
        setContentView(scroll);

        TextView check = label("✓", 68, true);
        check.setTextColor(0xff7fd36a);
        check.setGravity(Gravity.CENTER);
        TextView thanks = label("Thank you for registering", 34, true);
        thanks.setGravity(Gravity.CENTER);
        // Heading semantics for accessibility are only available from API 28.
        if (Build.VERSION.SDK_INT >= 28) thanks.setAccessibilityHeading(true);
        label("Your SelroRo account is ready. Check your inbox for a link to verify your email.",
                17, false).setGravity(Gravity.CENTER);
        button("Next", () -> {
            // CLEAR_TOP returns to an existing MainActivity in the task instead of stacking a new
            // one on top.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }

    private StatsService.Callback result(String success, boolean refresh) {
        return result(success, refresh, false);
    }

    /**
     * Builds the completion callback shared by the account requests. On a reply it clears busy and
     * the password, and re-enables the email field only when no account is stored. It then shows
     * either the failure message, the thank-you screen, or the success text, rebuilding the screen
     * first when refresh is set.
     */
    private StatsService.Callback result(String success, boolean refresh,
                                         boolean completeRegistration) {
        int request = generation;
        return (response, failure) -> {
            if (isFinishing() || isDestroyed() || request != generation) return;
            busy = false;
            password.setText("");
            password.setEnabled(true);
            // After a successful sign-in the service holds an email, so the field stays locked.
            email.setEnabled(service.accountEmail().isEmpty());
            if (failure != null) {
                status.setText(StatsService.message(failure));
                // A failure may have started a server cooldown, so the locks are refreshed right
                // away.
                updateRetryLocks();
            }
            else if (completeRegistration) showRegistrationComplete();
            else {
                // The rebuild must come first because show() replaces status with a new view.
                if (refresh) show();
                status.setText(success);
                updateRetryLocks();
            }
        };
    }

    /**
     * Creation needs at least 10 characters, a letter in any script via \p{L}, and a digit;
     * sign-in only needs a non-empty password. "abcdefghij" fails creation for lacking a digit but
     * is sent unchanged for sign-in. The (?s) flag lets '.' match across line breaks.
     */
    private void signIn(boolean creation) {
        if (!validEmail()) return;
        String value = password.getText().toString();
        if (value.isEmpty() || (creation && (value.length() < 10 || !value.matches("(?s).*\\p{L}.*")
                || !value.matches("(?s).*[0-9].*")))) {
            status.setText("Use 10–128 characters, including a letter and a number.");
            return;
        }
        begin();
        service.accountSignIn(creation, email.getText().toString(), value,
                result("Your saved progress is restored.", true, creation));
        // The field is cleared as soon as the value has been handed to the service.
        password.setText("");
    }

    /**
     * Sends a reset request for the typed email; the success text is the same whether or not an
     * account exists.
     */
    private void forgot() {
        if (!validEmail()) return;
        begin();
        service.forgotPassword(email.getText().toString(),
                result("If that email has an account, a reset link will arrive shortly.", false));
    }

    private void confirmDelete() {
        // An empty password is rejected before the dialog opens, so confirmation always carries a
        // password.
        if (password.getText().length() == 0) {
            status.setText("Enter your password to confirm deletion.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete your account?")
                .setMessage("This permanently deletes your account, scores, player name, "
                        + "friends and linked-install game data. It cannot be undone.")
                .setNegativeButton("Keep account", null)
                .setPositiveButton("Delete permanently", (dialog, which) -> {
                    // The password is read when the user confirms and is cleared before the
                    // request is sent.
                    String value = password.getText().toString();
                    begin();
                    password.setText("");
                    int request = generation;
                    service.deleteAccount(value, (response, failure) -> {
                        if (isFinishing() || isDestroyed() || request != generation) return;
                        if (failure != null) {
                            // On failure only the password is re-enabled; the email field stays
                            // disabled because an account still exists.
                            busy = false;
                            password.setEnabled(true);
                            status.setText(StatsService.message(failure));
                            return;
                        }
                        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task
                        // and discards every activity stacked above it.
                        startActivity(new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    });
                })
                .show();
    }
}
