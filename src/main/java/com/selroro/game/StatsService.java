/*
 * Keeps the player's online identity, device token and account state in a private preferences
 * file, and queues its network work on one low-priority worker thread. onForeground and background
 * run sync, which finishes any interrupted account change, makes sure a device token exists, then
 * syncs push, uploads pending scores and sends an occasional heartbeat. The screen-facing methods
 * go through request, which runs a Request on the worker and posts its data or error code to a
 * Callback on the main looper. withRecovery wraps authenticated calls and retries once after an
 * expired or invalid token, at most once per 15 minutes. Account changes are first committed as a
 * journal and then applied by recoverAccountChange, so a change cut short by a crash is finished
 * on the next start or sync.
 */
package com.selroro.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds online state in the "selroro-stats" prefs. Network work runs on one low-priority worker
 * thread, and callbacks are posted back to the main looper.
 */
final class StatsService {
  /**
   * On success error is null; on an ApiFailure both can be set, with data holding the server's
   * error body.
   */
  interface Callback { void done(JSONObject data, String error); }
  /**
   * Blocking work run on the worker thread; request turns anything it throws into an error code.
   */
  interface Request { JSONObject run() throws Exception; }
  /**
   * Local score store; syncScores uploads its batches and account changes restore or clear it.
   */
  final ScoreLedger ledger;

  private static StatsService instance;
  private final StatsReporter.Transport api;
  private final SharedPreferences prefs;
  private final StatsReporter reporter;
  /**
   * A single thread runs syncs, heartbeats, account changes and screen requests one at a time in
   * submission order, so their preference writes never interleave.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(
      runnable -> {
        Thread thread = new Thread(runnable, "selroro-online");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
      });
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Collapses bursts of onForeground calls so that at most one sync is queued or running.
   */
  private final AtomicBoolean pending = new AtomicBoolean();
  /**
   * Same role as pending, for monitorHeartbeat.
   */
  private final AtomicBoolean heartbeatPending = new AtomicBoolean();
  private final StatsReporter.Clock clock;
  /**
   * Null when built through the test constructor; sendHeartbeat, recoverAccountChange and
   * finishAccountDeletion check it before touching Android services.
   */
  private Context appContext;
  /**
   * Null in the test constructor, which makes syncPush return early.
   */
  private PushSubscription push;

  /**
   * The message is an error code that message() turns into player text; data keeps the response
   * body so the callback can read fields such as retry_after_seconds.
   */
  static final class ApiFailure extends Exception {
    final JSONObject data;
    ApiFailure(String code) { this(code, null); }
    ApiFailure(String code, JSONObject data) { super(code); this.data = data; }
  }

