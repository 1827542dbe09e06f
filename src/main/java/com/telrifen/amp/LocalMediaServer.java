/*
 * A small HTTP server that hosts CastPlayer's uploaded files for the Cast receiver on the LAN. Each
 * file is registered under the page's key and a random token, and is served at /m/ plus the
 * file's own name (the token and its extension), for GET and HEAD, with byte ranges so the
 * receiver can seek. It listens on a free port on all interfaces, one thread per connection, one
 * request per connection.
 */
package com.telrifen.amp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class LocalMediaServer {

    static final class Entry {
        final String key;
        final String token;
        final File file;
        final String type;

        Entry(String key, String token, File file, String type) {
            this.key = key;
            this.token = token;
            this.file = file;
            this.type = type;
        }
    }

    /** Entries by token in registration order; every access holds the instance lock. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private ServerSocket socket;

    /** Listens once; later calls return the same port until stop. */
    synchronized int start() throws IOException {
        if (socket == null) {
            ServerSocket s = new ServerSocket(0);
            Thread t = new Thread(() -> accept(s), "rramp-media-server");
            t.setDaemon(true);
            t.start();
            socket = s;
        }
        return socket.getLocalPort();
    }

    synchronized void stop() {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) {}
        socket = null;
    }

    /** Unregisters every entry and deletes its file. */
    synchronized void clear() {
        for (Entry e : entries.values()) e.file.delete();
        entries.clear();
    }

    synchronized Entry byKey(String key) {
        for (Entry e : entries.values()) if (Objects.equals(e.key, key)) return e;
        return null;
    }

    synchronized Entry register(String key, String token, File file, String type) {
        Entry e = new Entry(key, token, file, type);
        entries.put(token, e);
        return e;
    }

    synchronized void remove(Entry e) {
        entries.remove(e.token);
        e.file.delete();
    }

    synchronized List<Entry> all() {
        return new ArrayList<>(entries.values());
    }

    private synchronized Entry byName(String name) {
        for (Entry e : entries.values()) if (e.file.getName().equals(name)) return e;
        return null;
    }

    /** Ends when stop closes the socket. */
    private void accept(ServerSocket s) {
        try {
            while (true) {
                Socket c = s.accept();
                new Thread(() -> serve(c), "rramp-media-conn").start();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Answers one request. "Range: bytes=a-b" (b optional) gives 206 with that part, a start past
     * the end 416; a range that does not parse is ignored and the whole file is sent.
     */
    private void serve(Socket c) {
        try (Socket sock = c) {
            sock.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] req = String.valueOf(in.readLine()).split(" ");
            String range = null;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.toLowerCase(Locale.ROOT).startsWith("range:")) range = h.substring(6).trim();
            }
            OutputStream out = sock.getOutputStream();
            boolean head = req[0].equals("HEAD");
            Entry e = req.length > 1 && (head || req[0].equals("GET")) && req[1].startsWith("/m/")
                    ? byName(req[1].substring(3)) : null;
            if (e == null) {
                writeHead(out, "404 Not Found", "Content-Length: 0\r\n");
                return;
            }
            try (RandomAccessFile f = new RandomAccessFile(e.file, "r")) {
                long len = f.length(), from = 0, to = len - 1;
                String status = "200 OK", extra = "";
                if (range != null && range.startsWith("bytes=")) {
                    String[] r = range.substring(6).split("-", 2);
                    try {
                        from = Long.parseLong(r[0].trim());
                        if (r.length > 1 && !r[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(r[1].trim()));
                        status = "206 Partial Content";
                        extra = "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n";
                    } catch (NumberFormatException ignored) {
                        from = 0; to = len - 1;
                    }
                    if (from > to) {
                        writeHead(out, "416 Range Not Satisfiable",
                                "Content-Range: bytes */" + len + "\r\nContent-Length: 0\r\n");
                        return;
                    }
                }
                long n = to - from + 1;
                writeHead(out, status, "Content-Type: " + e.type + "\r\nContent-Length: " + n
                        + "\r\nAccept-Ranges: bytes\r\n" + extra);
                if (!head) {
                    f.seek(from);
                    byte[] buf = new byte[64 * 1024];
                    while (n > 0) {
                        int k = f.read(buf, 0, (int) Math.min(buf.length, n));
                        if (k < 0) break;
                        out.write(buf, 0, k);
                        n -= k;
                    }
                }
                out.flush();
            }
        } catch (IOException ignored) {}
    }

    /** The status line and headers, each header ending in CRLF; every response closes. */
    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }
}
