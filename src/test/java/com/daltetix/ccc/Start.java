/*
 * Launches the app once against CommunityServer serving stubs/www and prints what it ends up with:
 * the URL the WebView loaded, each notification channel with its name, and the update dialog's
 * message when the manifest offered a newer version.
 */
package com.daltetix.ccc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import community.CommunityServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: runs the app in its host, Robolectric, against the community server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    CommunityServer.start(Paths.get("stubs/www"));
    // AppThreads.run lets the launch's background threads finish and post back before anything is
    // printed.
    MainActivity activity = AppThreads.run(() -> Robolectric.buildActivity(MainActivity.class).setup().get());
    // Uses the same layout lookup as MainActivityTest: the WebView is the first child of the page
    // frame.
    FrameLayout page = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) page.getChildAt(0);
    System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
    for (NotificationChannel c : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("Notification channel: " + c.getId() + " (" + c.getName() + ")");
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // With no dialog, the manifest offered nothing newer or could not be read.
    if (dialog != null) {
      System.out.println("Update dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
  }
}
