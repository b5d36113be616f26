package com.selroro.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.DeviceKeyStore;
import stubs.GameServer;

/** Drives the app as a player does: MainActivity started as Android would, GameView touched. */
final class Host {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameView view;
    List<String> texts = new ArrayList<>();

    static GameServer server;

    /**
     * Singletons hold the previous test's application; each test starts a fresh process on a new
     * phone, with the keystore and server stand-ins running.
     */
    static void freshProcess() {
        try { server = GameServer.start(); } catch (Exception e) { throw new AssertionError(e); }
        server.reset();
        DeviceKeyStore.install();
        DeviceKeyStore.forget();
        for (Class<?> type : new Class<?>[]{StatsService.class, UpdateManager.class}) set(type, null, "instance", null);
        PresenceService.running = false;
    }

    static Host start() {
        freshProcess();
        return launch();
    }

    /** Launches MainActivity in the current process, as the launcher does. */
    static Host launch() {
        Host host = new Host();
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        // The update check that resume starts is answered before the test goes on, so that no reply
        // reaches the next test while its application is being set up.
        answered(UpdateManager.get(host.activity));
        host.view = get(host.activity, "game");
        host.frame(0);
        return host;
    }

    /** Advances the clock, runs what is posted to the main thread and draws one frame, millis after the last. */
    Host frame(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The view times frames by System.nanoTime, which the host's clock does not move.
        if (millis > 0 && (long) get(view, "lastFrame") != 0) set(GameView.class, view, "lastFrame", System.nanoTime() - millis * 1_000_000L);
        int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return this;
    }

    Host frames(int count) {
        for (int i = 0; i < count; i++) frame(50);
        return this;
    }

    boolean shows(String text) {
        for (String drawn : texts) if (drawn.contains(text)) return true;
        return false;
    }

    /** A touch at a point of the 400x840 design space, mapped as onDraw maps it. */
    Host touch(float x, float y) {
        down(x, y);
        return up(x, y);
    }

    Host down(float x, float y) { return send(MotionEvent.ACTION_DOWN, x, y); }

    Host up(float x, float y) { return send(MotionEvent.ACTION_UP, x, y); }

    private Host send(int action, float x, float y) {
        float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 840f);
        float ox = (view.getWidth() - scale * 400) / 2f, oy = (view.getHeight() - scale * 840) / 2f;
        MotionEvent event = MotionEvent.obtain(0, 0, action, ox + x * scale, oy + y * scale, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        return this;
    }

    GameEngine engine() { return get(view, "engine"); }

    /**
     * Whether a shot clears the gate (2 perfectly, 1 through, 0 not): fired now when hold is
     * negative, the charge released now when 0, else a charge begun now and held that many steps.
     */
    int outcome(int hold) {
        GameEngine copy = new GameEngine();
        for (Field field : GameEngine.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try { field.set(copy, field.get(engine())); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }
        if (hold < 0) copy.launch();
        else {
            if (hold > 0) copy.beginCharge();
            for (int i = 0; i < hold; i++) copy.step();
            copy.releaseCharge();
        }
        while (copy.state == GameEngine.State.FLYING) copy.step();
        return copy.state == GameEngine.State.DEAD ? 0 : copy.perfect ? 2 : 1;
    }

    /** Waits for the moment a player would tap, then taps: to pass (perfectly when asked) or to crash. */
    Host shoot(int wanted) {
        for (int i = 0; i < 4000 && !(engine().state == GameEngine.State.READY && outcome(-1) == wanted); i++) frame(8);
        assertTrue("no moment for " + wanted, outcome(-1) == wanted);
        touch(200, 400);
        for (int i = 0; i < 400 && engine().state == GameEngine.State.FLYING; i++) frame(8);
        return this;
    }

    /** Plays on the main thread until the condition holds, for work that other threads post back. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Another player on another phone: it claims a name and plays one run of the given score
     * through the app's own online code, before this phone's key is made.
     */
    static StatsService rival(String name, int score) {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        StatsService rival = new StatsService(new StatsApi(), new HardwareAttestor(), app.getSharedPreferences("rival-" + name, 0),
                new ScoreLedger(app.getSharedPreferences("rival-scores-" + name, 0)), System::currentTimeMillis);
        String[] claimed = {null};
        rival.claim(name, (data, error) -> claimed[0] = error == null ? rival.name() : error);
        until(() -> claimed[0] != null);
        rival.recordRun(score);
        synced(rival);
        DeviceKeyStore.forget();
        return rival;
    }

    /**
     * Run after each test that starts the app: lets its work on other threads finish and the replies
     * run while this test's application stands, so that none reaches the next test's setup.
     */
    static void settle() {
        for (int pass = 0; pass < 2; pass++) {
            StatsService service = get(StatsService.class, "instance");
            if (service != null) {
                try { ((java.util.concurrent.ExecutorService) get(service, "worker")).submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS); }
                catch (Exception e) { throw new AssertionError(e); }
            }
            UpdateManager updates = get(UpdateManager.class, "instance");
            if (updates != null) answered(updates);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the update check under way, if any, has its answer. */
    private static void answered(UpdateManager updates) {
        until(() -> { synchronized (updates) { return !(boolean) get(updates, "checking"); } });
    }

    /** Types into the field that shows this hint. */
    static void type(android.app.Activity activity, String hint, String text) {
        ((android.widget.EditText) find(activity.getWindow().getDecorView(), hint)).setText(text);
    }

    /** Waits until the activity's screen shows this text. */
    static void shows(android.app.Activity activity, String text) {
        try { until(() -> screen(activity).contains(text)); } catch (AssertionError e) { throw new AssertionError(text + " not in:\n" + screen(activity)); }
    }

    /** A new phone for the same server: no app data and no key yet. */
    static void newPhone() throws InterruptedException {
        StatsService old = get(StatsService.class, "instance");
        if (old != null) {
            old.closeForTest();
            ((java.util.concurrent.ExecutorService) get(old, "worker")).awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.File[] files = new java.io.File(app.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (java.io.File file : files == null ? new java.io.File[0] : files)
            app.getSharedPreferences(file.getName().replace(".xml", ""), 0).edit().clear().commit();
        DeviceKeyStore.forget();
        for (Class<?> type : new Class<?>[]{StatsService.class, UpdateManager.class}) set(type, null, "instance", null);
    }

    /**
     * Waits for a sync queued after any that is running, so that what was recorded before this
     * call is uploaded (a run's own sync merges into one already under way).
     */
    static void synced(StatsService service) {
        try { service.background(() -> { }).get(); } catch (Exception e) { throw new AssertionError(e); }
        assertTrue(!service.ledger.pending(ScoreLedger.season(System.currentTimeMillis())));
    }

    /** Everything the activity's screen shows in text, a line each. */
    static String screen(android.app.Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView && view.isShown()) out.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the view of the activity's screen that shows this text. */
    static void click(android.app.Activity activity, String text) {
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && (((android.widget.TextView) view).getText().toString().equals(text)
                || text.equals(String.valueOf(((android.widget.TextView) view).getHint())))) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the activity that the given one started last, as Android would. */
    static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type) {
        Intent intent;
        do intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        assertTrue("not started: " + type.getSimpleName(), intent != null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
