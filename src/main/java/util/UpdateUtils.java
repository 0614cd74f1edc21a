/*
 * Static helpers for the update download. One checks for cancellation through the tracker's
 * UpdateManager, one strictly checks a partial-content Content-Range header against the resume
 * offset and expected size, and one reads the installed versionCode for comparing with an offered
 * update. Failures surface as exceptions, with SecurityException for a bad range.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.update.ProgressTracker;
import app.update.UpdateManager;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the update download and install steps.
 */
public final class UpdateUtils {
    /** Overall deadline of one download job. */
    public static final long DOWNLOAD_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(30);

    /**
     * Matched against the trimmed, lowercased header, so "Bytes 0-9/10 " is accepted; a "*" total
     * never matches.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private UpdateUtils() {
    }

    /** Stops the download once its manager is cancelled; the partial file is kept for a resume. */
    public static void throwIfCancelled(ProgressTracker tracker) {
        // tracker.source must be the UpdateManager; anything else throws ClassCastException.
        if (((UpdateManager) tracker.source).cancelled) {
            throw new CancellationException();
        }
    }

    /**
     * Length of a 206 body from its "bytes A-B/T" header, which must start at offset and describe
     * the whole file of total bytes. Anything else throws SecurityException.
     */
    public static long parseContentRange(String header, long offset, long total) {
        Matcher m = header == null ? null : CONTENT_RANGE.matcher(header.trim().toLowerCase(Locale.ROOT));
        if (m == null || !m.matches()) {
            throw new SecurityException("更新分段信息无效");
        }
        try {
            long first = Long.parseLong(m.group(1));
            long last = Long.parseLong(m.group(2));
            long length = Long.parseLong(m.group(3));
            // Example: offset 100 and total 1000 with "bytes 100-999/1000" returns 900, while
            // "bytes 100-1000/1000" fails because last must be below total.
            if (first != offset || first > last || last >= total || length != total) {
                throw new SecurityException("更新分段信息无效");
            }
            return last - first + 1;
        } catch (NumberFormatException e) {
            throw new SecurityException("更新分段信息无效");
        }
    }

    /** The installed versionCode of this app. */
    public static long installedVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.getLongVersionCode();
    }
}
