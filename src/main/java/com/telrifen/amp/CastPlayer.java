/*
 * Drives playback on a Cast receiver and hosts uploaded files for it on a LAN HTTP server. Session
 * callbacks attach a RemoteMediaClient, and its status and progress events rebuild a JSON status
 * string that callers read through status(). A load probes the content type on a background thread
 * and then posts back to the main thread. A generation counter there drops any result that a newer
 * load, stop or session change has superseded. Uploads write Base64 chunks into cache files,
 * register them with LocalMediaServer under a random token and return a URL on the phone's LAN
 * address.
 */
package com.telrifen.amp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class CastPlayer {

    interface Host {
        CastSession session();
    }

    private final Context app;
    private final Host host;

    /**
     * Client of the current session; it is assigned and cleared only inside main-thread posts, and
     * every transport call treats null as not connected.
     */
    private RemoteMediaClient attached;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final LocalMediaServer server = new LocalMediaServer();
    private final File dir;
    /**
     * Open uploads keyed by the caller's id; the four maps are filled together in uploadBegin and
     * emptied together by uploadEnd or uploadAbort, all under the instance lock.
     */
    private final Map<String, FileOutputStream> open = new HashMap<>();
    private final Map<String, String> openTok = new HashMap<>();
    private final Map<String, String> openKey = new HashMap<>();
    private final Map<String, String> openType = new HashMap<>();

    /**
     * Echoed as gen in every status; each load, stop and session change bumps it, and async
     * results carrying an older number are ignored. Loads bump it on the bridge thread and the
     * rest on the main thread, so every bump holds the instance lock.
     */
    private volatile int gen = 0;
    private boolean loaded = false;
    private String loadErr = "";
    /**
     * Volatile because it is written from the caller's thread in load, from the main thread and
     * read by status() from any thread.
     */
    private volatile String status = "{\"s\":\"none\",\"gen\":0}";
    private String currentToken = "";
    private volatile String deviceIp = "";

    private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
        @Override public void onStatusUpdated() { refresh(); }
    };
    private final RemoteMediaClient.ProgressListener progressListener =
            (pos, dur) -> refresh();

    CastPlayer(Context app, Host host) {
        this.app = app.getApplicationContext();
        this.host = host;
        this.dir = new File(this.app.getCacheDir(), "cast");
        this.dir.mkdirs();
        // Leftover files from an earlier instance are deleted before any upload token is issued.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    /* Session lifecycle */

    void onSessionStarted(CastSession s) {
        // Posted to the main thread so attach, detach and gen changes stay ordered with doLoad and
        // the transport calls; detaching first means an earlier client never keeps feeding
        // refresh.
        main.post(() -> {
            detach();
            if (s == null) return;
            attached = s.getRemoteMediaClient();
            // The device address lets lanAddress prefer a phone interface on the same /24; any
            // failure leaves it empty, which turns that preference off.
            try {
                CastDevice d = s.getCastDevice();
                deviceIp = (d != null && d.getInetAddress() != null)
                        ? d.getInetAddress().getHostAddress() : "";
            } catch (Throwable t) {
                deviceIp = "";
            }
            if (attached != null) {
                attached.registerCallback(callback);
                // Progress ticks every 500 ms rebuild the status, so pos advances during playback.
                attached.addProgressListener(progressListener, 500);
            }
            loaded = false;
            synchronized (this) { gen++; }
            status = "{\"s\":\"none\",\"gen\":" + gen + "}";
        });
    }

    void onSessionEnded() {
        main.post(() -> {
            detach();
            loaded = false;
            synchronized (this) { gen++; }
            status = "{\"s\":\"none\",\"gen\":" + gen + "}";
        });
    }

    private void detach() {
        if (attached != null) {
            try { attached.unregisterCallback(callback); } catch (Throwable ignored) {}
            try { attached.removeProgressListener(progressListener); } catch (Throwable ignored) {}
            attached = null;
        }
    }

    void shutdown() {
        // Stops and empties the HTTP server; open uploads in the maps are not touched here.
        server.stop();
        server.clear();
    }

    /* Status */

    String status() {
        return status;
    }

    /**
     * Priority order: no client gives none, a stored load error gives idle with reason error, and
     * an unconfirmed load gives loading; otherwise the receiver's player state is mapped. Only
     * that last case adds pos and dur in seconds (dur -1 when unknown) and vol. Any exception
     * keeps the previous status.
     */
    private void refresh() {
        try {
            RemoteMediaClient c = attached;
            JSONObject o = new JSONObject();
            o.put("gen", gen);
            if (c == null) {
                o.put("s", "none");
                status = o.toString();
                return;
            }
            if (!loadErr.isEmpty()) {
                o.put("s", "idle").put("r", "error").put("err", loadErr);
                status = o.toString();
                return;
            }
            if (!loaded) {
                o.put("s", "loading");
                status = o.toString();
                return;
            }
            switch (c.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    o.put("s", "playing"); break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    o.put("s", "paused"); break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    o.put("s", "buffering"); break;
                case MediaStatus.PLAYER_STATE_IDLE: {
                    o.put("s", "idle");
                    int ir = c.getIdleReason();
                    String r = "";
                    if (ir == MediaStatus.IDLE_REASON_FINISHED) r = "finished";
                    else if (ir == MediaStatus.IDLE_REASON_CANCELED) r = "cancelled";
                    else if (ir == MediaStatus.IDLE_REASON_INTERRUPTED) r = "interrupted";
                    else if (ir == MediaStatus.IDLE_REASON_ERROR) r = "error";
                    o.put("r", r);
                    break;
                }
                default:
                    o.put("s", "loading");
            }
            // Milliseconds become seconds, e.g. 90500 gives pos 90.5.
            o.put("pos", c.getApproximateStreamPosition() / 1000.0);
            long dur = c.getStreamDuration();
            o.put("dur", dur > 0 ? dur / 1000.0 : -1.0);
            CastSession cs = host.session();
            if (cs != null) o.put("vol", cs.getVolume());
            status = o.toString();
        } catch (Throwable ignored) {}
    }

    /* Load — probe live URLs for a concrete type, else guess it from the URL. */

    int load(String json) {
        // The generation is claimed synchronously, so the caller can match it to later statuses;
        // e.g. a return of 7 means statuses with gen 7 describe this request.
        int myGen;
        synchronized (this) { myGen = ++gen; }
        loaded = false;
        loadErr = "";
        currentToken = "";
        status = "{\"s\":\"loading\",\"gen\":" + myGen + "}";
        new Thread(() -> {
            try {
                JSONObject j = new JSONObject(json);
                String url = j.getString("url");
                boolean live = j.optBoolean("live", false);
                String type = j.optString("type", "");

                // Live streams are always probed, and a probed type overrides a given one. A
                // failed probe keeps the given type or falls back to guessType. On-demand URLs
                // that come with a type skip both. E.g. live with type audio/aac, whose server
                // answers audio/ogg, loads as audio/ogg.
                if (type.isEmpty() || live) {
                    String probed = live ? sniffLiveContentType(url) : "";
                    if (!probed.isEmpty()) type = probed;
                    else if (type.isEmpty()) type = guessType(url);
                }

                String contentType = type;
                main.post(() -> doLoad(myGen, j, url, contentType, live));
            } catch (Throwable t) {
                // Malformed JSON or a missing url surfaces as idle with err "bad request", unless
                // a newer load has started.
                main.post(() -> fail(myGen, "bad request"));
            }
        }, "rramp-cast-load").start();
        return myGen;
    }

    private void fail(int fg, String err) {
        // A stale failure never overwrites the status of a newer load.
        if (fg != gen) return;
        loadErr = err != null ? err : "error";
        refresh();
    }

    private void doLoad(int fg, JSONObject j, String url, String type, boolean live) {
        if (fg != gen) return;  // superseded by a newer load
        RemoteMediaClient c = attached;
        if (c == null) { fail(fg, "not connected"); return; }
        try {
            MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            md.putString(MediaMetadata.KEY_TITLE, j.optString("title", "R&R Amp"));
            String artist = j.optString("artist", "");
            md.putString(MediaMetadata.KEY_ARTIST, artist.isEmpty() ? "R&R Amp" : artist);
            md.putString(MediaMetadata.KEY_ALBUM_TITLE, "R&R Amp");
            md.putString(MediaMetadata.KEY_ALBUM_ARTIST, "R&R Amp");
            String art = j.optString("art", "");
            if (!art.isEmpty()) md.addImage(new WebImage(Uri.parse(art)));

            MediaInfo.Builder mib = new MediaInfo.Builder(url)
                    .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(type)
                    .setMetadata(md);
            // Seconds are sent as milliseconds, e.g. dur 215.4 becomes 215400; live streams omit
            // duration and start at 0.
            double dur = j.optDouble("dur", 0);
            if (!live && dur > 0) mib.setStreamDuration((long) (dur * 1000));

            MediaLoadRequestData req = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mib.build())
                    .setAutoplay(true)
                    .setCurrentTime(live ? 0 : (long) (j.optDouble("pos", 0) * 1000))
                    .build();

            // The generation is checked again because a newer load or stop may have run while the
            // receiver answered; only success sets loaded, which lets refresh report the real
            // player state.
            c.load(req).setResultCallback(r -> {
                if (fg != gen) return;
                if (r.getStatus().isSuccess()) { loaded = true; loadErr = ""; }
                else loadErr = "load failed (" + r.getStatus().getStatusCode() + ")";
                refresh();
            });
        } catch (Throwable t) {
            // A null exception message becomes the text "null".
            fail(fg, String.valueOf(t.getMessage()));
        }
    }

    /* Transport */

    void play()  { main.post(() -> { if (attached != null) attached.play(); }); }
    void pause() { main.post(() -> { if (attached != null) attached.pause(); }); }

    void stop() {
        main.post(() -> {
            if (attached != null) {
                attached.stop();
            }
            // State is reset even without a client, and the gen bump cancels any pending load.
            loaded = false; loadErr = ""; synchronized (this) { gen++; }
            status = "{\"s\":\"none\",\"gen\":" + gen + "}";
        });
    }

    void seek(double sec) {
        main.post(() -> {
            RemoteMediaClient c = attached;
            if (c == null) return;
            c.seek(new MediaSeekOptions.Builder()
                    .setPosition((long) (Math.max(0, sec) * 1000))
                    .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                    .build());
        });
    }

    void volume(double frac) {
        main.post(() -> {
            CastSession cs = host.session();
            if (cs == null) return;
            try { cs.setVolume(Math.max(0, Math.min(1, frac))); } catch (Throwable ignored) {}
        });
    }

    void nudgeVolume(double delta) {
        main.post(() -> {
            CastSession cs = host.session();
            if (cs == null) return;
            try {
                // The delta is added before clamping to 0..1, e.g. 0.95 + 0.1 is set as 1.
                double v = cs.getVolume() + delta;
                cs.setVolume(Math.max(0, Math.min(1, v)));
            } catch (Throwable ignored) {}
        });
    }

    /* Type guessing */

    static String guessType(String url) {
        // Matches the path extension after lowercasing and dropping the query, e.g. Song.MP3?x=1
        // gives audio/mpeg; unknown extensions also get audio/mpeg.
        String u = url.toLowerCase(Locale.ROOT);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (u.endsWith(".mp3")) return "audio/mpeg";
        if (u.endsWith(".m4a") || u.endsWith(".mp4")) return "audio/mp4";
        if (u.endsWith(".aac")) return "audio/aac";
        if (u.endsWith(".ogg") || u.endsWith(".oga")) return "audio/ogg";
        if (u.endsWith(".opus")) return "audio/ogg";
        if (u.endsWith(".flac")) return "audio/flac";
        if (u.endsWith(".wav")) return "audio/wav";
        if (u.endsWith(".webm")) return "audio/webm";
        if (u.endsWith(".m3u8")) return "application/x-mpegURL";
        return "audio/mpeg";
    }

    /**
     * Requests the URL with 4 s timeouts and returns a normalized type, or empty on a non-2xx
     * code, a missing header, an unsupported type or any exception.
     */
    private static String sniffLiveContentType(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            // Asks stream servers not to interleave metadata into the response.
            conn.setRequestProperty("Icy-MetaData", "0");
            conn.setRequestProperty("User-Agent", "R&RAmp/1.5");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return "";
            String raw = conn.getContentType();
            if (raw == null) return "";
            // Parameters are dropped, e.g. "audio/mp3; charset=x" becomes audio/mp3 and then
            // audio/mpeg; any type containing mpegurl maps to the same HLS type guessType uses.
            String type = raw.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (type.contains("mpegurl")) return "application/x-mpegURL";
            if (type.equals("audio/mp3")) return "audio/mpeg";
            if (type.startsWith("audio/")) return type;
            if (type.equals("application/ogg")) return type;
            return "";
        } catch (Throwable t) {
            return "";
        } finally {
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) {} }
        }
    }

    /* Local HTTP file hosting for uploads */

    String hosted(String key) {
        // Empty when nothing is registered under key or the URL cannot be built.
        try {
            LocalMediaServer.Entry e = server.byKey(key);
            return e == null ? "" : urlFor(e);
        } catch (Throwable t) { return ""; }
    }

    /**
     * Any unfinished upload with the same id is aborted first. The file is named by a
     * 32-hex-character token plus the extension stripped to letters and digits, e.g. ext ".m4a"
     * gives token.m4a. A missing type is stored as application/octet-stream.
     */
    synchronized boolean uploadBegin(String id, String key, String ext, String type) {
        try {
            uploadAbort(id);
            String tok = UUID.randomUUID().toString().replace("-", "");
            String cleanExt = ext == null ? "" : ext.replaceAll("[^A-Za-z0-9]", "");
            File f = new File(dir, tok + (cleanExt.isEmpty() ? "" : "." + cleanExt));
            open.put(id, new FileOutputStream(f));
            openTok.put(id, tok);
            openKey.put(id, key);
            openType.put(id, (type == null || type.isEmpty()) ? "application/octet-stream" : type);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    synchronized boolean uploadChunk(String id, String b64) {
        FileOutputStream fos = open.get(id);
        if (fos == null) return false;
        try {
            // A decode or write error aborts the whole upload and deletes its file.
            fos.write(Base64.decode(b64, Base64.DEFAULT));
            return true;
        } catch (Throwable t) {
            uploadAbort(id);
            return false;
        }
    }

    synchronized String uploadEnd(String id) {
        // All four entries are removed first, so the id is released even if later steps fail.
        FileOutputStream fos = open.remove(id);
        String tok = openTok.remove(id);
        String key = openKey.remove(id);
        String type = openType.remove(id);
        if (fos == null) return "";
        try {
            fos.flush(); fos.close();
            File match = null;
            File[] all = dir.listFiles();
            // The file is found again by its token prefix, since the name may carry an extension.
            if (all != null) for (File f : all) {
                if (f.getName().startsWith(tok)) { match = f; break; }
            }
            if (match == null) return "";
            server.start();
            LocalMediaServer.Entry old = server.byKey(key);
            // A file already hosted under the same key is replaced.
            if (old != null) server.remove(old);
            LocalMediaServer.Entry entry = server.register(key, tok, match, type);
            // Trimming protects the new token, so the file just uploaded is never evicted.
            trim(tok);
            return urlFor(entry);
        } catch (Throwable t) {
            return "";
        }
    }

    synchronized void uploadAbort(String id) {
        FileOutputStream fos = open.remove(id);
        String tok = openTok.remove(id);
        openKey.remove(id);
        openType.remove(id);
        if (fos != null) { try { fos.close(); } catch (IOException ignored) {} }
        if (tok != null) {
            File[] all = dir.listFiles();
            if (all != null) for (File f : all) {
                if (f.getName().startsWith(tok)) f.delete();
            }
        }
    }

    /**
     * Keeps at most six entries by removing the oldest by modification time, skipping keep; e.g.
     * with 8 entries the two oldest go, but if one is keep, 7 remain.
     */
    private void trim(String keep) {
        List<LocalMediaServer.Entry> all = new ArrayList<>();
        for (LocalMediaServer.Entry e : server.all()) all.add(e);
        if (all.size() <= 6) return;
        Collections.sort(all, (a, b) ->
                Long.compare(a.file.lastModified(), b.file.lastModified()));
        for (int i = 0; i < all.size() - 6; i++) {
            if (!all.get(i).token.equals(keep)) server.remove(all.get(i));
        }
    }

    /**
     * The server is started again to get its port; the path is /m/ plus the token and the file's
     * own extension.
     */
    private String urlFor(LocalMediaServer.Entry e) throws IOException {
        int port = server.start();
        String host = lanAddress();
        return "http://" + host + ":" + port + "/m/" + e.token + extOf(e.file.getName());
    }

    private static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * An IPv4 address on the Cast device's /24 wins, then the first on a wlan or eth interface,
     * then the first site-local one, then loopback. Down and loopback interfaces are skipped. A
     * listing failure keeps whatever was found so far.
     */
    private String lanAddress() {
        String preferred = null, wifi = null, site = null;
        String ip = deviceIp;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String addr = a.getHostAddress();
                    if (!ip.isEmpty() && sameSubnet24(addr, ip)) preferred = addr;
                    if (ni.getName().startsWith("wlan") || ni.getName().startsWith("eth")) {
                        if (wifi == null) wifi = addr;
                    }
                    if (site == null && a.isSiteLocalAddress()) site = addr;
                }
            }
        } catch (Throwable ignored) {}
        if (preferred != null) return preferred;
        if (wifi != null) return wifi;
        if (site != null) return site;
        return "127.0.0.1";
    }

    /**
     * Compares text before the last dot, i.e. the first three octets; e.g. a.b.c.20 and a.b.c.7
     * match, a.b.d.7 does not.
     */
    private static boolean sameSubnet24(String a, String b) {
        int ia = a.lastIndexOf('.'), ib = b.lastIndexOf('.');
        return ia > 0 && ib > 0 && a.substring(0, ia).equals(b.substring(0, ib));
    }
}
