/*
 * Drives MainActivity in Robolectric and checks what its WebView, dialogs, notifications and
 * started activities show. launch builds the activity under AppThreads.run, so background work
 * begun during setup, such as the version check, has posted back before any assertion. It then
 * takes the WebView and ProgressBar from the content view and keeps the installed WebViewClient.
 * Tests call that client, the chrome client, the network callback and the touch path directly, and
 * read the shadows' records: loaded URLs, reload and goBack counts, started intents and toasts.
 * Tests needing a manifest or token registration first start CommunityServer on a TemporaryFolder
 * root.
 */
package com.daltetix.ccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import community.CommunityServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Launch must load this page, and index.php links, site-root loads and back from the offline
   * page all return to it.
   */
  private static final String HOME = "https://www.community.example/ccconnect/android.php";
  /**
   * Relative to the web root, so CommunityServer answers a GET for
   * /software/ccconnect-version.json with this file.
   */
  private static final String MANIFEST = "software/ccconnect-version.json";
  private static final String APK = "https://www.community.example/software/ccconnect.apk";

  /**
   * A new empty folder for each test, so a manifest written in one test never answers another
   * test's launch.
   */
  @Rule public TemporaryFolder webRoot = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ProgressBar indicator;
  private ShadowWebView shadowWeb;
  private WebViewClient client;

  private void launch(Intent intent) throws Exception {
    controller = AppThreads.run(() -> Robolectric.buildActivity(MainActivity.class, intent).setup());
    activity = controller.get();
    // Relies on the layout the activity builds: its root FrameLayout holds the WebView at index 0
    // and the ProgressBar at index 1, and any change there breaks every test at these casts.
    FrameLayout page = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) page.getChildAt(0);
    indicator = (ProgressBar) page.getChildAt(1);
    shadowWeb = shadowOf(web);
    client = shadowWeb.getWebViewClient();
    // Emptying the queue here means later getNextStartedActivity calls only see intents that the
    // test itself caused.
    while (shadowOf(activity).getNextStartedActivity() != null) {
      // drops the notification permission request
    }
  }

  private void launch() throws Exception {
    launch(new Intent(app, MainActivity.class));
  }

  /**
   * Only the URL and the main-frame flag vary; every request is a GET with a user gesture and no
   * headers, and is never a redirect.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * A DNS failure, used both for a subresource that must be ignored and for a main-frame load that
   * must show the offline page.
   */
  private static final WebResourceError ERROR = new WebResourceError() {
    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
  };

  /** A touch at x, y in dp from the top left of the page. */
  private boolean touch(int action, float x, float y) {
    // Coordinates are given in dp and scaled to pixels so the thresholds hold at any density; at
    // density 2.0, a move from 100 to 145 dp becomes 200 to 290 px.
    float density = activity.getResources().getDisplayMetrics().density;
    long now = SystemClock.uptimeMillis();
    // Dispatched at the activity, the entry a real touch takes; the boolean returned is whether
    // the event was consumed.
    return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * density, y * density, 0));
  }

  private static void idle(long millis) {
    // Advances the main looper's clock and runs whatever falls due, which is how tests step past
    // the app's delays.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Finishes loading HOME and returns the callback of the last script run half a second later. */
  private ValueCallback<String> finishHome() {
    client.onPageFinished(web, HOME);
    // Half a second covers the app's wait after a finished page. If no script ran, the shadow
    // still returns the previous callback, which lets a test prove that nothing new started.
    idle(500);
    return shadowWeb.getLastEvaluatedJavascriptCallback();
  }

  private void serveManifest(String json) throws Exception {
    Path file = webRoot.getRoot().toPath().resolve(MANIFEST);
    Files.createDirectories(file.getParent());
    Files.writeString(file, json);
    // Only the first start opens the server; later calls just switch its root, so calling this
    // again is enough for the next launch.
    CommunityServer.start(webRoot.getRoot().toPath());
  }

  private static String manifest(int versionCode, String downloadUrl) {
    return "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\",\"downloadUrl\":\"" + downloadUrl + "\"}";
  }

  @Test
  public void feedOpensHomeFullScreenWithItsSettings() throws Exception {
    launch();
    assertEquals(HOME, shadowWeb.getLastLoadedUrl());
    assertEquals(View.GONE, indicator.getVisibility());
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getBuiltInZoomControls() && s.supportZoom());
    assertFalse(s.getDisplayZoomControls());
    // Only the appended suffix is checked.
    assertTrue(s.getUserAgentString().endsWith(" CCCNative7"));
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    assertTrue(CookieManager.getInstance().acceptCookie());
    // All twelve channels exist right after launch, before any push arrives; PushServiceTest
    // expects the same twelve.
    assertEquals(12, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
    // 55 is the code that the push test later passes back to onRequestPermissionsResult.
    assertEquals(55, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void siteLinksStayInTheWebViewAndOthersLeave() throws Exception {
    launch();
    // false keeps the load in the WebView: the bare community.example host counts as the site, and
    // a subframe is not taken over even when it points elsewhere.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://community.example/ccconnect/forum.php", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/ad", false)));
    web.loadUrl("https://www.community.example/ccconnect/forum.php");
    // From another page, a main-frame link to index.php is overridden and HOME is loaded instead;
    // a finished load of the site root below is redirected the same way.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.community.example/ccconnect/index.php", true)));
    assertEquals(HOME, shadowWeb.getLastLoadedUrl());
    web.loadUrl("https://www.community.example/ccconnect/forum.php");
    client.onPageFinished(web, "https://www.community.example/ccconnect/");
    assertEquals(HOME, shadowWeb.getLastLoadedUrl());

    // Other paths on the site host, and mailto links, leave the app as an intent whose data is the
    // URL.
    for (String url : new String[] {"https://www.community.example/other/", "mailto:council@community.example"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
      assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }
    // Plain http and intent: URLs are overridden without starting anything.
    for (String url : new String[] {"http://www.community.example/ccconnect/", "intent://scan/#Intent;end"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
      assertNull(url, shadowOf(activity).getNextStartedActivity());
    }
    // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the app
    // must catch it and show the toast.
    shadowOf(app).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page", true)));
    assertEquals("No app available", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void errorPageGoesBackHomeAndBackFollowsHistory() throws Exception {
    launch();
    // A failed subresource leaves the page alone, so no HTML is loaded in its place.
    client.onReceivedError(web, request(HOME + "/style.css", false), ERROR);
    assertNull(shadowWeb.getLastLoadDataWithBaseURL());
    web.loadUrl("https://www.community.example/ccconnect/forum.php");
    client.onReceivedError(web, request("https://www.community.example/ccconnect/forum.php", true), ERROR);
    assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("Cant Connect"));
    // Back on the offline page loads HOME; after that, back follows WebView history while it can
    // and finishes the activity once it cannot.
    activity.onBackPressed();
    assertEquals(HOME, shadowWeb.getLastLoadedUrl());

    shadowWeb.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowWeb.getGoBackInvocations());
    shadowWeb.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void feedReloadsWhenTheNetworkReturns() throws Exception {
    launch();
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // Takes the first callback the activity registered during launch.
    ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
    callback.onLost(ShadowNetwork.newInstance(1));
    callback.onAvailable(ShadowNetwork.newInstance(2));
    // After a loss and a return, the reload comes at exactly 1000 ms: none at 999, one at 1000.
    idle(999);
    assertEquals(0, shadowWeb.getReloadInvocations());
    idle(1);
    assertEquals(1, shadowWeb.getReloadInvocations());

    client.onPageFinished(web, HOME);
    callback.onLost(ShadowNetwork.newInstance(2));
    // A validated network reported through onCapabilitiesChanged also counts as a return, with its
    // reload due within 500 ms.
    NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
    shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(3), validated);
    idle(500);
    assertEquals(2, shadowWeb.getReloadInvocations());

    client.onPageFinished(web, HOME);
    callback.onLost(ShadowNetwork.newInstance(3));
    // While paused, a return causes no reload even after 2 s; resuming brings the reload within
    // 500 ms.
    controller.pause();
    callback.onAvailable(ShadowNetwork.newInstance(4));
    idle(2000);
    assertEquals(2, shadowWeb.getReloadInvocations());
    controller.resume();
    idle(500);
    assertEquals(3, shadowWeb.getReloadInvocations());
  }

  @Test
  public void pullDownOnTheFeedReloads() throws Exception {
    launch();
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    // Pulling down 45 dp is consumed and shows the indicator at alpha 0.5, which is 45 of the 90
    // dp at which a release reloads; 89 dp in the next test does not.
    assertTrue(touch(MotionEvent.ACTION_MOVE, 100, 145));
    assertEquals(View.VISIBLE, indicator.getVisibility());
    assertEquals(0.5f, indicator.getAlpha(), 0.01f);
    assertTrue(touch(MotionEvent.ACTION_UP, 100, 190));
    assertEquals(1, shadowWeb.getReloadInvocations());
  }

  @Test
  public void pullsThatStrayOrAreCancelledDoNotReload() throws Exception {
    launch();
    // Pulls that first stray 25 dp sideways or 13 dp upward are not taken, so the later drag to
    // 200 is left unconsumed.
    float[][] strays = {{125, 100}, {100, 87}};
    for (float[] stray : strays) {
      touch(MotionEvent.ACTION_DOWN, 100, 100);
      touch(MotionEvent.ACTION_MOVE, stray[0], stray[1]);
      assertFalse(touch(MotionEvent.ACTION_MOVE, stray[0], 200));
      touch(MotionEvent.ACTION_UP, stray[0], 200);
    }
    // Pulls ended by a second finger or a cancel at 100 dp, or released at 89 dp, one short of 90,
    // must hide the indicator and never reload.
    int[][] ends = {{MotionEvent.ACTION_POINTER_DOWN, 200}, {MotionEvent.ACTION_CANCEL, 200}, {MotionEvent.ACTION_UP, 189}};
    for (int[] end : ends) {
      touch(MotionEvent.ACTION_DOWN, 100, 100);
      touch(MotionEvent.ACTION_MOVE, 100, end[1]);
      touch(end[0], 100, end[1]);
      assertEquals(View.GONE, indicator.getVisibility());
      touch(MotionEvent.ACTION_UP, 100, end[1]);
    }
    assertEquals(0, shadowWeb.getReloadInvocations());
  }

  @Test
  public void higherVersionOffersTheDownload() throws Exception {
    // Version 8 against the installed 7.0; the dialog already exists when launch returns because
    // the check ran inside AppThreads.run.
    serveManifest(manifest(8, APK));
    launch();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    assertTrue(message, message.contains("Installed version: 7.0\nAvailable version: 8.0"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets any work the click posted run before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    Uri download = shadowOf(activity).getNextStartedActivity().getData();
    assertEquals(APK, download.buildUpon().clearQuery().build().toString());
    // v carries the offered versionCode; t must be present, but the test does not fix its value.
    assertEquals("8", download.getQueryParameter("v"));
    assertNotNull(download.getQueryParameter("t"));

    // With nothing able to open the URL, the same button must end in a toast rather than a crash.
    shadowOf(app).checkActivities(true);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Unable to open download", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void noOfferForBadOrOldManifests() throws Exception {
    // A 16384-character field placed before a valid version 8 offer pushes the body past 16384
    // bytes, and the app must still offer nothing.
    String oversized = "{\"pad\":\"" + "x".repeat(16384) + "\"," + manifest(8, APK).substring(1);
    // Each must give no dialog: the installed version, a URL on another port, a URL with user
    // info, JSON cut off after its first key, and the oversized body.
    String[] manifests = {
      manifest(7, APK), manifest(8, "https://www.community.example:8443/software/ccconnect.apk"),
      manifest(8, "https://user@www.community.example/software/ccconnect.apk"), "{\"versionCode\":", oversized,
    };
    for (String json : manifests) {
      serveManifest(json);
      launch();
      assertNull(json, ShadowAlertDialog.getLatestAlertDialog());
    }
    // With the file gone the server answers 404, which must also pass without a dialog.
    Files.delete(webRoot.getRoot().toPath().resolve(MANIFEST));
    launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void grantedPushRegistersTheTokenWithTheSiteCookie() throws Exception {
    // Started on the empty web root, so the manifest request gets 404 and no update dialog
    // interferes.
    CommunityServer.start(webRoot.getRoot().toPath());
    launch();
    assertEquals(55, shadowOf(activity).getLastRequestedPermission().requestCode);
    // A second launch in the same test makes no new permission request.
    launch();
    assertNull(shadowOf(activity).getLastRequestedPermission());

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The cookie is set before the grant arrives, so the registration it triggers sends this
    // session.
    CookieManager.getInstance().setCookie("https://www.community.example/ccconnect/", "PHPSESSID=granted");
    // Run under AppThreads so the registration's background thread has finished before devices is
    // read.
    AppThreads.run(() -> {
      activity.onRequestPermissionsResult(55, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
      return null;
    });
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    // The server keys entries by the whole Cookie header and stores the token first, then
    // app_version.
    String[] kept = CommunityServer.devices.get("PHPSESSID=granted");
    assertEquals(token, kept[0]);
    assertEquals("7", kept[1]);

    // With a new session cookie, finishing HOME registers the same token again under that cookie.
    CookieManager.getInstance().setCookie("https://www.community.example/ccconnect/", "PHPSESSID=later");
    AppThreads.run(() -> {
      client.onPageFinished(web, HOME);
      return null;
    });
    assertEquals(token, CommunityServer.devices.get("PHPSESSID=later")[0]);
  }

  @Test
  public void privateMessageNotificationOpensTheInbox() throws Exception {
    PushService service = Robolectric.setupService(PushService.class);
    Bundle data = new Bundle();
    data.putString("channel", "pm");
    data.putString("event", "pm-41");
    service.onMessageReceived(new RemoteMessage(data));
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    // The pm notification's content intent is what launches the activity here.
    launch(shadowOf(posted.contentIntent).getSavedIntent());

    ValueCallback<String> first = finishHome();
    assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("getElementById('pm-open')"));
    // not_ready makes the app try again on the next finished load, with a new script and callback.
    first.onReceiveValue("\"not_ready\"");
    ValueCallback<String> second = finishHome();
    assertTrue(second != first);
    // opened ends the attempts: the next finished load runs no script, so finishHome returns the
    // same callback.
    second.onReceiveValue("\"opened\"");
    assertTrue(finishHome() == second);

    web.loadUrl("https://www.community.example/ccconnect/forum.php");
    // A pm_silent intent that arrives on another page sends the WebView back to HOME and arms the
    // inbox script again.
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("channel", "pm_silent"));
    assertEquals(HOME, shadowWeb.getLastLoadedUrl());
    assertTrue(finishHome() != second);
  }

  /** Parses a chooser's result as the device's WebView does; Robolectric has no WebView provider. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // RESULT_OK with a data URI gives a one-element array; any other result, or no URI, gives
      // null, meaning nothing was picked.
      return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
    }
  }

  @Test
  @Config(shadows = ShadowFileChooserParams.class)
  public void fileChooserAnswersThePage() throws Exception {
    launch();
    WebChromeClient chrome = shadowWeb.getWebChromeClient();
    List<Uri[]> first = new ArrayList<>();
    List<Uri[]> second = new ArrayList<>();
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    // Opening a second chooser while one is pending answers the first callback with null at once.
    assertTrue(chrome.onShowFileChooser(web, first::add, params));
    assertTrue(chrome.onShowFileChooser(web, second::add, params));
    assertEquals(1, first.size());
    assertNull(first.get(0));
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    // The app starts the chooser with request code 42, and its result is matched by that code.
    assertEquals(42, chooser.requestCode);
    Uri photo = Uri.parse("content://media/photo/1");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertEquals(photo, second.get(0)[0]);

    // When no activity can pick a file, the callback gets null straight away instead of staying
    // pending.
    shadowOf(app).checkActivities(true);
    List<Uri[]> third = new ArrayList<>();
    chrome.onShowFileChooser(web, third::add, params);
    assertNull(third.get(0));
  }
}
