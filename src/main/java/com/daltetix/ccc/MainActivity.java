/*
 * Hosts the community site's start page in a full-screen WebView and adds native behaviour around
 * it: pull-to-refresh, retrying after load errors or network loss, file uploads, an update check,
 * push registration and opening the message inbox from a notification. The flags failed, loading,
 * resumed and reconnectPending are shared by the page callbacks, the network callbacks, touch
 * dispatch and the reconnect runnable. Every reload goes through refreshPage, which does nothing
 * while a load is running. onCreate must run first because it creates the WebView and the
 * indicator that the other methods use. Push setup goes from enablePush to registerPush to
 * finishRegistration, with at most one registration in flight.
 */
package com.daltetix.ccc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * HOME is both the start page and the feed page; error recovery always loads it rather than
     * reloading the current document.
     */
    private static final String HOME = "https://www.community.example/ccconnect/android.php";
    /**
     * checkUpdate appends a timestamp query to this URL on each fetch.
     */
    private static final String UPDATE_URL = "https://www.community.example/software/ccconnect-version.json";
    /**
     * Pending file-chooser callback, held until onActivityResult answers it for request 42, or
     * answered with null when it is replaced or the chooser cannot start.
     */
    private ValueCallback<Uri[]> upload;
    private WebView web;
    private ProgressBar refreshIndicator;
    /**
     * failed is set by a main-frame load error and cleared when HOME is requested again; loading
     * spans onPageStarted to onPageFinished or the error; resumed spans onResume to onPause;
     * reconnectPending marks a network loss seen on the feed page.
     */
    private boolean failed = false, loading = false, resumed = false, reconnectPending = false;
    /**
     * Uses the main looper so reconnect runs on the UI thread, where the WebView is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by the network callbacks and onResume, and removed in onPause and onDestroy.
     */
    private final Runnable reconnect = () -> {
        if (resumed && web != null && !loading && (failed || reconnectPending)) {
            // Retry only while visible and idle after a failure or a lost network.
            reconnectPending = false;
            refreshPage();
        }
    };
    /**
     * Cleared only when the inbox script reports that it clicked the button, so an unready page is
     * retried on the next page finish.
     */
    private boolean openPmPending = false;
    /**
     * registering guards one active push registration; registerAgain queues at most one more.
     */
    private boolean registering = false, registerAgain = false;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Compares the URL without its query or fragment, so "HOME?x=1#top" splits to HOME and counts;
     * while failed, the error document also counts so a pull can recover from it.
     */
    private boolean feedPage() {
        String current = web.getUrl();
        return failed || (current != null && HOME.equals(current.split("[?#]", 2)[0]));
    }

    /**
     * Any call made while a load runs is ignored; the indicator shown here stays visible until
     * onPageFinished or onReceivedError hides it.
     */
    private void refreshPage() {
        if (loading) return;
        loading = true;
        refreshIndicator.setVisibility(View.VISIBLE);
        // After an error the WebView shows the error document, so load HOME
        // instead of reloading it.
        if (failed) {
            failed = false;
            web.loadUrl(HOME);
        } else {
            web.reload();
        }
    }

    /**
     * The callbacks arrive off the UI thread, so each one switches to it before touching the
     * shared flags; if registration throws, networkCallback is nulled so onDestroy skips
     * unregistering.
     */
    private void watchNetwork() {
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    if (failed || reconnectPending) {
                        handler.removeCallbacks(reconnect);
                        // Removing the runnable before posting it keeps a single pending retry;
                        // each new event restarts the delay.
                        handler.postDelayed(reconnect, 1000);
                    }
                });
            }

            @Override public void onCapabilitiesChanged(Network network,
                    NetworkCapabilities caps) {
                // Retry sooner once the network is validated.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    runOnUiThread(() -> {
                        if (failed || reconnectPending) {
                            handler.removeCallbacks(reconnect);
                            handler.postDelayed(reconnect, 500);
                        }
                    });
                }
            }

            @Override public void onLost(Network network) {
                // Only marks the retry; the reload waits for a later available or validated event,
                // or for onResume.
                runOnUiThread(() -> {
                    // Reload the feed once the network comes back.
                    if (feedPage()) reconnectPending = true;
                });
            }
        };
        try {
            // Follow the default network where supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), networkCallback);
            }
        } catch (Exception ignored) { networkCallback = null; }
    }

    // Pull-to-refresh on the feed page while it is scrolled to the top.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches that arrive before onCreate has created the WebView pass straight through.
        if (web == null) return super.dispatchTouchEvent(event);
        // Thresholds are in dp; at density 2, 24dp is 48px and the 90dp trigger is 180px.
        float density = getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // Eligibility is fixed at touch down: feed page, no load running, and page
                // scrolled to its top.
                pullEligible = feedPage() && !loading && !web.canScrollVertically(-1);
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullEligible) {
                    float downward = event.getY() - startY;
                    float horizontal = Math.abs(event.getX() - startX);
                    // Before pulling starts, moving more than 24dp sideways, more than 12dp
                    // upward, or the page becoming scrollable upward ends eligibility for this
                    // gesture.
                    if (!pulling && (horizontal > 24*density || downward < -12*density ||
                            web.canScrollVertically(-1)))
                        pullEligible = false;
                    else if (downward > 24*density && downward > horizontal * 1.5f) {
                        if (!pulling) {
                            // Cancel the gesture for the WebView once pulling starts.
                            MotionEvent cancel = MotionEvent.obtain(event);
                            // Sends a cancel to the WebView so it stops handling a touch it has
                            // already started receiving.
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                            pulling = true;
                        }
                        refreshIndicator.setVisibility(View.VISIBLE);
                        // Opacity follows the distance: at density 2, 90px down gives 0.5 and
                        // 180px or more gives full opacity.
                        refreshIndicator.setAlpha(Math.min(1f, downward / (90f * density)));
                        return true;
                    }
                }
                if (pulling) return true; // consume the rest of the pull
                break;
            // A second finger, as in pinch zoom, ends any pull.
            case MotionEvent.ACTION_POINTER_DOWN:
                pullEligible = false;
                pulling = false;
                if (!loading) refreshIndicator.setVisibility(View.GONE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    // Only a finger lifted at least 90dp below its start refreshes; a cancel never
                    // does.
                    boolean fired = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getY() - startY >= 90f*density;
                    pulling = pullEligible = false;
                    refreshIndicator.setAlpha(1f);
                    if (fired) refreshPage();
                    else if (!loading) refreshIndicator.setVisibility(View.GONE);
                    return true;
                }
                pullEligible = false;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Gesture state carried between successive dispatchTouchEvent calls.
     */
    private float startX, startY;
    private boolean pullEligible, pulling;
    /**
     * Runs on a background thread; a non-200 status, a body over 16 KB, a missing manifest key or
     * any exception ends the check silently, and a dialog appears only when the manifest's
     * versionCode is higher than the installed one.
     */
    private void checkUpdate() {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                String currentName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                URL u = new URL(UPDATE_URL + "?t=" + System.currentTimeMillis());
                c = (HttpURLConnection) u.openConnection();
                // Redirects are not followed, so a 3xx response fails the status test and ends the
                // check.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                // Read at most 16 KB of the version manifest.
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                try (java.io.InputStream in = c.getInputStream()) {
                    while ((read = in.read(buffer)) != -1) {
                        // Stops the whole check when the total would pass 16384 bytes; for
                        // example, 16000 bytes already buffered plus 1024 just read.
                        if (body.size() + read > 16384) return;
                        body.write(buffer, 0, read);
                    }
                }
                // getInt and getString throw when a key is missing, which ends the check in the
                // catch block.
                JSONObject manifest = new JSONObject(body.toString("UTF-8"));
                int code = manifest.getInt("versionCode");
                String name = manifest.getString("versionName");
                Uri uri = Uri.parse(manifest.getString("downloadUrl"));
                if (code <= current) return;
                // The download link is accepted only with https, this exact host and APK path, no
                // user info, and the default port or 443.
                if (!"https".equals(uri.getScheme()) ||
                    !"www.community.example".equalsIgnoreCase(uri.getHost()) ||
                    !"/software/ccconnect.apk".equals(uri.getPath()) ||
                    uri.getUserInfo() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443)) return;
                // Add version and timestamp parameters so a cached APK is not served.
                Uri download = uri.buildUpon().clearQuery()
                    .appendQueryParameter("v", String.valueOf(code))
                    .appendQueryParameter("t", String.valueOf(System.currentTimeMillis()))
                    .build();
                runOnUiThread(() -> {
                    // The thread can finish after the activity has closed, and the dialog needs a
                    // live activity.
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                        .setTitle("CCC Update Available")
                        .setMessage("Installed version: " + currentName +
                            "\nAvailable version: " + name +
                            "\n\nDownload the update, then open the downloaded APK to install it.")
                        .setNegativeButton("Remind me later", null)
                        .setPositiveButton("Download update", (d,w) -> {
                            try {
                                // Hands the link to whatever app handles it; this class does not
                                // install the file.
                                startActivity(new Intent(Intent.ACTION_VIEW, download));
                            } catch (Exception e) {
                                Toast.makeText(this, "Unable to open download", Toast.LENGTH_LONG).show();
                            }
                        }).show();
                });
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Remember whether a message notification opened the app.
        openPmPending = isPmIntent(getIntent());
        web=new WebView(this);
        FrameLayout page=new FrameLayout(this);
        // Full-size WebView with the refresh indicator overlaid at the top.
        page.addView(web,new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        refreshIndicator=new ProgressBar(this);
        // The indicator is 36dp square, with a top margin of a third of its size.
        int size=(int)(36*getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams indicator=new FrameLayout.LayoutParams(size,size,
            Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        indicator.topMargin=size/3;
        page.addView(refreshIndicator,indicator);
        refreshIndicator.setVisibility(View.GONE);
        setContentView(page); watchNetwork();
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true);
        // Appends a marker to the default user agent rather than replacing it.
        s.setUserAgentString(s.getUserAgentString()+" CCCNative7");
        s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setSupportZoom(true);
        // The HTTPS page never loads plain HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        WebViewClient client=new WebViewClient(){
            // Main-frame https links to either host under /ccconnect/ stay in the WebView, and the
            // bare folder or index.php are sent to HOME. Other https and mailto links open in
            // another app. Every other scheme is blocked by returning true.
            @Override public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest r){
                if(!r.isForMainFrame()) return false; // subframes load in place
                Uri u=r.getUrl();
                if("https".equals(u.getScheme())&&("www.community.example".equalsIgnoreCase(u.getHost())||"community.example".equalsIgnoreCase(u.getHost())) &&
                   u.getPath()!=null&&u.getPath().startsWith("/ccconnect/")){
                    if(u.getPath().equals("/ccconnect/")||u.getPath().equals("/ccconnect/index.php"))
                        w.loadUrl(HOME);
                    else return false;
                    return true;
                }
                if("https".equals(u.getScheme())||"mailto".equals(u.getScheme())){try{
                    startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){
                    Toast.makeText(MainActivity.this,"No app available",Toast.LENGTH_SHORT).show();}}
                return true;
            }
            // Set for every load, not only for refreshPage, so a pull cannot start during any page
            // load.
            @Override public void onPageStarted(WebView w,String u,Bitmap i){loading=true;}
            @Override public void onReceivedError(WebView w,WebResourceRequest r,WebResourceError e){
                // Subframe and resource errors are ignored. A main-frame error replaces the page
                // with an inline document, and failed makes back, pull and reconnect load HOME.
                if(r.isForMainFrame()){failed=true;loading=false;
                    refreshIndicator.setVisibility(View.GONE);
                    w.loadDataWithBaseURL(null,"<html><meta name='viewport' content='width=device-width'><body style='background:#14252e;color:white;font:16px sans-serif'>Cant Connect HB1</body></html>","text/html","UTF-8",null);}}
            @Override public void onPageFinished(WebView w,String u){
                loading=false; refreshIndicator.setVisibility(View.GONE);
                // The comparison is exact, so only HOME without a query, loaded without error,
                // clears a pending reconnect.
                if(HOME.equals(u)&&!failed) reconnectPending=false;
                // Every finished page re-runs registerPush, which reads the cookie store at that
                // moment; flushing first keeps the stored cookies current.
                CookieManager.getInstance().flush(); registerPush();
                // Open the message inbox once the page has had time to render.
                if(openPmPending) new Handler(getMainLooper()).postDelayed(
                    MainActivity.this::maybeOpenInbox,500);
                // Catches index-page arrivals that did not pass through shouldOverrideUrlLoading;
                // only the www host is checked here.
                Uri x=Uri.parse(u);if("www.community.example".equalsIgnoreCase(x.getHost())&&
                 ("/ccconnect/".equals(x.getPath())||"/ccconnect/index.php".equals(x.getPath())))w.loadUrl(HOME);}};
        web.setWebViewClient(client);
        web.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){
                // A previous unanswered callback gets null before it is replaced; if no chooser
                // can start, the new one also gets null and is cleared so the page can ask again.
                if(upload!=null)upload.onReceiveValue(null); upload=c; try{startActivityForResult(p.createIntent(),42);}
                catch(Exception e){upload.onReceiveValue(null);upload=null;} return true;}});
        web.loadUrl(HOME); checkUpdate(); PushService.channels(this); enablePush();
    }

    /**
     * On Android 13 and later without the permission, it asks at most once (the stored flag) with
     * request 55 and leaves registration to onRequestPermissionsResult; otherwise it registers
     * directly.
     */
    private void enablePush() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
            // Ask for the permission only once.
            if(!getPreferences(MODE_PRIVATE).getBoolean("pushAsked6",false)){
                getPreferences(MODE_PRIVATE).edit().putBoolean("pushAsked6",true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},55);}
            return;
        }
        registerPush();
    }

    /**
     * Needs the permission and enabled notifications, then fetches the FCM token, reads the cookie
     * for the push endpoint and calls PushService.register on a worker thread.
     */
    private void registerPush() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            return;
        // Skip while notifications are turned off for the app.
        if(!getSystemService(NotificationManager.class).areNotificationsEnabled()) return;
        // Two quick page finishes should not create two FCM listeners. Replay
        // only one additional registration after the active one finishes.
        if(registering){registerAgain=true;return;}
        registering=true;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task->{
            // A failed token request still releases the guard and replays any queued request.
            if(!task.isSuccessful()){finishRegistration();return;}
            String token=task.getResult();
            String cookie=CookieManager.getInstance()
                .getCookie("https://www.community.example/ccconnect/push-device.php");
            new Thread(()->{try{ PushService.register(token,cookie); }
                catch(Exception e){ Log.w("CCC","Push registration unavailable"); }
                finally{runOnUiThread(this::finishRegistration);}}).start();
        });
    }

    /**
     * Any number of calls made during an active registration collapse into one replay.
     */
    private void finishRegistration(){
        registering=false;
        if(registerAgain&&!isFinishing()){registerAgain=false;registerPush();}
    }
    @Override public void onRequestPermissionsResult(int request,String[] p,int[] r){
        // Only a grant for request 55 registers; after a denial, registerPush keeps returning
        // early.
        super.onRequestPermissionsResult(request,p,r); if(request==55&&r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED) registerPush(); }

    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);
        // parseResult yields null on cancel, and the callback is cleared so the next chooser
        // starts fresh.
        if(req==42&&upload!=null){upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res,data));upload=null;}}
    /**
     * On the error document, back loads HOME instead of stepping through WebView history; with no
     * history left, the default finishes the activity.
     */
    @Override public void onBackPressed(){if(failed){failed=false;web.loadUrl(HOME);}else if(web.canGoBack())web.goBack();else super.onBackPressed();}

    private boolean isPmIntent(Intent i){
        if(i==null) return false;
        // A notification counts when its channel extra is pm or pm_silent, or when it carries the
        // boolean extra.
        String c=i.getStringExtra("channel");
        return "pm".equals(c)||"pm_silent".equals(c)||i.getBooleanExtra("ccc_open_pm",false);
    }

    private void maybeOpenInbox(){
        if(!openPmPending||web==null) return;
        // evaluateJavascript returns a JSON-encoded value, hence the quoted "opened" comparison;
        // not_ready leaves the flag set for the next page finish.
        web.evaluateJavascript(
            "(function(){var b=document.getElementById('pm-open');" +
            "if(b){b.click();return 'opened';}return 'not_ready';})()", r->{
                if("\"opened\"".equals(r)) openPmPending=false;
        });
    }

    /**
     * setIntent makes getIntent return this newest intent.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);
        // Reloading HOME makes onPageFinished run and try to open the inbox; it also replaces an
        // error document, so the failure is cleared as in onBackPressed.
        if(isPmIntent(i)){openPmPending=true;if(web!=null){failed=false;web.loadUrl(HOME);}}}
    /**
     * Stops pending retries, persists cookies and pauses the WebView while the activity is hidden.
     */
    @Override protected void onPause(){super.onPause();resumed=false;handler.removeCallbacks(reconnect);CookieManager.getInstance().flush();web.onPause();}

    @Override protected void onResume(){
        super.onResume(); resumed=true;
        if(web!=null){
            web.onResume(); registerPush();
            // On returning, retries a failure or a network loss seen while paused.
            if(failed||reconnectPending) handler.postDelayed(reconnect,500);
        }
    }

    @Override protected void onDestroy(){
        // Clears every callback on the shared handler, including reconnect, before unregistering
        // the network callback.
        resumed=false; handler.removeCallbacksAndMessages(null);
        if(networkCallback!=null){
            try{connectivity.unregisterNetworkCallback(networkCallback);}
            catch(Exception ignored){}
        }
        super.onDestroy();
    }
}
