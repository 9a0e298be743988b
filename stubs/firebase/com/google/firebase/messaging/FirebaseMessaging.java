// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose token comes from Google Play
// services on the device and Google's servers, neither of which exists here. Only the members the
// app calls: the token is a random value made once and kept while the app runs.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private final String token = UUID.randomUUID().toString();

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  /**
   * The task here is already complete, so getResult never waits; the library's task completes
   * later, once the token is fetched.
   */
  public Task<String> getToken() { return Tasks.forResult(token); }
}
