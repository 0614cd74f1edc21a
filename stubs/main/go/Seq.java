// Stand-in for gomobile's runtime class go.Seq, which loads the Go library and keeps Java/Go object references.
// The Go speed-test library can't be had: touch() loads nothing, and the natives of speedtest.* are answered by the
// Robolectric shadows in stubs/host. The refnum map keeps the proxies that the glue tracks.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> refs = new ConcurrentHashMap<>();

    private Seq() {
    }

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
        refs.put(refnum, proxy);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        refs.put(refnum, proxy);
    }
}
