/*
 * Hosts a single-page web player in a full-window WebView and connects it to native media controls
 * and Google Cast. onCreate builds the view tree, configures the WebView, registers the
 * AndroidMedia and AndroidCast JavaScript interfaces, injects SHIM_JS, and then either restores
 * saved state or loads HOME. Playback state travels from the page through MediaBridge to
 * MediaPlaybackService. Notification commands travel back through setController and runCommand,
 * which clicks page buttons by id. Cast session callbacks refresh connectedFlag and
 * deviceNameCache, which CastBridge reads synchronously, and notifyCast pushes connection events
 * into window.DeckCastNative. Route discovery runs passively between onStart and onStop and
 * actively while the chooser is open.
 */
package com.telrifen.amp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Main activity: hosts the web player in a WebView, exposes media-session and
 * Google Cast bridges to the page, and routes media-control commands from
 * MediaPlaybackService back into the page.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * HOST is matched exactly against navigation hosts in shouldOverrideUrlLoading and is the only
     * origin the document-start script is registered for; HOME is loaded only when there is no
     * saved state.
     */
    static final String HOST = "player.example";
    static final String HOME = "https://" + HOST + "/amp/";

    /**
     * Both onRenderProcessGone and onDestroy detach this view from its parent and destroy it, so
     * nothing else should keep a reference to it.
     */
    private BackgroundWebView web;
    private FrameLayout root;
    /**
     * A non-null customView means fullscreen video is showing. onShowCustomView, onHideCustomView
     * and the Back callback all branch on this.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;

    private CastContext castContext;
    private SessionManagerListener<CastSession> castListener;
    private CastPlayer castPlayer;
    /**
     * Holds the WebView's pending file-chooser callback. Every path hands it exactly one value:
     * the picked URIs, or null when it is replaced, when launching fails, or when collection
     * throws.
     */
    private ValueCallback<Uri[]> filePathCb;
    /**
     * JavascriptInterface methods run on a WebView background thread, so bridge calls that touch
     * views, dialogs or evaluateJavascript are posted here first.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These two fields are written on the main thread by syncCastState and read from the bridge
     * thread by CastBridge, hence volatile.
     */
    private volatile boolean connectedFlag = false;
    private volatile String deviceNameCache = "";

    private ActivityResultLauncher<Intent> filePicker;
    private ActivityResultLauncher<String> notifPerm;

    // Every audio flavour a Files picker might report for music.
    static final String[] AUDIO_MIME = {
        "audio/*", "audio/mpeg", "audio/mp3", "audio/mp4", "audio/x-m4a",
        "audio/m4a", "audio/aac", "audio/ogg", "application/ogg",
        "audio/opus", "audio/wav", "audio/x-wav", "audio/flac",
        "audio/x-flac", "audio/webm", "audio/3gpp", "audio/amr",
        "audio/midi", "audio/x-midi", "video/mp4", "application/octet-stream"
    };

    /**
     * Returns null on cancel, on missing data, or when no URI is present; the chooser callback
     * passes that null on as "nothing picked". Multiple picks arrive in ClipData and a single pick
     * in getData, and some pickers fill both. The LinkedHashSet keeps pick order and drops
     * repeats, so ClipData [a, b] plus getData a yields [a, b].
     */
    private Uri[] collectPickedUris(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return null;
        java.util.LinkedHashSet<Uri> set = new java.util.LinkedHashSet<>();
        android.content.ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) set.add(u);
            }
        }
        if (data.getData() != null) set.add(data.getData());
        if (set.isEmpty()) return null;
        // Get persistable read access when the provider offers it.
        for (Uri u : set) {
            // takePersistableUriPermission throws when the provider offers no persistable grant,
            // for example for GET_CONTENT results. Catching per URI keeps the temporary grant and
            // still returns that URI.
            try {
                getContentResolver().takePersistableUriPermission(
                    u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignore) {}
        }
        return set.toArray(new Uri[0]);
    }

    // Overrides the page's Page-Visibility state at the document level so
    // JS-driven playback is not paused by the page when backgrounded.
    static final String SHIM_JS =
        "(function(){if(window.__rrAmpShim)return;window.__rrAmpShim=1;" +
        // Report the page as always visible/focused and swallow visibility events.
        "try{var D=Document.prototype;" +
        "Object.defineProperty(document,'hidden',{configurable:true,get:function(){return false}});" +
        "Object.defineProperty(document,'visibilityState',{configurable:true,get:function(){return 'visible'}});" +
        "Object.defineProperty(document,'webkitHidden',{configurable:true,get:function(){return false}});" +
        "Object.defineProperty(document,'webkitVisibilityState',{configurable:true,get:function(){return 'visible'}});" +
        "document.hasFocus=function(){return true};}catch(e){}" +
        "['visibilitychange','webkitvisibilitychange','pagehide','freeze'].forEach(function(n){" +
        "document.addEventListener(n,function(e){e.stopImmediatePropagation()},true);" +
        "window.addEventListener(n,function(e){e.stopImmediatePropagation()},true)});" +
        // Report "is something actually playing?" plus title/artist to the
        // native layer, only when it changes.
        "var last='';setInterval(function(){try{" +
        "if(!window.AndroidMedia)return;" +
        // Playing if the page's YouTube flag is set, its stopped/paused flags
        // are both false, or any <audio>/<video> element is playing.
        "var pl=!!window.RR_YTP||(typeof stopped!=='undefined'&&typeof paused!=='undefined'&&!stopped&&!paused);" +
        "if(!pl){var m=document.querySelectorAll('audio,video');" +
        "for(var i=0;i<m.length;i++){if(!m[i].paused&&!m[i].ended){pl=true;break}}}" +
        // Prefer the site's own MediaMetadata, else the #ttl element's text.
        "var md=(navigator.mediaSession&&navigator.mediaSession.metadata)||null;" +
        "var t=md&&md.title?md.title:((document.getElementById('ttl')||{}).textContent||'')" +
        ".replace(/\\s*\\*{3}\\s*$/,'').trim();" +
        "var a=md&&md.artist?md.artist:'';" +
        "var k=(pl?1:0)+'|'+t+'|'+a;if(k===last)return;last=k;" +
        "AndroidMedia.update(pl,t||'R&R Amp',a)}catch(e){}},700);})();";

    /** Page→native bridge for lock-screen / notification metadata. */
    class MediaBridge {
        /**
         * SHIM_JS polls every 700 ms and calls this only when its "playing|title|artist" key
         * changes, substituting a fixed default title when the page has none.
         */
        @JavascriptInterface
        public void update(final boolean playing, final String title, final String artist) {
            // Posted to the main thread because setMediaActive touches the view. The WebView flag
            // is set before the service is told, so both see the same playing state.
            main.post(() -> {
                web.setMediaActive(playing);
                MediaPlaybackService.update(MainActivity.this, playing, title, artist);
            });
        }
    }

    /** Google Cast bridge used by the page's "send to TV" feature. */
    class CastBridge {
        /**
         * Opening the picker shows dialogs, so it is posted to the main thread. isConnected and
         * deviceName only read the volatile caches and never call into the Cast framework from the
         * bridge thread.
         */
        @JavascriptInterface public void openCastPicker() { main.post(MainActivity.this::showCastPicker); }
        @JavascriptInterface public boolean isConnected() { return connectedFlag; }
        @JavascriptInterface public String deviceName() { return deviceNameCache; }

        // Playback control on the connected receiver.
        @JavascriptInterface public int load(String url) { return castPlayer.load(url); }
        /**
         * Unlike openCastPicker, these playback calls run castPlayer methods directly on the
         * bridge thread without posting to the main handler.
         */
        @JavascriptInterface public void play()   { castPlayer.play(); }
        @JavascriptInterface public void pause()  { castPlayer.pause(); }
        @JavascriptInterface public void stop()   { castPlayer.stop(); }
        @JavascriptInterface public void seek(double s) { castPlayer.seek(s); }
        @JavascriptInterface public void setVolume(double v) { castPlayer.volume(v); }
        @JavascriptInterface public String status() { return castPlayer.status(); }

        // Local-file ingest: uploadBegin/uploadChunk/uploadEnd stream a file
        // from the page in base64 chunks; uploadEnd returns the receiver URL.
        @JavascriptInterface public String hosted(String url) { return castPlayer.hosted(url); }
        /**
         * Each upload call carries an id string from the page, and the results of uploadBegin,
         * uploadChunk and uploadEnd go straight back to the page as return values.
         */
        @JavascriptInterface public boolean uploadBegin(String mime, String name, String ext, String id) { return castPlayer.uploadBegin(id, name, ext, mime); }
        @JavascriptInterface public boolean uploadChunk(String id, String b64) { return castPlayer.uploadChunk(id, b64); }
        @JavascriptInterface public String uploadEnd(String id) { return castPlayer.uploadEnd(id); }
        @JavascriptInterface public void uploadAbort(String id) { castPlayer.uploadAbort(id); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below are ordered. castPlayer exists before the bridges that dereference it
        // are registered, and the interfaces, clients and script are all in place before the final
        // loadUrl or restoreState, so the first document sees them.
        super.onCreate(savedInstanceState);
        // Keep the WebView clear of the system status/navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // The WebView, and later any fullscreen custom view, fills the root frame.
        root = new FrameLayout(this);
        web = new BackgroundWebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Registration has to happen here, before the activity starts. The callback clears
        // filePathCb before delivering, so a chooser opened during delivery is not cancelled by
        // mistake, and an exception during collection still delivers null.
        filePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                ValueCallback<Uri[]> cb = filePathCb;
                filePathCb = null;
                if (cb == null) return;
                Uri[] uris = null;
                try { uris = collectPickedUris(result.getResultCode(), result.getData()); }
                catch (Throwable ignore) {}
                cb.onReceiveValue(uris);
            });

        // Ask for notification permission (Android 13+) so the lock-screen
        // controls can be posted.
        notifPerm = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), ok -> {});
        // POST_NOTIFICATIONS exists only from API 33. The result callback does nothing, so a
        // denial simply leaves the notification unposted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
               != PackageManager.PERMISSION_GRANTED) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets page audio start without a tap, which runCommand relies on when it clicks the
        // page's play button from a notification command.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Clear the WebView HTTP cache once whenever the app's version code
        // changes, so an update doesn't keep serving stale cached assets.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The stored value defaults to 0, so the first launch clears the cache once. For example,
        // stored 14 and installed 15 clears the cache and stores 15, and the next launch sees
        // equal values and skips the clear. If the package lookup fails, the clear is skipped.
        try {
            android.content.SharedPreferences bp = getSharedPreferences("rramp_build", MODE_PRIVATE);
            int vc = (int) androidx.core.content.pm.PackageInfoCompat
                    .getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
            if (bp.getInt("cache_vc", 0) != vc) {
                web.clearCache(true);
                bp.edit().putInt("cache_vc", vc).apply();
            }
        } catch (Exception ignore) {}
        // Appends a token to the default user agent instead of replacing it, so the engine's
        // normal identification is kept.
        s.setUserAgentString(s.getUserAgentString() + " RRAmpApp/1.5");
        web.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, which is why this call takes web.
        cm.setAcceptThirdPartyCookies(web, true);

        // Dark backdrop so the page doesn't flash white while loading.
        web.setBackgroundColor(0xFF07080A);

        // CastPlayer gets a method reference rather than a session, so each lookup returns the
        // current session, or null when there is no context or no session.
        castPlayer = new CastPlayer(this, this::castSession);

        // These names are the globals the page calls; SHIM_JS's poller returns early whenever
        // window.AndroidMedia is absent.
        web.addJavascriptInterface(new MediaBridge(), "AndroidMedia");
        web.addJavascriptInterface(new CastBridge(), "AndroidCast");

        // Keep the page believing it is always visible so JS playback is never
        // auto-paused by the WebView backgrounding.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, SHIM_JS,
                    java.util.Collections.singleton("https://" + HOST));
        }

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(v, url, favicon);
                // The window.__rrAmpShim guard makes repeat injections no-ops, so injecting at
                // document start, page start and page finish still installs one poller per
                // document.
                v.evaluateJavascript(SHIM_JS, null);
            }
            @Override public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                v.evaluateJavascript(SHIM_JS, null);
                // Tell the freshly loaded page if a Cast session already exists.
                notifyCast(castConnected() ? "onConnected" : null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (HOST.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Throwable ignore) {}
                return true;
            }

            // The WebView renderer can be killed (memory pressure / backgrounding).
            // Returning true tells the framework we handled it so the app survives
            // (otherwise the default is to terminate the whole process). Tear the
            // dead view down and recreate the activity.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // After this, recreate runs the whole onCreate sequence again with a new view.
                ViewGroup parent = (ViewGroup) web.getParent();
                if (parent != null) parent.removeView(web);
                web.destroy();
                recreate();
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // <input type=file> → Android document picker.
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams p) {
                // Cancel any previously-pending chooser before dropping it.
                if (filePathCb != null) {
                    // The earlier request still gets its single answer, null, before its callback
                    // is replaced.
                    try { filePathCb.onReceiveValue(null); } catch (Throwable ignore) {}
                }
                filePathCb = cb;
                // A null params object is treated as permitting multiple selection.
                boolean multi = p == null || p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;

                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, AUDIO_MIME);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    filePicker.launch(i);
                } catch (Throwable t) {
                    // OPEN_DOCUMENT unavailable on this device — fall back to
                    // GET_CONTENT.
                    try {
                        Intent g = new Intent(Intent.ACTION_GET_CONTENT);
                        g.addCategory(Intent.CATEGORY_OPENABLE);
                        g.setType("audio/*");
                        g.putExtra(Intent.EXTRA_MIME_TYPES, AUDIO_MIME);
                        g.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
                        filePicker.launch(Intent.createChooser(g, "Choose music"));
                    } catch (Throwable t2) {
                        // The field is cleared before null is delivered so that the activity
                        // result callback finds nothing left to answer.
                        filePathCb = null;
                        cb.onReceiveValue(null);
                        return true;
                    }
                }
                // Returning true tells the WebView that this code will answer through the
                // callback, which every path above does.
                return true;
            }

            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second custom view while one is showing is declined at once, so customCb
                // always belongs to the view on screen.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; customCb = cb;
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The WebView is hidden but stays attached, so page state and audio carry on under
                // the fullscreen view.
                web.setVisibility(View.INVISIBLE);
                enterImmersive(true);
            }
            @Override public void onHideCustomView() {
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                web.setVisibility(View.VISIBLE);
                enterImmersive(false);
                // The WebView is told the view is hidden only after the layout and system bars are
                // restored.
                if (customCb != null) customCb.onCustomViewHidden();
                customCb = null;
            }
        });

        // System Back: exit fullscreen video first, else WebView history, else move the task to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Routing through the chrome client's onHideCustomView reuses the same teardown
                // the page would trigger.
                if (customView != null) { web.getWebChromeClient().onHideCustomView(); return; }
                if (web.canGoBack()) { web.goBack(); return; }
                // Moving the task back instead of finishing keeps isFinishing false, so
                // onDestroy's audio shutdown does not run and playback continues.
                moveTaskToBack(true);
            }
        });

        // Hidden MediaRouteButton that the "Send to TV" button drives.
        setupCastButton();

        // Lock-screen / notification play, pause, next, previous, stop → page.
        MediaPlaybackService.setController(cmd ->
                main.post(() -> runCommand(cmd)));

        // Runs after castPlayer exists, because the listener and the pre-existing-session branch
        // both call into it.
        initCast();

        // On a configuration change the saved WebView history is restored rather than reloading
        // HOME. A state with nothing to restore, as a WebView destroyed after a lost renderer
        // saves, loads HOME.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl(HOME);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        web.saveState(outState);
    }

    /**
     * Used only for fullscreen video. Bars come back briefly on swipe, and the screen stays on
     * just while fullscreen is shown.
     */
    private void enterImmersive(boolean on) {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (on) {
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsetsCompat.Type.systemBars());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            c.show(WindowInsetsCompat.Type.systemBars());
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The switch acts as an allow-list: only these five names reach the script, each clicking the
     * page element with the same id. For example, "next" clicks #next, while an unknown value such
     * as "seek" returns without running any JavaScript.
     */
    private void runCommand(String cmd) {
        String id;
        switch (cmd) {
            case "play": id = "play"; break;
            case "pause": id = "pause"; break;
            case "next": id = "next"; break;
            case "prev": id = "prev"; break;
            case "stop": id = "stop"; break;
            default: return;
        }
        // If the element is absent, as on pages without player buttons, the script does nothing.
        web.evaluateJavascript("(function(){var b=document.getElementById('" + id + "');if(b)b.click()})()", null);
    }

    // ---- Google Cast -----------------------------------------------------

    private void initCast() {
        // Cast needs Google Play services; if it's missing, skip Cast setup so
        // local playback keeps working.
        try { castContext = CastContext.getSharedInstance(this); }
        catch (Throwable t) { castContext = null; return; }
        // Started and resumed sessions are handled alike: castPlayer gets the session, the caches
        // update, and the page hears onConnected. Ended and failed sessions clear the caches and
        // report onDisconnected.
        castListener = new SessionManagerListener<CastSession>() {
            @Override public void onSessionStarted(CastSession s, String id) { castPlayer.onSessionStarted(s); syncCastState(s, true); notifyCast("onConnected"); }
            @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { castPlayer.onSessionStarted(s); syncCastState(s, true); notifyCast("onConnected"); }
            @Override public void onSessionEnded(CastSession s, int error) { castPlayer.onSessionEnded(); syncCastState(null, false); notifyCast("onDisconnected"); }
            @Override public void onSessionStartFailed(CastSession s, int error) { syncCastState(null, false); notifyCast("onDisconnected"); }
            @Override public void onSessionResumeFailed(CastSession s, int error) { castPlayer.onSessionEnded(); syncCastState(null, false); notifyCast("onDisconnected"); }
            @Override public void onSessionStarting(CastSession s) {}
            @Override public void onSessionEnding(CastSession s) {}
            @Override public void onSessionResuming(CastSession s, String id) {}
            @Override public void onSessionSuspended(CastSession s, int reason) {}
        };
        // The listener is removed again in onDestroy, so each activity instance registers once.
        castContext.getSessionManager().addSessionManagerListener(castListener, CastSession.class);
        // Reflect any pre-existing session.
        if (castConnected()) {
            // A session can already exist, for example after recreate. The page is not notified
            // here because onPageFinished reports it once the document has loaded.
            CastSession s = castSession();
            syncCastState(s, true);
            castPlayer.onSessionStarted(s);
        }
    }

    /**
     * Any failure yields null, and castConnected and syncCastState treat null as not connected.
     */
    private CastSession castSession() {
        try {
            if (castContext == null) return null;
            return castContext.getSessionManager().getCurrentCastSession();
        } catch (Throwable t) { return null; }
    }

    private boolean castConnected() {
        CastSession s = castSession();
        return s != null && s.isConnected();
    }

    /* Refresh the Cast-state caches read synchronously by the bridge, keyed off
       the SessionManager callbacks rather than polled routes. */
    private void syncCastState(CastSession s, boolean connected) {
        // connected=false always forces a null session. Otherwise the given session is used,
        // falling back to the current one. For example, onSessionStarted(s) sets connectedFlag
        // true and deviceNameCache to s's friendly name, while onSessionEnded sets false and "".
        CastSession cs = connected ? (s != null ? s : castSession()) : null;
        connectedFlag = connected && cs != null;
        String name = "";
        if (cs != null) {
            try {
                com.google.android.gms.cast.CastDevice d = cs.getCastDevice();
                if (d != null && d.getFriendlyName() != null) name = d.getFriendlyName();
            } catch (Throwable ignore) {}
        }
        deviceNameCache = name;
    }

    /**
     * A null event is a no-op, which onPageFinished uses when nothing is connected. The event name
     * is placed into the script as a method name, so callers pass only "onConnected" or
     * "onDisconnected"; "onConnected" runs n.onConnected() and then n.onStateChanged(true).
     */
    private void notifyCast(String event) {
        if (event == null) return;
        final boolean connected = "onConnected".equals(event);
        main.post(() -> web.evaluateJavascript(
            "(function(){var n=window.DeckCastNative;if(!n)return;try{" +
            "n." + event + "&&n." + event + "();n.onStateChanged&&n.onStateChanged(" + connected + ")" +
            "}catch(e){}})()", null));
    }

    // Empty callback: registering it is what keeps route discovery running.
    private final MediaRouter.Callback discoveryCb = new MediaRouter.Callback() {};
    /**
     * Tracks whether discoveryCb is registered, so stopDiscovery does not remove it twice.
     */
    private boolean discovering = false;

    /**
     * Start/refresh TV discovery. Called in onStart (passive) and before
     * opening the chooser (active scan).
     */
    private void startDiscovery(boolean active) {
        // Removing the callback before adding it again lets the new flags replace the old ones, so
        // a later passive call drops the active scan started for the chooser. Any failure leaves
        // discovering unchanged.
        try {
            if (castContext == null) castContext = CastContext.getSharedInstance(this);
            MediaRouter router = MediaRouter.getInstance(getApplicationContext());
            router.removeCallback(discoveryCb);
            int flags = MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                      | (active ? MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN : 0);
            router.addCallback(castContext.getMergedSelector(), discoveryCb, flags);
            discovering = true;
        } catch (Throwable t) {}
    }

    /** Stop discovery while the activity isn't visible. */
    private void stopDiscovery() {
        // Skips the router entirely when discovery never started, for example when getting the
        // Cast context failed.
        if (!discovering) return;
        try {
            MediaRouter.getInstance(getApplicationContext()).removeCallback(discoveryCb);
        } catch (Throwable t) {}
        discovering = false;
    }

    /**
     * Discovery is bound to visibility: passive from onStart, and stopped in onStop before super.
     */
    @Override protected void onStart() { super.onStart(); startDiscovery(false); }
    @Override protected void onStop() { stopDiscovery(); super.onStop(); }

    /**
     * A hidden MediaRouteButton that the "Send to TV" button drives via
     * showDialog(). 1px and invisible.
     */
    private MediaRouteButton mrb;
    /**
     * The 1x1 invisible button is attached to the root so it can show its own dialogs. If setup
     * fails, mrb stays null and showCastPicker builds the dialogs itself.
     */
    private void setupCastButton() {
        try {
            mrb = new MediaRouteButton(this);
            mrb.setVisibility(View.INVISIBLE);
            root.addView(mrb, new FrameLayout.LayoutParams(1, 1));
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mrb);
        } catch (Throwable t) { mrb = null; }
    }

    /**
     * "Send to TV" → open the device chooser directly. If already connected,
     * show the controller/disconnect dialog. Falls back to building the
     * dialogs directly when the hidden MediaRouteButton can't show one.
     */
    private void showCastPicker() {
        // Retries getting the shared context on each tap, because initCast may have failed
        // earlier.
        if (castContext == null) {
            try { castContext = CastContext.getSharedInstance(this); }
            catch (Throwable t) { castContext = null; }
        }
        if (castContext == null) {
            android.widget.Toast.makeText(this,
                "Google Cast needs Google Play services", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // Android 13+ requires NEARBY_WIFI_DEVICES to discover Cast receivers.
        // The chooser still opens either way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
               != PackageManager.PERMISSION_GRANTED) {
            // The permission request is not awaited; the chooser opens right away and discovery
            // may find more devices once access is granted.
            try {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.NEARBY_WIFI_DEVICES }, 77);
            } catch (Throwable ignore) {}
        }
        // Scan actively while the picker is up.
        startDiscovery(true);
        try {
            // showDialog returns true when it opened either the chooser or the controller dialog,
            // which ends the method here.
            if (mrb != null && mrb.showDialog()) return;   // chooser / controller opened
            if (castConnected()) {
                // When already connected, the controller dialog offers disconnect instead of a new
                // device list.
                new MediaRouteControllerDialog(this).show();
            } else {
                MediaRouteSelector sel = castContext.getMergedSelector();
                MediaRouteChooserDialog chooser = new MediaRouteChooserDialog(this);
                chooser.setRouteSelector(sel);
                // Back to passive discovery once the chooser closes.
                chooser.setOnDismissListener(dlg -> startDiscovery(false));
                chooser.show();
            }
        } catch (Throwable t) {
            android.widget.Toast.makeText(this,
                "Cast unavailable: " + t.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // Hardware volume keys drive the connected TV while casting. Fall through
    // when not casting.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While casting, each ACTION_DOWN, including key repeats from holding the key, changes
        // receiver volume by 0.05. Both down and up events are consumed.
        int code = event.getKeyCode();
        if ((code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)
                && connectedFlag) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                castPlayer.nudgeVolume(code == KeyEvent.KEYCODE_VOLUME_UP ? 0.05 : -0.05);
            }
            return true;   // consume both down and up so the phone volume isn't changed
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        // Passes the view's own flag back to it, re-running the setter with an unchanged value on
        // each resume.
        web.setMediaActive(web.isMediaActive());
    }

    /**
     * The session listener and the notification controller are removed first, so no callback
     * reaches a WebView that is about to be destroyed.
     */
    @Override protected void onDestroy() {
        try {
            if (castContext != null && castListener != null)
                castContext.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        } catch (Throwable ignore) {}
        // Clearing the controller stops notification commands from reaching this instance; a
        // recreated activity installs its own in onCreate.
        MediaPlaybackService.setController(null);
        // Only a finishing activity stops audio; configuration-change destroys
        // must not cut it.
        if (isFinishing()) {
            if (castPlayer != null) castPlayer.shutdown();
            MediaPlaybackService.shutdown(this);
        }
        // Detaching before destroy mirrors onRenderProcessGone and covers both finishing and
        // configuration-change destroys.
        if (web != null) { ViewGroup p = (ViewGroup) web.getParent(); if (p != null) p.removeView(web); web.destroy(); }
        super.onDestroy();
    }
}
