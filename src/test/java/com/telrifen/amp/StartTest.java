/*
 * The start (job 1): the launcher intent opens MainActivity, whose WebView loads HOME with the
 * settings and interfaces the page needs; after a configuration change its state is restored.
 * The README's start command runs this test.
 */
package com.telrifen.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensThePlayerAndRecreateRestoresIt() throws Exception {
        ActivityController<MainActivity> c = launch();
        BackgroundWebView web = web(c.get());
        ShadowWebView sw = shadowOf(web);
        assertEquals(MainActivity.HOME, sw.getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getUserAgentString().endsWith(" RRAmpApp/1.5"));
        assertNotNull(sw.getJavascriptInterface("AndroidMedia"));
        assertNotNull(sw.getJavascriptInterface("AndroidCast"));
        System.out.println("MainActivity started through the launcher intent, loading " + sw.getLastLoadedUrl());

        sw.pushEntryToHistory(MainActivity.HOME + "#queue");
        c.recreate();
        // The restored history, not a fresh load of HOME.
        assertEquals(MainActivity.HOME + "#queue", shadowOf(web(c.get())).getLastLoadedUrl());
    }
}
