// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the host calls onNewToken and
// onMessageReceived, which the app overrides. Nothing delivers messages here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  /**
   * Binding gives null here; the library's service returns its own binder.
   */
  @Override
  public IBinder onBind(Intent intent) { return null; }
}
