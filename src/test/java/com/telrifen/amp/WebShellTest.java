/*
 * Jobs 10 to 15, the WebView shell's own: file picker, fullscreen video, Back, links, the cache
 * cleared on a new version, and a lost renderer.
 */
package com.telrifen.amp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests for the WebView shell: the file picker, fullscreen video, Back handling, links opened
 * outside, clearing the cache on a new version code, and recovery from a lost renderer. Each test
 * launches MainActivity and takes the WebChromeClient or WebViewClient installed on its WebView
 * from the Robolectric shadow. It calls those callbacks directly, as the WebView would. It then
 * checks the activity's started intents, its views and the WebView shadow. request() supplies
 * mocked WebResourceRequests that carry only a URL.
 */
public class WebShellTest extends AppTest {

    @Test
    public void filePickerHandsBackPickedUrisOnce() throws Exception {
        MainActivity a = launch().get();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // got::add stands in for the page's ValueCallback; the FileChooserParams are null, so the
        // chooser works without them.
        chrome.onShowFileChooser(web(a), got::add, null);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        assertArrayEquals(MainActivity.AUDIO_MIME, req.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri x = Uri.parse("content://docs/x"), y = Uri.parse("content://docs/y");
        // x is both the intent's data and the first clip item, with y as the second item; the
        // expected answer [x, y] shows x is not counted twice.
        ClipData clip = ClipData.newRawUri("", x);
        clip.addItem(new ClipData.Item(y));
        Intent data = new Intent().setData(x);
        data.setClipData(clip);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[] {x, y}, got.get(0));

        // A second chooser while one is pending answers the first with null; cancel gives null.
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        chrome.onShowFileChooser(web(a), first::add, null);
        chrome.onShowFileChooser(web(a), second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        // The first chooser's request is discarded; only the second is answered.
        shadowOf(a).getNextStartedActivityForResult();
        // A cancel with null data still answers the pending callback, with null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenMovesTheTaskBack() throws Exception {
        MainActivity a = launch().get();
        View video = new View(a);
        int[] hidden = {0};
        // The lambda counts onCustomViewHidden calls, so the test can check the page is told that
        // fullscreen ended exactly once.
        shadowOf(web(a)).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertSame(root(a), video.getParent());
        assertEquals(View.INVISIBLE, web(a).getVisibility());

        // Even with history available, the first Back only leaves fullscreen: the view is
        // detached, the WebView is shown again and goBack is not called.
        shadowOf(web(a)).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web(a).getVisibility());
        assertEquals(1, hidden[0]);
        assertEquals(0, shadowOf(web(a)).getGoBackInvocations());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());

        shadowOf(web(a)).setCanGoBack(false);
        // With no history left, Back moves the task to the back rather than finishing, so playback
        // can go on.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void otherHostsOpenInAnotherApp() throws Exception {
        MainActivity a = launch().get();
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Clears the activities started by launch, so the null check sees only what the link
        // callback starts.
        shadowOf(a).clearNextStartedActivities();
        // false means the WebView loads this URL itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("https://player.example/amp/list")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // true means the app took the link and started ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("https://elsewhere.example/x")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/x", view.getDataString());
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl is stubbed; every other getter returns Mockito's default.
        WebResourceRequest r = mock(WebResourceRequest.class);
        when(r.getUrl()).thenReturn(Uri.parse(url));
        return r;
    }

    @Test
    public void cacheIsClearedOnceForANewVersion() throws Exception {
        // Stores an older version code, 14, under "cache_vc"; the test relies on the installed
        // versionCode differing from it.
        app().getSharedPreferences("rramp_build", 0).edit().putInt("cache_vc", 14).commit();
        MainActivity a = launch().get();
        assertTrue(shadowOf(web(a)).wasClearCacheCalled());
        int vc = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        assertEquals(vc, app().getSharedPreferences("rramp_build", 0).getInt("cache_vc", 0));

        // The second launch finds the stored code equal to the current one and leaves the cache
        // alone.
        assertFalse(shadowOf(web(launch().get())).wasClearCacheCalled());
    }

    @Test
    public void lostRendererRecreatesTheActivity() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        BackgroundWebView dead = web(a);
        // Returning true tells the WebView the app handled the lost renderer; the detail argument
        // is null here.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        // Running posted work lets the recreate happen, after which the controller holds a new
        // activity that loads HOME.
        idle();
        assertNotSame(a, c.get());
        assertEquals(MainActivity.HOME, shadowOf(web(c.get())).getLastLoadedUrl());
    }
}
