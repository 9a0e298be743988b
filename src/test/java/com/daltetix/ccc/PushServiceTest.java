/*
 * Calls PushService directly with hand-built messages and checks what ShadowNotificationManager
 * recorded: channel, tag, text and whether anything was posted at all. The last two tests register
 * tokens with CommunityServer serving stubs/www and read back what it kept. receive leaves any key
 * passed as null out of the Bundle, which mimics a message without that field.
 */
package com.daltetix.ccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import community.CommunityServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  /**
   * JUnit makes a new test instance per method, so each test gets a fresh service and an empty
   * notification record.
   */
  private final PushService service = Robolectric.setupService(PushService.class);
  private final ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));

  private void receive(String channel, String event) {
    Bundle data = new Bundle();
    if (channel != null) data.putString("channel", channel);
    if (event != null) data.putString("event", event);
    service.onMessageReceived(new RemoteMessage(data));
  }

  @Test
  public void messagesPostOnTheirLevelsChannelTaggedByEvent() {
    receive("alert", "fire-12");
    // Notifications are tagged by event with id 1, so a later message with the same event replaces
    // the earlier one.
    Notification n = notifications.getNotification("fire-12", 1);
    assertEquals("ccc_alert_v7", n.getChannelId());
    assertEquals("Community Red Alert", shadowOf(n).getContentText());
    // lost replaces fire-12's alert, and the unknown surprise falls back to ccc_general_v7, which
    // leaves two notifications.
    receive("lost", "fire-12");
    receive("surprise", "fair-3");
    List<Notification> all = notifications.getAllNotifications();
    assertEquals(2, all.size());
    assertEquals("Incoming lost and found notice", shadowOf(notifications.getNotification("fire-12", 1)).getContentText());
    assertEquals("ccc_general_v7", notifications.getNotification("fair-3", 1).getChannelId());

    List<NotificationChannel> channels = notifications.getNotificationChannels();
    assertEquals(12, channels.size());
    // Every channel except ccc_pm_silent_v7 must have a sound naming an existing raw resource; the
    // silent one has no sound and low importance.
    for (NotificationChannel c : channels) {
      if (c.getId().equals("ccc_pm_silent_v7")) {
        assertNull(c.getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, c.getImportance());
      } else {
        String sound = c.getSound().getLastPathSegment();
        assertNotEquals(c.getId(), 0, service.getResources().getIdentifier(sound, "raw", service.getPackageName()));
      }
    }
  }

  @Test
  public void noNotificationWithoutEventOrWhenTurnedOff() {
    // A missing or empty event posts nothing, and with notifications turned off even a full
    // message posts nothing.
    receive("alert", null);
    receive("alert", "");
    notifications.setNotificationsEnabled(false);
    receive("alert", "fire-13");
    assertEquals(0, notifications.getAllNotifications().size());
  }

  @Test
  public void refreshedTokenIsRegisteredWithTheSiteCookie() throws Exception {
    CommunityServer.start(Paths.get("stubs/www"));
    CookieManager.getInstance().setCookie("https://www.community.example/ccconnect/", "PHPSESSID=refresh");
    service.onNewToken("refreshed-token");
    assertEquals("refreshed-token", CommunityServer.devices.get("PHPSESSID=refresh")[0]);
  }

  @Test
  public void registrationFailsOnRejectionOrWithoutOk() throws Exception {
    CommunityServer.start(Paths.get("stubs/www"));
    // CommunityServer answers 403 to push-device.php requests without a cookie; request must
    // report that as Registration rejected.
    IOException rejected = assertThrows(IOException.class, () -> PushService.request("", null));
    assertEquals("Registration rejected", rejected.getMessage());
    // An empty token makes the server answer ok false, so register fails with Registration failed
    // and nothing is kept under the cookie.
    IOException failed = assertThrows(IOException.class, () -> PushService.register("", "PHPSESSID=empty"));
    assertEquals("Registration failed", failed.getMessage());
    assertFalse(CommunityServer.devices.containsKey("PHPSESSID=empty"));
  }
}
