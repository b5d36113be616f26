/*
 * Forwards Firebase Cloud Messaging callbacks to PushNotifications: a refreshed registration token
 * goes to token, and each incoming message's data map goes to receive.
 */
package com.selroro.game;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class SelroRoMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        PushNotifications.token(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        PushNotifications.receive(this, message.getData());
    }
}
