/*
 * Holds the updater's process-wide state: a main-thread handler for results and one daemon
 * background thread, so update jobs run one at a time in submission order. It also holds the host
 * list and key, read once at class load. Those two fields are volatile, so a later reassignment is
 * seen by the background thread.
 */
package app.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings and shared runners of the updater. The update server's base URLs come from the system
 * property "app.update.hosts" (a comma list; the first two are tried in order) and the app key from
 * "app.update.key", both read at start.
 */
public final class UpdateConfig {
    /** One UpdateManager per activity, touched on the main thread only. */
    public static final Map<Activity, UpdateManager> managers = new WeakHashMap<>();
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-update");
        thread.setDaemon(true);
        return thread;
    });
    public static volatile String[] hosts = hostsFromSetting();
    public static volatile String appKey = System.getProperty("app.update.key", "");

    private UpdateConfig() {
    }

    /** Unset gives two empty hosts, so a check fails like a network error. One host is used twice. */
    private static String[] hostsFromSetting() {
        // An unset property splits into a single empty part. Trailing slashes are stripped in a
        // loop, so "a//,b/" gives ["a", "b"], and any parts beyond two are kept.
        String[] parts = System.getProperty("app.update.hosts", "").split(",");
        String[] result = new String[Math.max(2, parts.length)];
        for (int i = 0; i < result.length; i++) {
            String host = parts[Math.min(i, parts.length - 1)].trim();
            while (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            result[i] = host;
        }
        return result;
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IllegalArgumentException | ClassCastException e) {
            // A scheme that yields no HttpURLConnection, such as file:, fails the cast. Wrapping
            // that and argument errors lets callers treat every failure as an IOException; a
            // malformed URL already throws one.
            throw new IOException(e);
        }
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx response reaches the caller as a status code for it
        // to judge.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /** SHA-256 of the file as 64 lowercase hex characters. */
    public static String sha256Of(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Only the count actually read is hashed, so a short final read adds no stale bytes
            // from the buffer.
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // 32 digest bytes give 64 characters. %02x formats a byte unsigned and zero-padded, so
            // -1 becomes "ff" and 10 becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
