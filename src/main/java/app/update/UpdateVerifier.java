/*
 * Compares origins rather than full URLs. Any path on a configured host passes, while a different
 * port, scheme or subdomain does not.
 */
package app.update;

import java.net.URI;
import java.util.Locale;

/**
 * Decides whether an update download may be fetched: a well-formed SHA-256, and a URL on the same
 * scheme, host and port as one of the configured update hosts.
 */
public final class UpdateVerifier {
    private UpdateVerifier() {
    }

    public static boolean isTrustedUrl(String url, String sha256, String[] hosts) {
        // The pattern allows only lowercase hex, the same form that sha256Of produces.
        if (url == null || sha256 == null || hosts == null || !sha256.matches("^[0-9a-f]{64}$")) {
            return false;
        }
        String origin = origin(url);
        if (origin == null) {
            return false;
        }
        for (String host : hosts) {
            // A blank or unparsable host has a null origin and matches nothing.
            if (host != null && origin.equals(origin(host))) {
                return true;
            }
        }
        return false;
    }

    /** "scheme://host:port" with the default port filled in, or null for anything but plain http(s). */
    private static String origin(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!uri.isAbsolute() || uri.getHost() == null || uri.getRawUserInfo() != null
                    || !(scheme.equals("http") || scheme.equals("https"))) {
                return null;
            }
            int port = uri.getPort() != -1 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port;
        } catch (Exception e) {
            return null;
        }
    }
}
