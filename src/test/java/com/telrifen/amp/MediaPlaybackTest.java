/*
 * Jobs 2, 3, 4 and 16: the page's now-playing reports reach the notification and media session,
 * notification commands come back to the page's buttons, and only a finishing activity stops it.
 */
package com.telrifen.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Tests that drive playback through the page's "AndroidMedia" bridge and check the resulting
 * MediaPlaybackService: its foreground notification, its action titles and when it stops. The
 * shared path is report(), which calls the bridge as the page would, consumes the service intent
 * the app started, and builds a fresh service from it. Each test must assign c with launch()
 * before calling report(), because report() reaches the WebView through c. Commands are fed back
 * by reading the intent saved inside a notification action's PendingIntent and passing it to
 * startCommand.
 */
public class MediaPlaybackTest extends AppTest {

    /**
     * Set by each test with launch(); report() and the WebView lookups read it.
     */
    private ActivityController<MainActivity> c;

    /** The page's AndroidMedia.update, then the service started with the intent the app sent. */
    private ServiceController<MediaPlaybackService> report(boolean playing) throws Exception {
        // This fetches the object the activity registered under "AndroidMedia" on its WebView, so
        // the test calls the same update method the page's script would.
        MainActivity.MediaBridge bridge =
                (MainActivity.MediaBridge) shadowOf(web(c.get())).getJavascriptInterface("AndroidMedia");
        bridge.update(playing, "Song A", "Artist B");
        // Runs the posted work first, so the service start is queued before it is read.
        idle();
        // getNextStartedService removes the intent from the queue, so a second report() reads the
        // intent from its own update and not the first one.
        Intent sent = shadowOf(c.get().getApplication()).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), sent.getComponent().getClassName());
        // Each call builds a new service instance from the sent intent, so the assertions read
        // that instance's notification.
        return Robolectric.buildService(MediaPlaybackService.class, sent).create().startCommand(0, 1);
    }

    /**
     * Returns the action titles in order, for example [Previous, Pause, Next, Stop] while playing;
     * the second test relies on index 2 being Next and index 0 being Previous.
     */
    private static String[] actions(Notification n) {
        String[] a = new String[n.actions.length];
        for (int i = 0; i < a.length; i++) a[i] = n.actions[i].title.toString();
        return a;
    }

    @Test
    public void nowPlayingShowsANotificationWithTheControls() throws Exception {
        c = launch();
        ServiceController<MediaPlaybackService> s = report(true);
        assertTrue(web(c.get()).isMediaActive());
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("Song A", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist B", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[Previous, Pause, Next, Stop]", java.util.Arrays.toString(actions(n)));
        assertFalse(shadowOf(s.get()).isForegroundStopped());

        ServiceController<MediaPlaybackService> paused = report(false);
        assertFalse(web(c.get()).isMediaActive());
        assertEquals("[Previous, Play, Next, Stop]",
                java.util.Arrays.toString(actions(shadowOf(paused.get()).getLastForegroundNotification())));
        // Paused leaves the foreground but keeps the notification.
        assertTrue(shadowOf(paused.get()).isForegroundStopped());
        assertFalse(shadowOf(paused.get()).getNotificationShouldRemoved());
    }

    @Test
    public void notificationButtonClicksThePageButtonUntilTheActivityIsGone() throws Exception {
        c = launch();
        ServiceController<MediaPlaybackService> s = report(true);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        // The intent wrapped by the Next action is sent back to the service as a tap on the
        // notification would send it.
        Intent next = shadowOf(n.actions[2].actionIntent).getSavedIntent();
        s.withIntent(next).startCommand(0, 2);
        idle();
        BackgroundWebView web = web(c.get());
        // The command reaches the page as JavaScript that finds the element with id next, which
        // clicks the page's own button.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById('next')"));

        c.pause().stop().destroy();
        s.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        idle();
        // Previous was sent after the activity was destroyed, yet the last script is still the
        // Next one, so nothing was evaluated on the page.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById('next')"));
    }

    @Test
    public void onlyAFinishingActivityStopsTheService() throws Exception {
        c = launch();
        report(true);
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        ShadowApplication app = shadowOf(c.get().getApplication());

        // A configuration change destroys the activity without finishing it; the service is not
        // stopped and its one notification stays.
        c.recreate();
        assertNull(app.getNextStoppedService());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // finish() before destroy marks the activity as finishing, which is the only case where
        // the service is stopped and the notification removed.
        c.get().finish();
        c.pause().stop().destroy();
        assertEquals(MediaPlaybackService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
