/*
 * Builds and drives a four-tab social screen (profile, monthly leaderboard, friends, score alerts)
 * entirely in code, with no layout resources. Every tab switch, retry or refresh goes through
 * show(), which clears the scrolling content and asks StatsService for that tab's data. Each
 * rebuild takes a new generation number, and async callbacks check it through current(), so
 * replies for a screen that has since been replaced are dropped. While the activity is resumed, a
 * timer polls UpdateManager every second and returns to MainActivity once an update becomes
 * required. Push-alert status is kept in sync by a preference listener that runs from onStart to
 * onStop.
 */
package com.selroro.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// The community screen: player profile, monthly standings, friends and score alerts.
public final class CommunityActivity extends Activity {
  /**
   * ARGB colours shared by every view built here; the lime button style pairs a LIME background
   * with BG-coloured text.
   */
  private static final int BG = 0xff0b1014, CARD = 0xff11171c, LIME = 0xff7fd36a,
      WHITE = 0xfff5f6ef, MUTED = 0xffa6b7c1, BLUE = 0xff70deff;
  /**
   * Set once in onCreate; onResume checks it for null before use.
   */
  private StatsService service;
  private LinearLayout root, tabs, content;
  private ScrollView scroll;
  /**
   * selected is the tab index (0 Me, 1 World, 2 Friends, anything else Alerts); generation is
   * bumped by every show() so callbacks can tell whether their screen is still the one displayed.
   */
  private int selected = 0, generation;
  /**
   * World tab mode: true lists countries, false lists players; kept across recreation with the
   * selected tab.
   */
  private boolean countries;
  /**
   * Paging cursor for the alerts request; a tab click or the refresh button resets it, while the
   * paging button sets it to the server's next_cursor.
   */
  private String alertsCursor = "";
  /**
   * Points at the status label only while the Alerts tab is built; show() nulls it so the
   * preference listener never writes into a removed view.
   */
  private TextView alertsStatus;
  private SharedPreferences.OnSharedPreferenceChangeListener pushListener;
  /**
   * Tags with a friend request in flight from the player dialog, so a repeated tap on the same tag
   * sends nothing.
   */
  private final Set<String> pendingRequests = new HashSet<>();
  private final Handler updateTimer = new Handler(Looper.getMainLooper());
  /**
   * Polls for a required update once a second while resumed; onPause stops the loop and onResume
   * restarts it.
   */
  private final Runnable checkUpdate = new Runnable() {
    @Override public void run() {
      UpdateManager manager = UpdateManager.get(CommunityActivity.this);
      manager.check(true);
      // On a required update, MainActivity is brought forward with CLEAR_TOP and this screen
      // finishes, so the polling is not re-posted.
      if (manager.required()) {
        startActivity(new Intent(CommunityActivity.this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
      }
      else updateTimer.postDelayed(this, 1000);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    service = StatsService.get(this);
    // Restores the tab and World mode saved in onSaveInstanceState; without a saved state both
    // keep their field defaults.
    if (saved != null) { selected = saved.getInt("tab"); countries = saved.getBoolean("countries"); }

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(dp(20), dp(12), dp(20), dp(12));
    // Adds system-bar and keyboard insets to the base 20/12 dp padding, so content clears status
    // bar, navigation bar and IME. The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top, bottom;
      // API 30+ reads typed insets including the IME; older levels use the system-window getters.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets b = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime());      top = b.top; bottom = b.bottom;
      } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); }
      root.setPadding(dp(20), dp(12) + top, dp(20), dp(12) + bottom);
      return insets;
    });
    setContentView(root);

    LinearLayout back = new LinearLayout(this);
    back.setGravity(Gravity.CENTER_VERTICAL);
    root.addView(back);
    Button gameButton = button("‹ Back to game", false);
    gameButton.setOnClickListener(v -> finish());
    back.addView(gameButton, new LinearLayout.LayoutParams(0, dp(48), 1));
    ImageButton profileButton = new ImageButton(this);
    profileButton.setImageResource(R.drawable.ic_person);
    profileButton.setBackground(shape(CARD));
    profileButton.setContentDescription("Your profile: nickname and account");
    LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(dp(52), dp(48));
    profileParams.setMargins(dp(12), 0, 0, 0);
    back.addView(profileButton, profileParams);
    profileButton.setOnClickListener(v -> openProfile());

    // Static header above the tabs; it is built once and is not touched by show().
    TextView title = label("Leaderboard + friends", 28, WHITE, true);
    title.setPadding(0, dp(18), 0, dp(4));
    root.addView(title);
    root.addView(label("Beat your best. Challenge your friends.", 15, MUTED, false));
    // Month heading in the device locale, formatted from the current time when the screen is
    // created.
    TextView month = label("This month · " + new java.text.SimpleDateFormat(
        "MMMM yyyy", java.util.Locale.getDefault()).format(new java.util.Date()), 18, BLUE, true);
    month.setPadding(0, dp(14), 0, dp(18));
    root.addView(month);

    // The tab bar's buttons are recreated by every show(), so the selected tab gets the lime
    // style.
    tabs = new LinearLayout(this); root.addView(tabs);
    // y2k is an empty view that only adds a 20 dp gap between tabs and scroll area.
    View y2k = new View(this);
    root.addView(y2k, new LinearLayout.LayoutParams(-1, dp(20)));
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(true);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.setNestedScrollingEnabled(false);
    // Height 0 with weight 1 lets the scroll view take all vertical space left between the header
    // and the version label.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(0, 0, 0, dp(24));
    scroll.addView(content);
    TextView version = label("v" + AppVersion.name(this), 11, MUTED, false);
    version.setGravity(Gravity.CENTER);
    root.addView(version);
    // The open_alerts extra is applied after state restore, so a launch carrying it always lands
    // on the Alerts tab.
    if (getIntent().getBooleanExtra("open_alerts", false)) selected = 3;
    // Preference changes may arrive off the main thread, so the label update is posted to the UI
    // thread.
    pushListener = (prefs, key) -> runOnUiThread(() -> {
      if (alertsStatus != null) alertsStatus.setText(PushNotifications.status(this));
    });
    show();
  }
  @Override protected void onStart() {
    super.onStart();
    PushNotifications.prefs(this).registerOnSharedPreferenceChangeListener(pushListener);
  }
  @Override protected void onStop() {
    PushNotifications.prefs(this).unregisterOnSharedPreferenceChangeListener(pushListener);
    super.onStop();
  }
  @Override protected void onResume() {
    super.onResume();
    // Removing before posting keeps a single polling chain even when onResume runs repeatedly.
    updateTimer.removeCallbacks(checkUpdate); updateTimer.post(checkUpdate);
    // Rebuilds the current tab on every resume, so data changed in AccountActivity or system
    // settings shows on return.
    if (service != null) { service.pushChanged(); if (content != null) show(); }
    if (alertsStatus != null) alertsStatus.setText(PushNotifications.status(this));
  }
  @Override protected void onPause() {
    updateTimer.removeCallbacks(checkUpdate);
    super.onPause();
  }
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("tab", selected); outState.putBoolean("countries", countries);
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5 and rounds to 50.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView label(String text, int size, int color, boolean bold) {
    TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
    view.setTextColor(color); view.setTypeface(Brand.font(this, bold)); return view;
  }
  private GradientDrawable shape(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color); drawable.setCornerRadius(dp(18)); return drawable;
  }
  /**
   * Buttons fill the parent width by default; tab and profile rows replace these params with
   * weighted ones when added.
   */
  private Button button(String text, boolean lime) {
    Button button = new Button(this); button.setText(text); button.setAllCaps(false);
    button.setTypeface(Brand.font(this, false));
    button.setTextColor(lime ? BG : WHITE); button.setTextSize(15);
    button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(48));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    button.setBackground(shape(lime ? LIME : CARD));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, dp(6), 0, dp(6)); button.setLayoutParams(params); return button;
  }
  /**
   * Adds the card to content immediately, so cards appear in the order card() is called, mixed
   * with note() and direct addView calls.
   */
  private LinearLayout card() {
    LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setBackground(shape(CARD));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, 0, 0, dp(12)); content.addView(card, params); return card;
  }
  private void note(String text) {
    TextView view = label(text, 14, MUTED, false); view.setPadding(0, dp(10), 0, dp(12));
    content.addView(view);
  }
  /**
   * A callback is stale if a later show() bumped generation, or if the activity is finishing or
   * destroyed; stale callbacks must not touch the views.
   */
  private boolean current(int requestId) {
    return requestId == generation && !isFinishing() && !isDestroyed();
  }

  private void show() {
    // The new id is taken before any request starts, so replies to an earlier build fail
    // current().
    final int requestId = ++generation;
    scroll.scrollTo(0, 0);
    // Everything below the header is rebuilt from scratch, and the scroll position returns to the
    // top.
    tabs.removeAllViews(); content.removeAllViews(); alertsStatus = null;
    String[] names = {"Me", "World", "Friends", "Alerts"};
    for (int index = 0; index < names.length; index++) {
      final int tab = index; Button button = button(names[index], selected == index);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
      params.setMargins(index == 0 ? 0 : dp(6), 0, 0, 0); tabs.addView(button, params);
      // Picking a tab also resets the alerts cursor, so returning to Alerts starts from the first
      // page.
      button.setOnClickListener(v -> { selected = tab; alertsCursor = ""; show(); });
    }
    if (selected == 0) profile(requestId);
    else if (selected == 1) world(requestId);
    else if (selected == 2) friends(requestId);
    else alerts(requestId);
  }

  /**
   * Shows the service's message for an error code plus a retry button that reloads the current
   * tab.
   */
  private void failure(String code) {
    note(StatsService.message(code));
    Button retry = button("Try again", false); content.addView(retry);
    retry.setOnClickListener(v -> show());
  }

  private void openProfile() {
    startActivity(new Intent(this, AccountActivity.class));
  }

  private void stat(LinearLayout card, String name, long value) {
    card.addView(label(String.valueOf(value), 32, WHITE, true));
    TextView caption = label(name, 16, MUTED, false); caption.setPadding(0, 0, 0, dp(16));
    card.addView(caption);
  }

  /**
   * Local ledger numbers are drawn at once; the network profile call only adds a note when it
   * fails, and its data is not used here.
   */
  private void profile(final int requestId) {
    LinearLayout identity = card();
    identity.addView(label(service.name().isEmpty() ? "Your next personal best starts here" : service.name(), 24, BLUE, true));
    Button nickname = button(service.name().isEmpty() ? "Set up my profile" : "Edit my profile", false);
    identity.addView(nickname);
    nickname.setOnClickListener(v -> openProfile());
    // season() gives the month key that the ledger's monthly points and best run are stored under.
    String month = ScoreLedger.season(System.currentTimeMillis());
    LinearLayout cached = card(); cached.addView(label("Your highlights", 21, WHITE, true));
    stat(cached, "Personal best · all time", service.ledger.best());
    stat(cached, "Points this month", service.ledger.points(month));
    stat(cached, "Best run this month", service.ledger.monthBest(month));
    LinearLayout counters = card(); counters.addView(label("Every run counts", 21, WHITE, true));
    counters.addView(label(counterText(null), 16, MUTED, false));
    if (!service.name().isEmpty()) {
      Button copy = button("Copy my player name", false); content.addView(copy);
      copy.setOnClickListener(v -> copyTag(service.name()));
    }
    note("Play whenever you like. Your personal best is saved, even offline.");
    service.profile((data, error) -> {
      // A successful reply adds nothing; only a current, failed reply shows the offline note.
      if (!current(requestId) || error == null) return;
      note("You’re viewing your saved scores. Connect to the internet to update them.");
    });
  }

  private void world(final int requestId) {
    // The button text names the current mode and offers the other one; a tap flips countries and
    // rebuilds.
    Button mode = button(countries ? "Countries  ·  View players" : "Players  ·  View countries", false);
    content.addView(mode);
    mode.setOnClickListener(v -> { countries = !countries; show(); });
    note("Every run counts. A fresh race each month, with your personal best kept forever.");
    if (!countries) note("Tap a player to add a friend or copy their name.");
    final TextView loading = label("Loading the standings…", 14, MUTED, false); content.addView(loading);
    // Captures the mode at request time, so the reply is read with the JSON key and labels of the
    // board it asked for.
    final boolean wantCountries = countries;
    service.leaders(wantCountries, (data, error) -> {
      if (!current(requestId)) return;
      content.removeView(loading);
      if (error != null) { failure(error); return; }
      // Country rows come under "countries" and player rows under "devices"; a missing array is
      // treated as an empty board.
      JSONArray rows = data.optJSONArray(wantCountries ? "countries" : "devices");
      if (rows == null || rows.length() == 0) { note("The board is wide open. Set the first score!"); return; }
      for (int index = 0; index < rows.length(); index++) {
        JSONObject row = rows.optJSONObject(index); if (row == null) continue;
        // A row is the player's own when its key_hash equals the service key. The isEmpty check
        // stops an empty key from matching a row whose key_hash is absent, which optString turns
        // into an empty string.
        boolean mine = !service.key().isEmpty() && service.key().equals(row.optString("key_hash"));
        LinearLayout card = card();
        // An explicit JSON null in display_name is tested with isNull first, so it shows as
        // Anonymous player just like a missing key.
        String name = wantCountries ? row.optString("country", "Unknown") :
            row.isNull("display_name") ? "Anonymous player" : row.optString("display_name", "Anonymous player");
        // Rank is index plus one, zero-padded with US digits: the first row shows "01", the
        // twelfth "12".
        card.addView(label(String.format(java.util.Locale.US, "%02d   %s%s", index + 1, name, mine ? "  ·  YOU" : ""), 18, mine ? LIME : WHITE, true));
        // Only names in full tag form get tap and long-press actions: a letter, 2 to 15 letters,
        // digits or underscores, then # and four digits, as in Skylar#1234 (at most 21
        // characters).
        if (!wantCountries && !row.isNull("display_name")
            && row.optString("display_name").matches("[A-Za-z][A-Za-z0-9_]{2,15}#[0-9]{4}")) {
          String tag = row.optString("display_name");
          card.setFocusable(true);
          card.setContentDescription(tag + (mine ? ", you, copy player tag" : ", player actions: add friend or copy tag"));
          card.setOnClickListener(v -> playerActions(tag, mine, requestId));
          card.setOnLongClickListener(v -> { copyTag(tag); return true; });
        }
        card.addView(label(row.optLong("season_score") + " points" + (wantCountries
            ? "  ·  " + row.optInt("devices") + " players"
            : "  ·  " + row.optString("country", "Unknown") + "  ·  best " + row.optInt("season_top")), 16, MUTED, false));
        if (!wantCountries) details(card, row);
      }
    });
  }

  /**
   * Adds a collapsed stats panel to a card; the toggle swaps visibility and the button text
   * between More and Less.
   */
  private void details(LinearLayout card, final JSONObject row) {
    Button toggle = button("More stats", false); card.addView(toggle);
    TextView stats = label(counterText(row), 15, MUTED, false); stats.setVisibility(View.GONE);
    card.addView(stats);
    toggle.setOnClickListener(v -> {
      boolean visible = stats.getVisibility() != View.VISIBLE;
      stats.setVisibility(visible ? View.VISIBLE : View.GONE);
      toggle.setText(visible ? "Less stats" : "More stats");
    });
  }

  /**
   * With a null row, counts come from the local ledger, all time and for this month's key; with a
   * server row, from its plain and season_ prefixed fields.
   */
  private String counterText(JSONObject row) {
    String monthKey = ScoreLedger.season(System.currentTimeMillis());
    return "All time\n" + (row == null ? service.ledger.count("games_played") : row.optLong("games_played"))
        + " runs · " + (row == null ? service.ledger.count("superblasts_used") : row.optLong("superblasts_used")) + " Super Blasts · "
        + (row == null ? service.ledger.count("perfects") : row.optLong("perfects")) + " perfect passes\n\nThis month\n"
        + (row == null ? service.ledger.count("games_played", monthKey) : row.optLong("season_games_played")) + " runs · "
        + (row == null ? service.ledger.count("superblasts_used", monthKey) : row.optLong("season_superblasts_used")) + " Super Blasts · "
        + (row == null ? service.ledger.count("perfects", monthKey) : row.optLong("season_perfects")) + " perfect passes";
  }

  /**
   * Copies the tag to the clipboard as plain text and confirms with a short toast.
   */
  private void copyTag(String tag) {
    ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(android.content.ClipData.newPlainText("Tiny Gap player", tag));
    android.widget.Toast.makeText(this, "Player tag copied", android.widget.Toast.LENGTH_SHORT).show();
  }

  /**
   * For the player's own row the menu has only "Copy player tag" at index 0; otherwise index 0
   * sends a request and index 1 copies.
   */
  private void playerActions(String tag, boolean mine, final int requestId) {
    String[] options = mine ? new String[] {"Copy player tag"}
        : new String[] {"Send friend request", "Copy player tag"};
    new AlertDialog.Builder(this).setTitle(tag).setItems(options, (dialog, which) -> {
      if (mine || which == 1) { copyTag(tag); return; }
      // Friend requests need the player's own tag, so a player without a nickname is sent to the
      // profile screen instead.
      if (service.name().isEmpty()) {
        new AlertDialog.Builder(this).setTitle("Choose your nickname first")
            .setMessage("You need a player tag before adding friends.")
            .setPositiveButton("Choose nickname", (chooser, button) -> openProfile())
            .setNegativeButton("Cancel", null).show();
        return;
      }
      // Set.add returns false when this tag is already pending, so duplicate taps are ignored
      // until the reply arrives.
      if (!pendingRequests.add(tag)) return;
      android.widget.Toast.makeText(this, "Sending friend request…", android.widget.Toast.LENGTH_SHORT).show();
      service.friendAction("request", tag, (data, error) -> {
        // The tag is released before the staleness check, so it can be requested again even if the
        // screen was rebuilt meanwhile.
        pendingRequests.remove(tag); if (!current(requestId)) return;
        if (error != null) {
          new AlertDialog.Builder(this).setTitle("Couldn’t add friend")
              .setMessage(StatsService.message(error)).setPositiveButton("OK", null).show();
          return;
        }
        // A status of "accepted" means the request completed a friendship; any other success reads
        // as sent.
        android.widget.Toast.makeText(this, "accepted".equals(data.optString("status"))
            ? "You’re friends with " + tag : "Friend request sent to " + tag,
            android.widget.Toast.LENGTH_LONG).show();
      });
    }).setNegativeButton("Cancel", null).show();
  }

  private void friends(final int requestId) {
    // Without a nickname the tab shows only a prompt and makes no network call.
    if (service.name().isEmpty()) {
      note("Choose a nickname in your profile, then invite your friends.");
      Button set = button("Choose my nickname", true); content.addView(set);
      set.setOnClickListener(v -> openProfile());
      return;
    }
    LinearLayout invite = card();
    invite.addView(label("BETTER WITH\nA LITTLE RIVALRY.", 24, BLUE, true));
    invite.addView(label("Your player name: " + service.name(), 15, WHITE, true));
    final EditText input = new EditText(this); input.setSingleLine(true);
    input.setTextColor(WHITE); input.setHintTextColor(MUTED); input.setHint("Friend’s tag, e.g. Skylar#1234");
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // The 21-character limit equals the longest tag the pattern below accepts.
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(21) }); content.addView(input);
    final Button send = button("Send friend request", true); content.addView(send);
    final TextView status = label("", 14, MUTED, false); content.addView(status);
    send.setOnClickListener(v -> {
      String tag = input.getText().toString().trim();
      // The trimmed input must match the same tag pattern the World tab uses; otherwise only the
      // status line changes and nothing is sent.
      if (!tag.matches("[A-Za-z][A-Za-z0-9_]{2,15}#[0-9]{4}")) {
        status.setText("Enter their full tag, including # and four digits."); return;
      }
      // Disabled while the request runs; a stale reply leaves it disabled, but that button has
      // already been replaced by the rebuild.
      send.setEnabled(false);
      service.friendAction("request", tag, (data, error) -> {
        if (!current(requestId)) return; send.setEnabled(true);
        if (error != null) { status.setText(StatsService.message(error)); return; }
        android.widget.Toast.makeText(this, "accepted".equals(data.optString("status")) ? "You’re friends!" : "Request sent", android.widget.Toast.LENGTH_SHORT).show();
        // Success rebuilds the tab, so the new request or friend shows in the lists below.
        show();
      });
    });
    final TextView loading = label("Checking your crew…", 14, MUTED, false); content.addView(loading);
    service.friends((data, error) -> {
      if (!current(requestId)) return; content.removeView(loading);
      if (error != null) { failure(error); return; }
      // Sections are always shown in this order (incoming, friends, outgoing); each shows an empty
      // message when its array is missing.
      friendSection(data.optJSONArray("incoming"), "Friend requests", "incoming", requestId);
      friendSection(data.optJSONArray("friends"), "Your friends", "friends", requestId);
      friendSection(data.optJSONArray("outgoing"), "Invites you’ve sent", "outgoing", requestId);
    });
  }

  private void alerts(final int requestId) {
    LinearLayout setup = card();
    setup.addView(label("THEY BEAT YOUR BEST.\nYOUR MOVE.", 24, BLUE, true));
    alertsStatus = label(PushNotifications.status(this), 14, MUTED, false); setup.addView(alertsStatus);
    // enabled is read once when the tab is built; every branch that changes it rebuilds the tab,
    // so the captured value matches the button shown.
    boolean enabled = PushNotifications.prefs(this).getBoolean("wanted", false);
    Button toggle = button(enabled ? "Turn off score alerts" : "Turn on score alerts", !enabled);
    content.addView(toggle);
    toggle.setOnClickListener(v -> {
      // Turning on goes through the permission or settings steps until notifications are actually
      // allowed, and only then records the choice.
      if (enabled) { PushNotifications.choose(this, false); show(); }
      else if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
          android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // After the first permission request, later taps open the app's notification settings
        // instead of asking again.
        if (PushNotifications.prefs(this).getBoolean("asked_permission", false)) notificationSettings();
        else {
          PushNotifications.prefs(this).edit().putBoolean("asked_permission", true).apply();
          // Request code 81 is the same one onRequestPermissionsResult checks to finish this flow.
          requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 81);
        }
      } else if (!PushNotifications.allowed(this)) notificationSettings();
      else { PushNotifications.choose(this, true); show(); }
    });
    if (enabled) {
      // When alerts are wanted, this button re-fetches the push token if notifications are
      // allowed, or opens settings if they are not.
      Button repair = button(PushNotifications.allowed(this) ? "Reconnect alerts"
          : "Android notification settings", false);
      content.addView(repair);
      repair.setOnClickListener(v -> {
        if (PushNotifications.allowed(this)) PushNotifications.fetchToken(this);
        else notificationSettings();
      });
    }
    note("Alerts compare your all-time best single run with accepted friends. Ties don’t count. Delivery depends on your connection and Android settings.");
    Button refresh = button("Refresh score history", false); content.addView(refresh);
    refresh.setOnClickListener(v -> { alertsCursor = ""; show(); });
    final TextView loading = label("Loading score history…", 14, MUTED, false); content.addView(loading);
    // The cursor selects which page is loaded; it stays set across resume rebuilds until reset.
    service.alerts(alertsCursor, (data, error) -> {
      if (!current(requestId)) return; content.removeView(loading);
      if (error != null) { failure(error); return; }
      JSONArray events = data.optJSONArray("events");
      if (events == null || events.length() == 0) note("No score alerts on this page. Add friends and give them a score to chase.");
      else for (int index = events.length() - 1; index >= 0; index--) {
        JSONObject event = events.optJSONObject(index);
        // Only friend_overtook_best events become cards; a page holding only other types shows
        // neither cards nor the empty note.
        if (event == null || !"friend_overtook_best".equals(event.optString("type"))) continue;
        LinearLayout card = card();
        card.addView(label(event.optString("actor_display_name", "A friend") + " beat your best!", 19, LIME, true));
        card.addView(label("They scored " + event.optInt("actor_top_score")
            + ", beating your then-best of " + event.optInt("recipient_top_score_at_event")
            + ".", 14, WHITE, false));
        // The T between date and time in the timestamp becomes a space; a missing value shows as
        // an empty line.
        card.addView(label(event.optString("created_at", "").replace('T', ' '), 11, MUTED, false));
      }
      if (data.optBoolean("has_more")) {
        Button older = button("Load newer alerts", false); content.addView(older);
        // Stores the server's next_cursor and rebuilds, so the following alerts request fetches
        // that page.
        older.setOnClickListener(v -> { alertsCursor = data.optString("next_cursor", ""); show(); });
      }
    });
  }

  /**
   * API 26+ opens this app's notification settings; older versions fall back to the app details
   * page through a package: URI.
   */
  private void notificationSettings() {
    startActivity(Build.VERSION.SDK_INT >= 26
        ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
        : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())));
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == 81) {
      // An empty results array, as when the prompt is dismissed, counts as denied and only shows
      // the toast.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        PushNotifications.choose(this, true);
      else Toast.makeText(this, "Score alerts are off. You can enable them in Android settings.",
          Toast.LENGTH_LONG).show();
      // Rebuilds either way, so the toggle text and status reflect the outcome.
      show();
    }
  }

  /**
   * kind controls the empty text and actions: incoming rows get Accept and Decline, friends get
   * stats and Remove, outgoing get Cancel request.
   */
  private void friendSection(JSONArray rows, String title, final String kind, final int requestId) {
    note(title);
    if (rows == null || rows.length() == 0) {
      note(kind.equals("friends") ? "Your first rival is one tag away." : "None right now.");
      return;
    }
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index); if (row == null) continue;
      // A missing display_name becomes an empty string, which is shown and also sent as the name
      // in the action.
      final String name = row.optString("display_name", "");
      LinearLayout card = card(); card.addView(label(name, 19, WHITE, true));
      // Only friend rows add monthly points and best score after the country.
      card.addView(label(row.optString("country", "") + (kind.equals("friends")
          ? "  ·  " + row.optLong("season_score") + " points this month  ·  best " + row.optInt("top_score") : ""), 13, MUTED, false));
      if (kind.equals("friends")) details(card, row);
      if (kind.equals("incoming")) {
        friendButton(card, "Accept", "accept", name, requestId);
        friendButton(card, "Decline", "reject", name, requestId);
      } else friendButton(card, kind.equals("friends") ? "Remove friend" : "Cancel request", "remove", name, requestId);
    }
  }

  /**
   * Only Accept gets the lime style. Remove actions, whether unfriending or cancelling, ask for
   * confirmation first; the others run on tap.
   */
  private void friendButton(LinearLayout card, final String label, final String action, final String name, final int requestId) {
    Button button = button(label, action.equals("accept")); card.addView(button);
    button.setOnClickListener(v -> {
      Runnable run = () -> {
        // The button stays disabled while the call runs; success rebuilds the tab, and failure
        // re-enables it and shows the error as a toast.
        button.setEnabled(false);
        service.friendAction(action, name, (data, error) -> {
          if (!current(requestId)) return; button.setEnabled(true);
          if (error == null) show(); else android.widget.Toast.makeText(this, StatsService.message(error), android.widget.Toast.LENGTH_LONG).show();
        });
      };
      if (action.equals("remove")) new AlertDialog.Builder(this).setMessage(label + ": " + name + "?")
          .setNegativeButton("Keep", null).setPositiveButton(label, (d, w) -> run.run()).show();
      else run.run();
    });
  }
}
