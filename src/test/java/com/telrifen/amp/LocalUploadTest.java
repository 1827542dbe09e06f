/*
 * Job 8: a local file streamed from the page in Base64 chunks is hosted by LocalMediaServer for the
 * TV. The returned LAN URL is fetched with its host swapped for 127.0.0.1.
 */
package com.telrifen.amp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LocalUploadTest extends AppTest {

    private ActivityController<MainActivity> c;
    private MainActivity.CastBridge cast;

    @Before
    public void start() throws Exception {
        c = launch();
        cast = (MainActivity.CastBridge) shadowOf(web(c.get())).getJavascriptInterface("AndroidCast");
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private String upload(String key, String id, String body) {
        assertTrue(cast.uploadBegin("audio/mpeg", key, ".mp3", id));
        assertTrue(cast.uploadChunk(id, b64(body)));
        return cast.uploadEnd(id);
    }

    private static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection h = (HttpURLConnection)
                new URL(url.replaceFirst("//[^/:]+:", "//127.0.0.1:")).openConnection();
        if (range != null) h.setRequestProperty("Range", range);
        return h;
    }

    private static String body(HttpURLConnection h) throws IOException {
        try (InputStream in = h.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String[] cacheFiles() {
        return new File(app().getCacheDir(), "cast").list();
    }

    @Test
    public void uploadedFileIsServedWithRanges() throws Exception {
        assertTrue(cast.uploadBegin("audio/mpeg", "song-key", ".mp3", "u1"));
        assertTrue(cast.uploadChunk("u1", b64("hello ")));
        assertTrue(cast.uploadChunk("u1", b64("world")));
        String url = cast.uploadEnd("u1");
        assertTrue(url, url.endsWith(".mp3"));
        assertEquals(url, cast.hosted("song-key"));

        HttpURLConnection h = get(url, null);
        assertEquals(200, h.getResponseCode());
        assertEquals("audio/mpeg", h.getContentType());
        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8),
                body(h).getBytes(StandardCharsets.UTF_8));

        h = get(url, "bytes=6-8");
        assertEquals(206, h.getResponseCode());
        assertEquals("bytes 6-8/11", h.getHeaderField("Content-Range"));
        assertEquals("wor", body(h));
        assertEquals(416, get(url, "bytes=20-").getResponseCode());

        assertEquals(404, get(url.replaceFirst("/m/.*", "/m/unknown.mp3"), null).getResponseCode());
    }

    @Test
    public void badChunkAbortAndUnknownIdLeaveNothing() {
        assertTrue(cast.uploadBegin("audio/mpeg", "k", ".mp3", "bad"));
        assertFalse(cast.uploadChunk("bad", "@@not base64@@"));
        assertEquals(0, cacheFiles().length);
        assertFalse(cast.uploadChunk("bad", b64("more")));

        assertTrue(cast.uploadBegin("audio/mpeg", "k", ".mp3", "gone"));
        assertTrue(cast.uploadChunk("gone", b64("part")));
        cast.uploadAbort("gone");
        assertEquals(0, cacheFiles().length);
        assertEquals("", cast.uploadEnd("gone"));
        assertEquals("", cast.hosted("k"));
    }

    @Test
    public void keepsSixFilesAndOnePerKey() throws Exception {
        for (int i = 1; i <= 7; i++) upload("key" + i, "id" + i, "file " + i);
        int hosted = 0;
        for (int i = 1; i <= 7; i++) if (!cast.hosted("key" + i).isEmpty()) hosted++;
        assertEquals(6, hosted);
        assertFalse(cast.hosted("key7").isEmpty());
        assertEquals(6, cacheFiles().length);

        String first = cast.hosted("key7");
        String second = upload("key7", "again", "replaced");
        assertEquals(second, cast.hosted("key7"));
        assertEquals("replaced", body(get(second, null)));
        assertEquals(404, get(first, null).getResponseCode());
    }

    @Test
    public void finishingStopsTheServerAndDeletesTheFiles() throws Exception {
        String url = upload("k", "id", "x");
        c.get().finish();
        c.pause().stop().destroy();
        assertEquals(0, cacheFiles().length);
        assertThrows(IOException.class, () -> get(url, null).getResponseCode());
    }
}
