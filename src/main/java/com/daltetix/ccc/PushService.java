/*
 * Shows push messages as local notifications and registers the device's messaging token with a web
 * endpoint. When a message arrives, its "channel" data value picks an index into the parallel
 * arrays LEVELS, LABELS and AUDIO (plus the local titles). That index sets the channel, the sound
 * and the text of the notification. On a token refresh, register makes two calls through request:
 * the first gets a CSRF value and the second posts the token using the same cookie.
 */
package com.daltetix.ccc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
  static final String DEVICE_URL = "https://www.push-host.example/ccconnect/push-device.php";
  /**
   * LEVELS, LABELS, AUDIO and the titles in onMessageReceived must stay the same length and in the
   * same order, since one index reads all of them; a null AUDIO entry marks a silent level.
   */
  static final String[] LEVELS = {"general", "notice", "alert", "admin", "event", "lost", "pm", "pm_silent"};
  static final String[] LABELS = {
    "General updates",
    "Community notices",
    "Emergency Red Alerts",
    "Membership applications",
    "Community events",
    "Lost and found",
    "Private messages",
    "Private messages (silent)",
  };
  static final String[] AUDIO = {"chirp", "incomingnotice", "redalertnotice", "member_pending", "event", "lostfound", "pm", null};

  static Uri sound(Context context, String name) {
    return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
  }
  /**
   * Runs on every received message, so the channel a notification names exists before notify is
   * called; below Android 8.0 there are no channels, so it returns at once.
   */
  static void channels(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    AudioAttributes a = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
    // Channels of the older "_v6" generation are still created alongside the current ones
    String[] oldLevels = {"general", "notice", "alert", "admin"};
    String[] oldSounds = {"chirp", "notice", "alert", "admin"};
    for (int i = 0; i < oldLevels.length; i++) {
      NotificationChannel legacy = new NotificationChannel("ccc_" + oldLevels[i] + "_v6", oldLevels[i] + " (MK6 compatibility)", NotificationManager.IMPORTANCE_HIGH);
      legacy.setSound(sound(c, oldSounds[i]), a);
      nm.createNotificationChannel(legacy);
    }
    for (int i = 0; i < LEVELS.length; i++) {
      // Each channel id is "ccc_" + level + "_v7"; a silent level such as pm_silent gets low
      // importance.
      NotificationChannel ch = new NotificationChannel("ccc_" + LEVELS[i] + "_v7", LABELS[i], AUDIO[i] == null ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
      // Passing null clears the channel sound, so it does not fall back to the default sound.
      if (AUDIO[i] == null) ch.setSound(null, null);
      else ch.setSound(sound(c, AUDIO[i]), a);
      nm.createNotificationChannel(ch);
    }
  }
  /**
   * Sends a GET when data is null and a url-encoded POST otherwise, with the caller's cookie and
   * 6-second timeouts; redirects are not followed, so a 3xx reply counts as a rejection.
   */
  static String request(String cookie, String data) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(DEVICE_URL).openConnection();
    try {
      c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(6 * 1000); c.setReadTimeout(6 * 1000);
      c.setRequestProperty("Cookie", cookie);
      if (data != null) { c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); try (OutputStream o = c.getOutputStream()) { o.write(data.getBytes("UTF-8")); } }
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("Registration rejected");
      java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
      // Reads 1024 bytes at a time and caps the body at 8192 bytes; exactly 8192 bytes pass, and
      // one more byte throws.
      byte[] t = new byte[1024]; int n; try (java.io.InputStream i = c.getInputStream()) { while ((n = i.read(t)) != -1) { if (b.size() + n > 8192) throw new java.io.IOException("Oversized response"); b.write(t, 0, n); } }
      return b.toString("UTF-8"); }
    finally { c.disconnect(); }
  }
  /**
   * Without a cookie it returns quietly; a reply missing "csrf" makes getString throw, and a POST
   * reply without ok=true throws as well.
   */
  static void register(String token, String cookie) throws Exception {
    if (cookie == null || cookie.isEmpty()) return;
    String csrf = new JSONObject(request(cookie, null)).getString("csrf");
    String data = "csrf=" + java.net.URLEncoder.encode(csrf, "UTF-8") + "&token=" + java.net.URLEncoder.encode(token, "UTF-8") + "&app_version=7";
    if (!new JSONObject(request(cookie, data)).optBoolean("ok")) throw new java.io.IOException("Registration failed");
  }
  @Override
  public void onNewToken(String token) {
    try {
      // Registers only while notifications are enabled; any failure is logged and dropped, so no
      // retry happens here.
      if (getSystemService(NotificationManager.class).areNotificationsEnabled()) register(token, CookieManager.getInstance().getCookie("https://www.community.example/ccconnect/push-device.php"));
    } catch (Exception ignored) { Log.w("CCC", "Token refresh registration pending next app launch"); }
  }
  @Override
  public void onMessageReceived(RemoteMessage message) {
    channels(this);
    String level = message.getData().get("channel");
    // A missing or unknown channel value falls back to index 0, the general level.
    int idx = 0;
    for (int i = 0; i < LEVELS.length; i++) if (LEVELS[i].equals(level)) { idx = i; break; }
    String id = message.getData().get("event");
    // The event value becomes the notification tag, so a message without one is not shown.
    if (id == null || id.isEmpty()) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (!nm.areNotificationsEnabled()) return;
    Intent intent = new Intent(this, MainActivity.class);
    if ("pm".equals(level) || "pm_silent".equals(level)) intent.putExtra("ccc_open_pm", true);
    // Extras are not part of PendingIntent matching, so with FLAG_UPDATE_CURRENT a shared request
    // code would let one intent overwrite the other's extras; private messages use code 7 and
    // other levels use code 0.
    PendingIntent open = PendingIntent.getActivity(this, "pm".equals(level) || "pm_silent".equals(level) ? 7 : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String[] titles = {
      "New community update",
      "Incoming community notice",
      "Community Red Alert",
      "Membership application pending",
      "Upcoming community event",
      "Incoming lost and found notice",
      "New private message",
      "New private message",
    };
    // From Android 8.0 the channel decides sound and importance; on older versions the builder
    // settings below do this.
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "ccc_" + LEVELS[idx] + "_v7") : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Coutts Community Connect").setContentText(titles[idx]).setContentIntent(open).setAutoCancel(true).setPriority(AUDIO[idx] == null ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH);
    // setDefaults(0) turns off the default sound for silent levels on older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { if (AUDIO[idx] != null) b.setSound(sound(this, AUDIO[idx])); else b.setDefaults(0); }
    // Tag plus the fixed id 1 means a repeated event id replaces its earlier notification instead
    // of adding a new one.
    nm.notify(id, 1, b.build());
  }
}
