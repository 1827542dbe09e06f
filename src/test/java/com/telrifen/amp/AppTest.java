/*
 * Shared set-up for the tests that build MainActivity: launch it as Android does, through the
 * manifest's launcher intent, reach its WebView and run the work it posts to the main thread.
 */
package com.telrifen.amp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** androidx's router outlives a test while Robolectric resets the framework's one. */
    @Before
    @After
    public void resetMediaRouter() throws Exception {
        Field f = MediaRouter.class.getDeclaredField("sGlobal");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<?> cls = Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity((Class<MainActivity>) cls, launcher).setup();
    }

    static ViewGroup root(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static BackgroundWebView web(MainActivity a) {
        return (BackgroundWebView) root(a).getChildAt(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
