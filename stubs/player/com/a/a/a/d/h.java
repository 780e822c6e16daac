// Stand-in for the obfuscated player library (com.a.a.a): the streamed sample source. The stand-in draws nothing;
// it loads the video from its URL and reads the video's length from the loaded MP4.
package com.a.a.a.d;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public final class h {
    private final Uri uri;
    private final String userAgent;

    public h(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    /** Loads the video (blocking: not on the main thread) and returns its length in ms from its moov/mvhd box. */
    public long a() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        // Walks the top-level boxes to moov, then moov's boxes to mvhd (size 1: 64-bit size follows; 0: to the end).
        ByteBuffer mp4 = ByteBuffer.wrap(bytes.toByteArray());
        boolean inMoov = false;
        for (long at = 0, end = mp4.limit(); at + 8 <= end; ) {
            long size = mp4.getInt((int) at) & 0xffffffffL;
            int header = size == 1 ? 16 : 8;
            size = size == 1 ? mp4.getLong((int) at + 8) : size == 0 ? end - at : size;
            int type = mp4.getInt((int) at + 4);
            if (size < header) {
                break;
            } else if (type == 0x6d6f6f76 && !inMoov) { // moov
                inMoov = true;
                end = Math.min(end, at + size);
                at += header;
            } else if (type == 0x6d766864 && inMoov) { // mvhd: version 1 has 64-bit times and duration
                int body = (int) at + header;
                boolean v1 = mp4.get(body) == 1;
                long timescale = mp4.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? mp4.getLong(body + 24) : mp4.getInt(body + 16) & 0xffffffffL;
                return duration * 1000 / timescale;
            } else {
                at += size;
            }
        }
        throw new IOException("No mvhd box in " + uri);
    }

    /** Its listener hears the same load events as the chunk sample source's. */
    public interface a extends com.a.a.a.b.e.a {
    }
}
