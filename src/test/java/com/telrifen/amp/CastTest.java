/*
 * Jobs 5, 6, 7, 9 and 17: Google Cast through the AndroidCast interface and the activity, with
 * ShadowCastContext and mocks of the Cast classes standing in for Play services and the TV.
 */
package com.telrifen.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@Config(shadows = ShadowCastContext.class)
public class CastTest extends AppTest {

    private final CastContext context = mock(CastContext.class);
    private final SessionManager sessions = mock(SessionManager.class);
    private final CastSession session = mock(CastSession.class);
    private final CastDevice device = mock(CastDevice.class);
    private final RemoteMediaClient client = mock(RemoteMediaClient.class);
    @SuppressWarnings("unchecked")
    private final PendingResult<RemoteMediaClient.MediaChannelResult> pending = mock(PendingResult.class);
    private final List<MediaLoadRequestData> requests = new ArrayList<>();

    private ActivityController<MainActivity> c;
    private MainActivity.CastBridge cast;
    private SessionManagerListener<CastSession> listener;

    @Before
    public void standIn() {
        when(context.getSessionManager()).thenReturn(sessions);
        when(context.getMergedSelector()).thenReturn(new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CastOptionsProvider.RECEIVER_APP_ID))
                .build());
        when(session.getCastDevice()).thenReturn(device);
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(session.isConnected()).thenReturn(true);
        when(device.getFriendlyName()).thenReturn("Living Room TV");
        when(client.load(any(MediaLoadRequestData.class))).thenAnswer(inv -> {
            requests.add(inv.getArgument(0));
            return pending;
        });
    }

    @After
    public void noPlayServices() {
        ShadowCastContext.instance = null;
    }

    @SuppressWarnings("unchecked")
    private void start(boolean playServices) throws Exception {
        ShadowCastContext.instance = playServices ? context : null;
        c = launch();
        cast = (MainActivity.CastBridge) shadowOf(web(c.get())).getJavascriptInterface("AndroidCast");
        if (!playServices) return;
        ArgumentCaptor<SessionManagerListener<CastSession>> l = ArgumentCaptor.forClass(SessionManagerListener.class);
        verify(sessions).addSessionManagerListener(l.capture(), eq(CastSession.class));
        listener = l.getValue();
    }

    private void connect() throws Exception {
        start(true);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        listener.onSessionStarted(session, "s1");
        idle();
    }

    /** CastPlayer works on a thread of its own, then posts to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private JSONObject status() throws Exception {
        return new JSONObject(cast.status());
    }

    @SuppressWarnings("unchecked")
    private void answerLoad(int code) {
        ArgumentCaptor<ResultCallback<RemoteMediaClient.MediaChannelResult>> cb =
                ArgumentCaptor.forClass(ResultCallback.class);
        verify(pending, atLeastOnce()).setResultCallback(cb.capture());
        RemoteMediaClient.MediaChannelResult r = mock(RemoteMediaClient.MediaChannelResult.class);
        when(r.getStatus()).thenReturn(new Status(code));
        cb.getValue().onResult(r);
    }

    private String lastScript() {
        return shadowOf(web(c.get())).getLastEvaluatedJavascript();
    }

    @Test
    public void castPickerShowsTheChooserOrSaysPlayServicesAreMissing() throws Exception {
        start(true);
        cast.openCastPicker();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
        assertTrue(Arrays.asList(shadowOf(c.get()).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.NEARBY_WIFI_DEVICES"));
        ShadowDialog.getLatestDialog().dismiss();
        c.pause().stop().destroy();

        ShadowDialog.reset();
        start(false);
        cast.openCastPicker();
        idle();
        assertEquals("Google Cast needs Google Play services", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sessionEventsReachThePage() throws Exception {
        connect();
        assertTrue(cast.isConnected());
        assertEquals("Living Room TV", cast.deviceName());
        assertTrue(lastScript().contains("n.onConnected&&n.onConnected()"));

        listener.onSessionEnded(session, 0);
        idle();
        assertFalse(cast.isConnected());
        assertEquals("", cast.deviceName());
        assertTrue(lastScript().contains("n.onDisconnected&&n.onDisconnected()"));

        // A page that finishes loading while a session exists is told of it.
        shadowOf(web(c.get())).getWebViewClient().onPageFinished(web(c.get()), MainActivity.HOME);
        idle();
        assertTrue(lastScript().contains("n.onConnected&&n.onConnected()"));
    }

    @Test
    public void loadSendsTheTrackAndStatusFollowsTheReceiver() throws Exception {
        connect();
        int gen = cast.load("{\"url\":\"http://music.example/Song.MP3?x=1\",\"title\":\"T\",\"artist\":\"A\","
                + "\"art\":\"http://music.example/a.jpg\",\"dur\":215.4,\"pos\":12}");
        await(() -> !requests.isEmpty());
        MediaLoadRequestData req = requests.get(0);
        MediaInfo info = req.getMediaInfo();
        assertEquals("audio/mpeg", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
        assertEquals("T", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("A", info.getMetadata().getString(MediaMetadata.KEY_ARTIST));
        assertEquals(1, info.getMetadata().getImages().size());
        assertEquals(215400, info.getStreamDuration());
        assertEquals(12000, req.getCurrentTime());
        assertEquals("loading", status().getString("s"));

        when(client.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_PLAYING);
        when(client.getApproximateStreamPosition()).thenReturn(30000L);
        when(client.getStreamDuration()).thenReturn(215400L);
        when(session.getVolume()).thenReturn(0.5);
        answerLoad(0);
        JSONObject s = status();
        assertEquals("playing", s.getString("s"));
        assertEquals(gen, s.getInt("gen"));
        assertEquals(30.0, s.getDouble("pos"), 1e-9);
        assertEquals(215.4, s.getDouble("dur"), 1e-9);
        assertEquals(0.5, s.getDouble("vol"), 1e-9);

        ArgumentCaptor<RemoteMediaClient.Callback> cb = ArgumentCaptor.forClass(RemoteMediaClient.Callback.class);
        verify(client).registerCallback(cb.capture());
        when(client.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_IDLE);
        when(client.getIdleReason()).thenReturn(MediaStatus.IDLE_REASON_FINISHED);
        cb.getValue().onStatusUpdated();
        assertEquals("idle", status().getString("s"));
        assertEquals("finished", status().getString("r"));
    }

    @Test
    public void loadErrorsShowInTheStatus() throws Exception {
        connect();
        cast.load("{\"url\":\"http://music.example/a.ogg\"}");
        await(() -> !requests.isEmpty());
        answerLoad(2100);
        assertEquals("load failed (2100)", status().getString("err"));

        cast.load("{not json");
        await(() -> cast.status().contains("bad request"));
        assertEquals("idle", status().getString("s"));

        // Without a session the load fails "not connected"; refresh reports no client as none first.
        listener.onSessionEnded(session, 0);
        idle();
        int gen = cast.load("{\"url\":\"http://music.example/a.ogg\"}");
        await(() -> cast.status().equals("{\"gen\":" + gen + ",\"s\":\"none\"}"));
    }

    @Test
    public void liveUrlIsProbedForItsType() throws Exception {
        HttpServer radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radio.createContext("/live", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mp3; charset=x");
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        radio.start();
        try {
            connect();
            cast.load("{\"url\":\"http://127.0.0.1:" + radio.getAddress().getPort() + "/live\",\"live\":true,"
                    + "\"type\":\"audio/aac\",\"dur\":60,\"pos\":5}");
            await(() -> !requests.isEmpty());
        } finally {
            radio.stop(0);
        }
        MediaInfo info = requests.get(0).getMediaInfo();
        assertEquals("audio/mpeg", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
        assertEquals(0, requests.get(0).getCurrentTime());
    }

    @Test
    public void stopDropsALateLoadResultAndTransportIsClamped() throws Exception {
        connect();
        int gen = cast.load("{\"url\":\"http://music.example/a.mp3\"}");
        await(() -> !requests.isEmpty());
        cast.stop();
        idle();
        verify(client).stop();
        assertEquals("{\"s\":\"none\",\"gen\":" + (gen + 1) + "}", cast.status());
        answerLoad(0);
        assertEquals("{\"s\":\"none\",\"gen\":" + (gen + 1) + "}", cast.status());

        cast.seek(-3);
        cast.setVolume(1.7);
        idle();
        verify(client).seek(argThat(o -> o.getPosition() == 0));
        verify(session).setVolume(1.0);
    }

    @Test
    public void volumeKeysDriveTheTvOnlyWhileConnected() throws Exception {
        connect();
        when(session.getVolume()).thenReturn(0.5);
        assertTrue(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();
        verify(session).setVolume(0.55);
        when(session.getVolume()).thenReturn(0.02);
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        verify(session).setVolume(0.0);

        listener.onSessionEnded(session, 0);
        idle();
        assertFalse(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();
        verify(session, times(2)).setVolume(anyDouble());
    }

    @Test
    public void optionsProviderIsNamedInTheManifest() throws Exception {
        CastOptions o = new CastOptionsProvider().getCastOptions(app());
        assertEquals("CC1AD845", o.getReceiverApplicationId());
        assertTrue(o.getStopReceiverApplicationWhenEndingSession());
        assertFalse(o.getCastMediaOptions().getMediaSessionEnabled());
        assertNull(o.getCastMediaOptions().getNotificationOptions());
        assertEquals(CastOptionsProvider.class.getName(), app().getPackageManager()
                .getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA).metaData
                .getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"));
    }
}
