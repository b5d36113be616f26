// Stand-in for Firebase Cloud Messaging's service base class (Google's push service needs Google
// Play services and Google's servers, which no machine here reaches). Only the members the app
// calls; messages are handed to it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
