/*
 * Turns text into gzip bytes and back, entirely in memory. Both directions use UTF-8, so a round
 * trip returns the same string.
 */
package compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** gzip of UTF-8 text, to keep work data under WorkManager's size limit. */
public final class Compression {
    private Compression() {
    }

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray, because closing writes the gzip
        // trailer; reading the bytes inside the try would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** Throws on null or on data that is not gzip. */
    public static String decompress(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoding only after every byte is collected keeps a multi-byte UTF-8 character split
            // across two chunks intact.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
