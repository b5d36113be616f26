/*
 * Keeps one process-wide record of whether a newer app build is required, seeded from a manifest
 * cached in shared preferences and refreshed by a background fetch. check throttles requests and
 * parses the reply into an UpdatePolicy on a single worker thread, then the main thread stores the
 * raw body, replaces update and notifies the listener. The checking flag and checkedAt are guarded
 * by the instance lock.
 */
package com.selroro.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateManager {
  interface Listener { void changed(); }

  private static UpdateManager instance;
  private final Context context;
  private final SharedPreferences prefs;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Starting one minute below zero lets the first forced check pass the throttle, e.g. now=5_000
   * gives 65_000 ≥ 60_000.
   */
  private long checkedAt = -60_000L;
  private boolean checking;
  volatile UpdatePolicy update;
  volatile String status = "";
  Listener listener;

  private UpdateManager(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("selroro-update", 0);
    try {
      // A missing or invalid cached manifest throws and is swallowed, leaving update null.
      UpdatePolicy cached = new UpdatePolicy(new JSONObject(prefs.getString("manifest", "")));
      if (cached.required(AppVersion.code(context))) update = cached;
    } catch (Exception ignored) {}
  }

  static synchronized UpdateManager get(Context context) {
    // The application context is stored so the singleton does not keep a caller's activity alive.
    if (instance == null) instance = new UpdateManager(context.getApplicationContext());
    return instance;
  }

  boolean required() { return update != null && update.required(AppVersion.code(context)); }

  synchronized void check(boolean force) {
    long now = android.os.SystemClock.elapsedRealtime();
    long interval = force ? 60_000L : 15 * 60_000L;
    // Forced checks wait at least one minute, others fifteen, and a check already running blocks
    // another.
    if (checking || now - checkedAt < interval) return;
    // Set before the fetch, so a failed fetch still counts toward the throttle.
    checkedAt = now;
    checking = true;
    executor.execute(() -> {
      try {
        StatsReporter.Reply reply = new StatsApi().get("/v1/app/update?platform=android&channel=debug", null);
        if (reply.code != 200) throw new IOException();
        UpdatePolicy next = new UpdatePolicy(new JSONObject(reply.body));
        main.post(() -> {
          boolean changed = update == null || next.code != update.code || !next.sha.equals(update.sha) || !next.url.equals(update.url);
          prefs.edit().putString("manifest", reply.body).apply();
          // The manifest is cached even when it is not newer, but update is then null.
          update = next.required(AppVersion.code(context)) ? next : null;
          if (changed) status = "";
          notifyListener();
        });
      } catch (Exception ignored) {
      } finally {
        // Runs even when the fetch fails, and may run before the posted main-thread block.
        synchronized (UpdateManager.this) { checking = false; }
      }
    });
  }

  private void notifyListener() {
    Listener current = listener;
    if (current != null) current.changed();
  }
}