  private StatsService(Context context) {
    appContext = context.getApplicationContext();
    // The subscription posts through authenticated, so its calls share token recovery and the
    // identity checks.
    push = new PushSubscription(PushNotifications.prefs(context), this::authenticated);
    StatsApi api = new StatsApi();
    clock = System::currentTimeMillis;
    prefs = context.getSharedPreferences("selroro-stats", Context.MODE_PRIVATE);
    this.api = api;
    reporter = new StatsReporter(api, new HardwareAttestor(), prefs, clock);
    ledger = new ScoreLedger(context.getSharedPreferences("selroro-scores",
        Context.MODE_PRIVATE));
    // Replays an interrupted account change or deletion before anything reads the stored identity.
    try {
      recoverAccountChange();
    } catch (Exception ignored) {
      // A pending account change is retried on the next sync.
    }
    // Old local best scores are imported only when no account journal is still waiting and no
    // deletion is pending, so they are not mixed into an account that is being replaced or wiped.
    if (!prefs.contains("account_journal")
        && !prefs.getBoolean("account_delete_pending", false)) {
      ledger.importBest(
          context.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE));
    }
    HeartbeatJob.schedule(context);
  }

  /**
   * Test constructor: with no Context, appContext and push stay null, and no recovery, import or
   * heartbeat scheduling happens at construction.
   */
  StatsService(StatsReporter.Transport api, StatsReporter.Attestor attestor,
      SharedPreferences prefs, ScoreLedger ledger, StatsReporter.Clock clock) {
    this.api = api;
    this.prefs = prefs;
    this.ledger = ledger;
    this.clock = clock;
    reporter = new StatsReporter(api, attestor, prefs, clock);
  }

  /**
   * shutdownNow interrupts the worker, which syncScores checks between upload attempts.
   */
  void closeForTest() {
    worker.shutdownNow();
  }

  /**
   * Synchronized so concurrent first calls build a single instance; only the application context
   * is kept.
   */
  static synchronized StatsService get(Context context) {
    if (instance == null) {
      instance = new StatsService(context.getApplicationContext());
    }
    return instance;
  }

  String name() {
    return prefs.getString("display_name", "");
  }

  String key() {
    return prefs.getString("key_hash", "");
  }

  String status() {
    return prefs.getString("last_result", "");
  }

  /**
   * An empty string means no device session; sync and withRecovery test for that with isEmpty.
   */
  String token() {
    return prefs.getString("device_token", "");
  }

  void onForeground() {
    // If a sync is already queued or running the call is dropped; the flag is cleared in finally
    // even when sync throws.
    if (!pending.compareAndSet(false, true)) {
      return;
    }
    worker.execute(() -> {
      try {
        sync();
      } finally {
        pending.set(false);
      }
    });
  }

  /**
   * The score is stored locally first, so it survives an offline upload failure, and then a sync
   * is queued to send it.
   */
  void recordRun(int score) {
    ledger.record(score, System.currentTimeMillis());
    onForeground();
  }

  /**
   * Unlike onForeground this is not deduplicated, and work runs after sync even if sync throws;
   * the Future lets the caller wait for both.
   */
  Future<?> background(Runnable work) {
    return worker.submit(() -> {
      try {
        sync();
      } finally {
        work.run();
      }
    });
  }

  /**
   * Skips the full sync: only the visit report and the push subscription are refreshed.
   */
  void pushChanged() {
    worker.execute(() -> {
      reporter.reportVisit();
      syncPush();
    });
  }

  private void syncPush() {
    PushSubscription current = push;
    if (current == null) return;
    try {
      current.sync(PushNotifications.allowed(appContext));
    } catch (Exception ignored) {
      // Any push failure is recorded as "offline" in the push prefs instead of being passed on.
      PushNotifications.prefs(appContext).edit().putString("push_status", "offline").apply();
    }
  }

  /**
   * An empty cursor asks for the first page; otherwise it is URL-encoded as the after parameter.
   */
  void alerts(String cursor, Callback callback) {
    request(() -> authenticatedGet("/v1/notifications?limit=50" +
        (cursor.isEmpty() ? "" : "&after=" + URLEncoder.encode(cursor, "UTF-8"))), callback);
  }

  /**
   * Each step is guarded separately: a failed account recovery or token check stops the sync
   * before anything is sent, while score or heartbeat failures only skip that step.
   */
  private void sync() {
    try {
      recoverAccountChange();
    } catch (Exception ignored) {
      return;
    }
    reporter.reportVisit();
    if (token().isEmpty()) return;
    try {
      // JSONObject::new makes no request itself; it only runs withRecovery's recovery, token and
      // account-refresh checks before push and scores go out.
      withRecovery(JSONObject::new);
    } catch (Exception ignored) {
      return;
    }
    syncPush();
    try {
      syncScores();
    } catch (Exception ignored) {
      // Scores retry on the next online session and must not block presence.
    }
    try {
      // Sent only when the presence service is not running and at least 900,000 ms (15 minutes)
      // have passed since the last success; heartbeat_at defaults to 0, so the first sync always
      // sends one.
      if (!PresenceService.running
          && System.currentTimeMillis() - prefs.getLong("heartbeat_at", 0) >= 15 * 60 * 1000L) {
        sendHeartbeat();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * The device-state fields are added only when appContext exists, so the test build posts just
   * the token; heartbeat_at moves only after the post returns without throwing.
   */
  private void sendHeartbeat() throws Exception {
    JSONObject body = new JSONObject();
    if (appContext != null) {
      body.put("app_version_code", AppVersion.code(appContext))
          .put("app_version_name", AppVersion.name(appContext))
          .put("foreground_service_running", PresenceService.running)
          .put("notifications_enabled",
              NotificationManagerCompat.from(appContext).areNotificationsEnabled())
          .put("battery_optimization_exempt",
              appContext.getSystemService(PowerManager.class)
                  .isIgnoringBatteryOptimizations(appContext.getPackageName()));
    }
    authenticated("/v1/heartbeat", body);
    prefs.edit().putLong("heartbeat_at", System.currentTimeMillis()).apply();
  }

  void monitorHeartbeat(Context context) {
    Context app = context.getApplicationContext();
    // The early return inside try still reaches finally, so the flag is always released.
    if (!heartbeatPending.compareAndSet(false, true)) return;
    worker.execute(() -> {
      try {
        if (!PresenceService.running || !PresenceService.enabled(app)) return;
        // last_attempt is stored before sending and last_success after it, so a failure leaves a
        // newer attempt than success along with last_failed.
        PresenceService.prefs(app).edit()
            .putLong("last_attempt", System.currentTimeMillis()).apply();
        sendHeartbeat();
        PresenceService.prefs(app).edit()
            .putLong("last_success", System.currentTimeMillis())
            .putBoolean("last_failed", false).apply();
      } catch (Exception ignored) {
        PresenceService.prefs(app).edit().putBoolean("last_failed", true).apply();
      } finally {
        heartbeatPending.set(false);
      }
    });
  }

  /**
   * The date 16 seconds ahead must still start with the current season string; near a season
   * boundary they differ and the upload is skipped rather than sent as the season rolls over.
   */
  private void syncScores() throws Exception {
    String season = ScoreLedger.season(System.currentTimeMillis());
    String date = StatsReporter.day(System.currentTimeMillis() + 16_000L);
    if (!date.substring(0, 7).equals(season)) return;
    // At most four batches per sync, each acknowledged with its response before the next is taken;
    // the loop stops early on interrupt, on a season change or once nothing is pending.
    for (int attempt = 0; attempt < 4 && !Thread.currentThread().isInterrupted(); attempt++) {
      if (!season.equals(ScoreLedger.season(System.currentTimeMillis()))) return;
      JSONObject batch = ledger.next(season);
      JSONObject response = authenticated("/v1/scores", batch);
      ledger.acknowledge(season, response, batch);
      if (!ledger.pending(season)) return;
    }
  }

  /**
   * The body is parsed before the status check, so a non-JSON reply throws a JSONException, which
   * request reports as connection_failed.
   */
  private JSONObject decode(StatsReporter.Reply reply) throws Exception {
    JSONObject data = new JSONObject(reply.body);
    if (reply.code < 200 || reply.code >= 300) {
      throw new ApiFailure(data.optString("error", "request_failed"), data);
    }
    String returnedKey = data.optString("key_hash", "");
    // A different key_hash is rejected only when both the reply and the stored key are non-empty.
    if (!returnedKey.isEmpty() && !key().isEmpty() && !returnedKey.equals(key())) {
      throw new ApiFailure("identity_changed");
    }
    String returnedToken = data.optString("device_token", "");
    // A token returned by the server replaces the stored one, so later calls use the rotated
    // token.
    if (!returnedToken.isEmpty()) {
      prefs.edit().putString("device_token", returnedToken).apply();
    }
    return data;
  }

  /**
   * Gets a token through reportVisit when none is stored and fails with online_unavailable if that
   * does not produce one.
   */
  private JSONObject withRecovery(Request request) throws Exception {
    recoverAccountChange();
    if (token().isEmpty()) reporter.reportVisit();
    if (token().isEmpty()) throw new ApiFailure("online_unavailable");
    try {
      refreshAccountIfNeeded();
      return request.run();
    } catch (ApiFailure failure) {
      // Only expired or invalid token errors lead to re-authentication; every other failure is
      // rethrown unchanged.
      if (!"device_token_expired".equals(failure.getMessage())
          && !"device_token_invalid".equals(failure.getMessage())) throw failure;
      long stopAt = prefs.getLong("recovery_retry_after", 0L);
      if (clock.now() < stopAt) throw failure;
      // The next allowed retry is committed synchronously before re-authenticating. Example: an
      // expiry at t=0 stores 900000, so a second expiry at t=600000 is rethrown without trying
      // again.
      prefs.edit().putLong("recovery_retry_after", clock.now() + 15 * 60 * 1000L).commit();
      if (!reporter.authenticate(true)) throw failure;
      refreshAccountIfNeeded();
      // A retry that fails again propagates and leaves the throttle in place; only a successful
      // retry clears it.
      JSONObject retry = request.run();
      prefs.edit().remove("recovery_retry_after").apply();
      return retry;
    }
  }

  /**
   * Key and season are captured before recovery runs; if a score post would then run under another
   * identity or season it fails instead of sending the batch to the wrong one.
   */
  private JSONObject authenticated(String endpoint, JSONObject body) throws Exception {
    String stableKey = key();
    String stableSeason = ScoreLedger.season(System.currentTimeMillis());
    return withRecovery(() -> {
      if (endpoint.equals("/v1/scores") && !stableKey.equals(key())) {
        throw new ApiFailure("identity_changed");
      }
      if (endpoint.equals("/v1/scores")
          && !stableSeason.equals(ScoreLedger.season(System.currentTimeMillis()))) {
        throw new ApiFailure("season_changed");
      }
      // The current token is put into the body on every run, so the retry after re-authentication
      // sends the new token.
      return decode(api.post(endpoint, body.put("device_token", token()).toString()));
    });
  }

  private JSONObject authenticatedGet(String endpoint) throws Exception {
    return withRecovery(() -> decode(api.get(endpoint, token())));
  }

  /**
   * An ApiFailure keeps its code and body, and a rate-limit error also starts the email timer; any
   * other exception becomes connection_failed with null data.
   */
  private void request(Request work, Callback callback) {
    worker.execute(() -> {
      JSONObject data = null;
      String error = null;
      try {
        data = work.run();
      } catch (ApiFailure failure) {
        error = failure.getMessage();
        data = failure.data;
        if ("email_rate_limited".equals(error)) rememberEmailRetry(data);
      } catch (Exception ignored) {
        error = "connection_failed";
      }
      JSONObject finalData = data;
      String finalError = error;
      main.post(() -> callback.done(finalData, finalError));
    });
  }

  void rewards(Callback callback) {
    request(() -> {
      reporter.reportVisit();
      return authenticatedGet("/v1/rewards");
    }, callback);
  }

  /**
   * The key is captured on the calling thread, so an identity change before the worker runs fails
   * with identity_changed; the reward is copied through its string form so adding device_token
   * leaves the caller's object untouched.
   */
  void redeemReward(JSONObject reward, Callback callback) {
    String stableKey = key();
    request(() -> withRecovery(() -> {
      if (!stableKey.equals(key())) throw new ApiFailure("identity_changed");
      return decode(api.post("/v1/rewards/redeem",
          new JSONObject(reward.toString()).put("device_token", token()).toString()));
    }), callback);
  }

  /**
   * Runs a full sync first, then reports the locally stored name and status; presence is fetched
   * only when a token exists.
   */
  void profile(Callback callback) {
    request(() -> {
      reporter.reportVisit();
      sync();
      JSONObject data = new JSONObject()
          .put("display_name", name())
          .put("status", status());
      if (!token().isEmpty()) data.put("presence", authenticatedGet("/v1/heartbeat"));
      return data;
    }, callback);
  }

  void claim(String name, Callback callback) {
    request(() -> {
      reporter.reportVisit();
      JSONObject data = authenticated("/v1/profile", new JSONObject()
          .put("name", name.trim()));
      // The name stored is the one the server returns; a reply without display_name throws and is
      // reported as connection_failed.
      prefs.edit().putString("display_name", data.getString("display_name")).apply();
      return data;
    }, callback);
  }

  void leaders(boolean countries, Callback callback) {
    // Public leaderboard for the current season, sent with a null token; the devices list is
    // limited to 50 and the countries list has no limit.
    request(() -> decode(api.get("/v1/stats/scores/" +
        (countries ? "countries" : "devices") + "?season=" + ScoreLedger.season(System.currentTimeMillis()) +
        (countries ? "" : "&limit=50"), null)), callback);
  }

  void friends(Callback callback) {
    request(() -> {
      reporter.reportVisit();
      return authenticatedGet("/v1/friends");
    }, callback);
  }

  void friendAction(String action, String tag, Callback callback) {
    request(() -> {
      // Unknown actions fail with invalid_action before any network call.
      if (!Arrays.asList(
          "request", "accept", "reject", "remove").contains(action)) {
        throw new ApiFailure("invalid_action");
      }
      return authenticated("/v1/friends/" + action, new JSONObject().put("tag", tag.trim()));
    }, callback);
  }

  String accountEmail() {
    return prefs.getString("account_email", "");
  }

  boolean accountVerified() {
    return prefs.getBoolean("account_verified", false);
  }

  /**
   * Falls back from expected_key_hash (the one key kept after a deletion) to install_key_hash and
   * then to the current key.
   */
  private String installKey() {
    return prefs.getString("expected_key_hash",
        prefs.getString("install_key_hash", key()));
  }

  /**
   * Forces an authenticate when no install token is stored and fails with online_unavailable if
   * there is still none.
   */
  private String installToken() throws Exception {
    String deviceToken = prefs.getString("install_device_token", "");
    if (deviceToken.isEmpty()) {
      if (!reporter.authenticate(true)) throw new ApiFailure("online_unavailable");
      deviceToken = prefs.getString("install_device_token", "");
    }
    if (deviceToken.isEmpty()) throw new ApiFailure("online_unavailable");
    return deviceToken;
  }

  /**
   * Like decode but without the key check or token storage, since account replies may carry a
   * different identity.
   */
  private JSONObject plain(StatsReporter.Reply reply) throws Exception {
    JSONObject data = new JSONObject(reply.body);
    if (reply.code < 200 || reply.code >= 300) {
      throw new ApiFailure(data.optString("error", "request_failed"), data);
    }
    return data;
  }

  /**
   * An IllegalArgumentException message becomes the error code; any other failure becomes
   * account_snapshot_invalid.
   */
  private AccountSnapshot snapshot(JSONObject data) throws Exception {
    try {
      return new AccountSnapshot(data, installKey());
    } catch (IllegalArgumentException invalid) {
      throw new ApiFailure(invalid.getMessage());
    } catch (Exception malformed) {
      throw new ApiFailure("account_snapshot_invalid");
    }
  }

  private void applyAccount(JSONObject data, boolean keepHistory) throws Exception {
    AccountSnapshot account = snapshot(data);
    // Scores are replaced on sign-in, when the server merged accounts, or when the primary key
    // differs from the stored one.
    boolean replaceScores = keepHistory || account.merged
        || !account.primary.equals(key());
    // The journal is committed synchronously before anything is changed, so a failed write leaves
    // the old account untouched and a crash after it is replayed by recoverAccountChange.
    if (!prefs.edit()
        .putString("account_journal", account.data.toString())
        .putBoolean("account_journal_replace", replaceScores)
        .commit()) {
      throw new ApiFailure("storage_unavailable");
    }
    recoverAccountChange();
  }

  private void recoverAccountChange() throws Exception {
    // A pending deletion takes precedence over any account journal.
    if (prefs.getBoolean("account_delete_pending", false)) {
      finishAccountDeletion();
      return;
    }
    String encoded = prefs.getString("account_journal", "");
    if (encoded.isEmpty()) return;
    AccountSnapshot account = snapshot(new JSONObject(encoded));
    boolean replaceScores = prefs.getBoolean("account_journal_replace", false);
    ledger.restore(account, replaceScores);
    if (appContext != null) {
      SharedPreferences legacy = appContext.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE);
      SharedPreferences.Editor legacyEdit = legacy.edit();
      if (replaceScores) {
        // When replacing scores, the old best and daily- entries are removed and identity_revision
        // is bumped, so readers of these prefs can notice the change.
        for (String key : legacy.getAll().keySet()) {
          if (key.equals("best") || key.startsWith("daily-")) legacyEdit.remove(key);
        }
      }
      if (replaceScores) {
        legacyEdit.putLong("identity_revision",
            legacy.getLong("identity_revision", 0L) + 1);
      }
      // The best value is always rewritten from the ledger, even when scores are kept.
      legacyEdit.putInt("best", ledger.best());
      if (!legacyEdit.commit()) throw new ApiFailure("storage_unavailable");
      if (replaceScores) {
        PushNotifications.prefs(appContext).edit()
            .remove("registered_token")
            .remove("server_enabled")
            .remove("stale_token")
            .commit();
      }
    }
    // The identity fields and the journal removal share one commit, so a crash before this point
    // replays the whole change and none after it repeats one.
    if (!prefs.edit()
        .putString("key_hash", account.primary)
        .putString("primary_key_hash", account.primary)
        .putString("install_key_hash", account.install)
        .putString("device_token", account.token)
        .putString("account_email", account.email)
        .putBoolean("account_verified", account.verified)
        .putString("display_name", account.name)
        .putBoolean("account_needs_refresh", false)
        .remove("account_journal")
        .remove("account_journal_replace")
        .commit()) {
      throw new ApiFailure("storage_unavailable");
    }
  }

  /**
   * Applies the fetched account without forcing score replacement; applying it also clears the
   * flag.
   */
  private void refreshAccountIfNeeded() throws Exception {
    if (prefs.getBoolean("account_needs_refresh", false)) {
      applyAccount(plain(api.get("/v1/account/me", installToken())), false);
    }
  }

  void accountStatus(Callback callback) {
    request(() -> {
      // Unlinked installs get linked false without a network call.
      if (accountEmail().isEmpty()) return new JSONObject().put("linked", false);
      JSONObject data = withRecovery(() -> plain(api.get("/v1/account/me", installToken())));
      applyAccount(data, false);
      return data;
    }, callback);
  }

  /**
   * Pending scores are uploaded first and sign-in is refused with scores_pending while any remain,
   * because applyAccount is called with keepHistory true and replaces local scores.
   */
  void accountSignIn(boolean create, String email, String password, Callback callback) {
    request(() -> {
      reporter.reportVisit();
      syncScores();
      if (ledger.pending(ScoreLedger.season(System.currentTimeMillis()))) {
        throw new ApiFailure("scores_pending");
      }
      JSONObject body = new JSONObject()
          .put("email", email.trim())
          .put("password", password);
      JSONObject data = withRecovery(() -> {
        // Authenticates with the install token rather than the current device token.
        return plain(api.post(create ? "/v1/account/register" : "/v1/account/login",
            body.put("device_token", installToken()).toString()));
      });
      applyAccount(data, true);
      syncPush();
      // Registration also starts the email retry timer.
      if (create) rememberEmailRetry(data);
      return data;
    }, callback);
  }

  void resendVerification(Callback callback) {
    request(() -> emailSent(authenticated("/v1/account/verify/send", new JSONObject())), callback);
  }

  void forgotPassword(String email, Callback callback) {
    request(() -> emailSent(plain(api.post("/v1/account/password/forgot",
        new JSONObject().put("email", email.trim()).toString()))), callback);
  }

  /**
   * The server must answer ok true; the pending flag is committed before the wipe, so a wipe cut
   * short resumes in recoverAccountChange.
   */
  void deleteAccount(String password, Callback callback) {
    request(() -> {
      JSONObject data = authenticated("/v1/account/delete",
          new JSONObject().put("password", password));
      if (!data.optBoolean("ok")) throw new ApiFailure("request_failed");
      if (!prefs.edit().putBoolean("account_delete_pending", true).commit()) {
        throw new ApiFailure("storage_unavailable");
      }
      finishAccountDeletion();
      return data;
    }, callback);
  }

  private void finishAccountDeletion() throws Exception {
    // Read before the prefs are cleared, then written back as expected_key_hash; the same commit
    // drops account_delete_pending.
    String expectedInstall = installKey();
    ledger.clear();
    if (appContext != null) {
      PresenceService.stop(appContext);
      PushNotifications.prefs(appContext).edit().clear().commit();
      SharedPreferences legacy = appContext.getSharedPreferences("tiny-gap", Context.MODE_PRIVATE);
      SharedPreferences.Editor legacyEdit = legacy.edit();
      for (String key : legacy.getAll().keySet()) {
        if (key.equals("best") || key.startsWith("daily-")) legacyEdit.remove(key);
      }
      if (!legacyEdit.commit()) throw new ApiFailure("storage_unavailable");
    }
    if (!prefs.edit().clear()
        .putString("expected_key_hash", expectedInstall)
        .commit()) {
      throw new ApiFailure("storage_unavailable");
    }
  }

  /**
   * Clamped to 1–86,400 seconds, 60 when no data is given or the field is missing; for example 0
   * becomes 1 and 100000 becomes 86400.
   */
  private void rememberEmailRetry(JSONObject data) {
    long seconds = data == null ? 60 : Math.max(1, Math.min(86_400,
        data.optLong("retry_after_seconds", 60)));
    prefs.edit().putLong("email_retry_until", clock.now() + seconds * 1000L).apply();
  }

  /**
   * Rounds the remaining time up: 1,500 ms left gives (1500+999)/1000 = 2 seconds, and a deadline
   * in the past gives 0.
   */
  long emailRetrySeconds() {
    return Math.max(0, (prefs.getLong("email_retry_until", 0L)
        - clock.now() + 999L) / 1000L);
  }

  private JSONObject emailSent(JSONObject data) {
    rememberEmailRetry(data);
    return data;
  }

  static String message(String error) {
    // Null gives an empty string; unknown codes, including connection_failed and request_failed,
    // get the generic connection text.
    if (error == null) return "";
    switch (error) {
      case "identity_changed": return "We couldn’t safely reconnect your player. Please try later.";
      case "invalid_name": return "Use 3–16 letters, numbers or underscores, starting with a letter.";
      case "name_not_allowed": return "Please choose a different nickname.";
      case "name_exhausted": return "That name is full. Try another nickname.";
      case "rename_cooldown": return "You can change your nickname once every 30 days. Your current name is still active.";
      case "profile_required": return "Claim your nickname in Me before adding friends.";
      case "cannot_friend_self": return "That’s your own tag! Try a friend’s tag.";
      case "player_not_found": return "Player not found. Check their full Name#1234 tag.";
      case "request_not_found": return "That request is no longer available. Refresh your list.";
      case "invalid_email": return "Enter a valid email address.";
      case "invalid_password":
      case "weak_password": return "Use 10–128 characters, including a letter and a number.";
      case "email_taken": return "That email already has an account. Sign in instead.";
      case "already_registered":
      case "install_bound_other_account": return "This installation is already linked to an account.";
      case "invalid_credentials": return "Email or password is incorrect.";
      case "email_rate_limited": return "Too many email requests. Please wait for the timer below before trying again.";
      case "email_send_failed":
      case "email_not_configured": return "The email couldn’t be sent. Try again later.";
      case "scores_pending": return "Your progress is still syncing. Try signing in again shortly.";
      case "account_snapshot_invalid": return "The cloud save could not be verified. Your local progress has been kept.";
      case "storage_unavailable": return "Couldn’t save to this phone. Free some storage and try again.";
      case "device_token_invalid":
      case "device_token_expired": return "Your online session needs to reconnect. Your scores and player name are safe on this phone.";
      case "online_unavailable": return "Online play isn’t available on this phone right now. Your offline scores are saved.";
      default: return "Can’t connect right now. Try again in a moment. Your offline game still works.";
    }
  }
}
