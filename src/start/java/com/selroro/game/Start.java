package com.selroro.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.DeviceKeyStore;
import stubs.GameServer;

/**
 * The start: with the keystore and server stand-ins running, Robolectric, the app's host here,
 * launches MainActivity as Android would (with SelroRoApplication from the manifest), then the
 * screen is drawn once into target/start.png.
 * Real pixels need Robolectric's native graphics, which exist for linux x86_64 only; elsewhere the
 * texts the screen drew are printed instead.
 */
@RunWith(Start.Runner.class)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
public class Start {
    static final boolean PIXELS = System.getProperty("os.name").startsWith("Linux")
            && System.getProperty("os.arch").matches("amd64|x86_64");

    public static final class Runner extends RobolectricTestRunner {
        static {
            if (PIXELS) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> type) throws InitializationError { super(type); }
    }

    @Test public void start() throws Exception {
        DeviceKeyStore.install();
        GameServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (PIXELS) {
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Tiny Gap started; its screen: " + png);
        } else {
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            System.out.println("Tiny Gap started; its screen drew:");
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) System.out.println("  " + drawn.getDrawnTextEvent(i).text);
        }
    }
}
