package com.selroro.game;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the server's push registration in step with the player's choice, the notification
 * permission and the current token.
 */
final class PushSubscription {
    interface Api { JSONObject post(String endpoint, JSONObject body) throws Exception; }

    private final SharedPreferences prefs;
    private final Api api;

    PushSubscription(SharedPreferences pushPrefs, Api api) {
        prefs = pushPrefs;
        this.api = api;
    }

    /**
     * A replaced token is unregistered first. Then the current token is registered while wanted
     * and allowed, or the registration is dropped once it is not.
     */
    synchronized void sync(boolean allowed) throws Exception {
        String stale = prefs.getString("stale_token", "");
        if (!stale.isEmpty()) {
            api.post("/v1/push/unregister", new JSONObject().put("token", stale));
            SharedPreferences.Editor edit = prefs.edit().remove("stale_token");
            if (stale.equals(prefs.getString("registered_token", ""))) {
                edit.remove("registered_token").putBoolean("server_enabled", false);
            }
            edit.commit();
        }
        boolean wanted = prefs.getBoolean("wanted", false);
        String token = prefs.getString("fcm_token", "");
        String registered = prefs.getString("registered_token", "");
        if (wanted && allowed) {
            if (token.isEmpty()) return;
            if (!token.equals(registered) || !prefs.getBoolean("server_enabled", false)) {
                api.post("/v1/push/register", new JSONObject().put("token", token));
            }
            prefs.edit().putString("registered_token", token).putBoolean("server_enabled", true)
                    .putString("push_status", "registered").commit();
        } else {
            if (!registered.isEmpty()) {
                api.post("/v1/push/unregister", new JSONObject().put("token", registered));
            }
            prefs.edit().remove("registered_token").putBoolean("server_enabled", false)
                    .putString("push_status", "off").commit();
        }
    }
}
