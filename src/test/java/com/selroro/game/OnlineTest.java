package com.selroro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    @Test public void startGetsADeviceTokenAndCountsTheVisitOncePerDay() {
        Host host = Host.start();
        SharedPreferences stats = host.activity.getSharedPreferences("selroro-stats", Context.MODE_PRIVATE);
        Host.until(() -> !stats.getString("device_token", "").isEmpty());
        assertEquals("counted", stats.getString("last_result", ""));
        assertTrue(stats.getString("key_hash", "").matches("[0-9a-f]{64}"));
    }
}
