/*
 * Turns a URL into the 32-character lowercase hex MD5 digest of its UTF-8 bytes, for use as a file
 * name.
 */
package hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache file names for URLs: the lowercase hex MD5 of the URL's UTF-8 bytes.
 */
public final class UrlHashes {
    private UrlHashes() {
    }

    public static String hash(String url) {
        try {
            StringBuilder sb = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives exactly two hex digits; a negative byte such as -1 formats as
                // "ff", with no sign.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
