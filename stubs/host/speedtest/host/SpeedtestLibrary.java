// Stand-in for the Go speed-test library behind speedtest.Speedtest (gomobile natives), which can't be had here; the
// shadows ShadowSpeedtest and ShadowMeasureController hand its natives to this class. Every answer is computed from its
// input: a node's delay is the time of a TCP connect to its host:port. testURL is not used, since the stand-in can't
// speak the node's protocol. IP regions come from an ip2region xdb file, URL probes and downloads are fetched for real.
package speedtest.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lionsoul.ip2region.xdb.Header;
import org.lionsoul.ip2region.xdb.Searcher;
import org.lionsoul.ip2region.xdb.Version;

import speedtest.DownloadMeasureCallback;
import speedtest.FullMeasureCallback;
import speedtest.MeasureCallback;

public final class SpeedtestLibrary {
    public static final String VERSION = "speedtest-standin 1.0";
    static final int CONNECT_TIMEOUT_MS = 5000;

    /** The values given to initEnv, in the order the caller passes them. */
    public static volatile String assetPath;
    public static volatile String xudpKey;
    static volatile Searcher searcher;
    /** Runs by controller refnum, while they last. */
    static final Map<Integer, Run> runs = new ConcurrentHashMap<>();

    private SpeedtestLibrary() {
    }

    /** One started run: cancel() stops what has not started, waitFinish() waits for the rest. */
    static final class Run {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean cancelled;

        void waitFinish() throws InterruptedException {
            while (!cancelled && !done.await(50, TimeUnit.MILLISECONDS)) {
            }
        }
    }

    public static void initEnv(String first, String second) {
        assetPath = first;
        xudpKey = second;
    }

    /** host and port of a node URL: scheme://[userinfo@]host:port[?…][#name], vmess:// base64 JSON, ss:// base64. */
    static InetSocketAddress node(String node) {
        try {
            URI uri = new URI(node.trim());
            String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            int port = uri.getPort();
            if (scheme.equals("vmess")) {
                JSONObject json = new JSONObject(decode(uri.getRawSchemeSpecificPart().replaceFirst("^//", "")));
                host = json.optString("add", null);
                port = Integer.parseInt(json.optString("port", "-1").trim());
            } else if (scheme.equals("ss") && (host == null || port < 0)) {
                String body = decode(node.trim().substring(5).split("#")[0].split("\\?")[0]);
                String hostPort = body.substring(body.lastIndexOf('@') + 1);
                int colon = hostPort.lastIndexOf(':');
                host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
                port = Integer.parseInt(hostPort.substring(colon + 1).replace("/", ""));
            }
            if (host == null || host.isEmpty() || port <= 0 || port > 65535) {
                throw new IllegalArgumentException("node has no host:port: " + node);
            }
            return InetSocketAddress.createUnresolved(host, port);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid node: " + e.getMessage(), e);
        }
    }

    static String decode(String base64) {
        // The URL-safe '-' and '_' are mapped to the standard alphabet, and Java's basic decoder
        // accepts input without '=' padding.
        String s = base64.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** Connect time to the node in ms, or -1 when it can't be reached. */
    static long delay(InetSocketAddress address) {
        try (Socket socket = new Socket()) {
            InetSocketAddress resolved = new InetSocketAddress(address.getHostString(), address.getPort());
            if (resolved.isUnresolved()) {
                return -1;
            }
            long start = System.nanoTime();
            socket.connect(resolved, CONNECT_TIMEOUT_MS);
            return (System.nanoTime() - start) / 1_000_000;
        } catch (IOException e) {
            return -1;
        }
    }

    public static long measureDelay(String node) {
        return delay(node(node));
    }

    /** {"index":0,"delay","ip","country","countryCode","city"} of one node. */
    public static String measureDelayWithIP(String node) {
        return full(0, node(node)).toString();
    }

    static JSONObject full(int index, InetSocketAddress address) {
        long delay = delay(address);
        String ip = ipv4(address.getHostString());
        String[] geo = region(ip);
        try {
            return new JSONObject().put("index", index).put("delay", delay).put("ip", ip)
                    .put("country", geo[0]).put("countryCode", geo[1]).put("city", geo[2]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String ipv4(String host) {
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            for (InetAddress a : all) {
                if (a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }
            return all[0].getHostAddress();
        } catch (IOException e) {
            return "";
        }
    }

    /** country, countryCode, city of an IP from the loaded ip2region database; empty when none matches. */
    static String[] region(String ip) {
        Searcher db = searcher;
        String found = "";
        // IPv6 addresses, hosts that didn't resolve and a database that was never loaded all give
        // no region, so all three fields come back empty.
        if (db != null && !ip.isEmpty() && ip.indexOf(':') < 0) {
            try {
                found = db.search(ip);
            } catch (Exception e) {
                found = "";
            }
        }
        // Four '|' are appended so that f always has at least five fields, even when the search
        // found nothing, and a "0" field counts as empty. Field 0 is taken as the country and
        // field 2 as the city. Field 4 is used as the code when it is two letters; otherwise the
        // code is looked up from the country name in Chinese or English.
        String[] f = (found + "||||").split("\\|", -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].equals("0") ? "" : f[i];
        }
        String code = f[4].matches("[A-Za-z]{2}") ? f[4].toUpperCase(Locale.ROOT) : countryCode(f[0]);
        return new String[]{f[0], code, f[2]};
    }

    static String countryCode(String country) {
        if (!country.isEmpty()) {
            for (String cc : Locale.getISOCountries()) {
                Locale l = new Locale("", cc);
                if (country.equals(l.getDisplayCountry(Locale.CHINESE)) || country.equalsIgnoreCase(l.getDisplayCountry(Locale.ENGLISH))) {
                    return cc;
                }
            }
        }
        return "";
    }

    static List<InetSocketAddress> nodes(String nodesJSON) {
        try {
            JSONArray array = new JSONArray(nodesJSON);
            List<InetSocketAddress> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(node(array.getString(i)));
            }
            return list;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid nodes JSON: " + e.getMessage(), e);
        }
    }

    /** [{"index":i,"delay":ms|-1}] in input order, measured in a pool of max(1,concurrency) threads. */
    public static String batchMeasureJSON(String nodesJSON, long concurrency) throws Exception {
        List<InetSocketAddress> nodes = nodes(nodesJSON);
        // Threads are clamped to 1..64: a concurrency of 0 or less gives one thread, and 200 gives
        // 64.
        ExecutorService pool = Executors.newFixedThreadPool((int) Math.max(1, Math.min(concurrency, 64)));
        try {
            List<Future<Long>> delays = new ArrayList<>();
            for (InetSocketAddress n : nodes) {
                delays.add(pool.submit(() -> delay(n)));
            }
            JSONArray out = new JSONArray();
            for (int i = 0; i < delays.size(); i++) {
                out.put(new JSONObject().put("index", i).put("delay", delays.get(i).get()));
            }
            return out.toString();
        } finally {
            pool.shutdown();
        }
    }

    public static void startBatch(int refnum, String nodesJSON, long concurrency, MeasureCallback cb) {
        start(refnum, nodes(nodesJSON), concurrency, (i, n) -> new JSONObject().put("delay", delay(n)), (r, done) ->
                cb.onProgress(r.getLong("index"), r.getLong("delay"), done, r.getLong("total")));
    }

    public static void startFullBatch(int refnum, String nodesJSON, long concurrency, FullMeasureCallback cb) {
        start(refnum, nodes(nodesJSON), concurrency, SpeedtestLibrary::full, (r, done) ->
                cb.onProgress(r.getLong("index"), r.getLong("delay"), r.getString("ip"), r.getString("country"),
                        r.getString("countryCode"), r.getString("city"), done, r.getLong("total")));
    }

    interface Measure {
        JSONObject apply(int index, InetSocketAddress node) throws Exception;
    }

    interface Report {
        void accept(JSONObject result, long completed) throws Exception;
    }

    /** Measures every node not yet cancelled in a pool and reports each result, one callback at a time. */
    static void start(int refnum, List<InetSocketAddress> nodes, long concurrency, Measure measure, Report report) {
        Run run = new Run();
        runs.put(refnum, run);
        ExecutorService pool = Executors.newFixedThreadPool((int) Math.max(1, Math.min(concurrency, 64)));
        CountDownLatch left = new CountDownLatch(nodes.size());
        long[] completed = {0};
        for (int i = 0; i < nodes.size(); i++) {
            int index = i;
            pool.execute(() -> {
                try {
                    // Results are reported in the order they finish, not in input order. Cancel
                    // only skips tasks that have not yet begun. A node whose measurement throws is
                    // only printed: no callback arrives for it, and the done count stays below
                    // total.
                    if (!run.cancelled) {
                        JSONObject r = measure.apply(index, nodes.get(index)).put("index", index).put("total", nodes.size());
                        synchronized (completed) {
                            report.accept(r, ++completed[0]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    left.countDown();
                }
            });
        }
        pool.shutdown();
        new Thread(() -> {
            try {
                left.await();
            } catch (InterruptedException ignored) {
            }
            run.done.countDown();
            runs.remove(refnum);
        }).start();
    }

    public static void cancel(int refnum) {
        Run run = runs.get(refnum);
        if (run != null) {
            run.cancelled = true;
        }
    }

    public static void waitFinish(int refnum) throws InterruptedException {
        Run run = runs.get(refnum);
        if (run != null) {
            run.waitFinish();
        }
    }

    /** [{"url","status","body","delay","error"}] in input order; body is the first maxBodyBytes bytes as UTF-8. */
    public static String probeURLs(String node, String urlsJSON, long timeoutSec, long maxBodyBytes) throws Exception {
        // The node is only parsed, so a malformed one still throws; the URLs are then fetched
        // directly with no proxy rather than through the node.
        node(node);
        JSONArray urls = new JSONArray(urlsJSON);
        JSONArray out = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.getString(i);
            JSONObject r = new JSONObject().put("url", url);
            long start = System.nanoTime();
            HttpURLConnection c = null;
            try {
                c = open(url, timeoutSec);
                int status = c.getResponseCode();
                long delay = (System.nanoTime() - start) / 1_000_000;
                // The body buffer is capped at 1 MiB, and a negative limit reads no body at all.
                byte[] body = new byte[(int) Math.max(0, Math.min(maxBodyBytes, 1 << 20))];
                int n = 0;
                try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    for (int k; in != null && n < body.length && (k = in.read(body, n, body.length - n)) > 0; ) {
                        n += k;
                    }
                }
                r.put("status", status).put("body", new String(body, 0, n, StandardCharsets.UTF_8)).put("delay", delay).put("error", "");
            } catch (IOException e) {
                r.put("status", 0).put("body", "").put("delay", -1).put("error", String.valueOf(e));
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            out.put(r);
        }
        return out.toString();
    }

    static HttpURLConnection open(String url, long timeoutSec) throws IOException {
        URL u = new URL(url);
        if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
            throw new IllegalArgumentException("unsupported URL: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
        int ms = (int) Math.max(1, Math.min(timeoutSec, 3600)) * 1000;
        c.setConnectTimeout(ms);
        c.setReadTimeout(ms);
        return c;
    }

    /**
     * Downloads url on a new thread, counting bytes until EOF, maxBytes (when > 0), the timeout or cancel(); progress at
     * most every 100 ms and once at the end, then onDownloadComplete with the metrics JSON exactly once.
     */
    public static void startDownload(int refnum, String node, String url, long timeoutSec, long maxBytes, DownloadMeasureCallback cb) throws IOException {
        node(node);
        HttpURLConnection c = open(url, timeoutSec);
        Run run = new Run();
        runs.put(refnum, run);
        new Thread(() -> {
            long start = System.nanoTime();
            long deadline = start + Math.max(1, timeoutSec) * 1_000_000_000L;
            long bytes = 0;
            long total = -1;
            long lastReport = 0;
            String error = "";
            try (InputStream in = c.getInputStream()) {
                total = c.getContentLengthLong();
                byte[] buf = new byte[16384];
                // The deadline and cancel are checked only between reads, so a read that blocks
                // waits out the read timeout set in open.
                for (int n; !run.cancelled && System.nanoTime() < deadline && (maxBytes <= 0 || bytes < maxBytes)
                        && (n = in.read(buf)) > 0; ) {
                    bytes += maxBytes > 0 ? Math.min(n, maxBytes - bytes) : n;
                    long now = System.nanoTime();
                    if (now - lastReport >= 100_000_000L) {
                        lastReport = now;
                        cb.onDownloadProgress(bytes, total, speed(bytes, now - start));
                    }
                }
            } catch (IOException e) {
                error = String.valueOf(e);
            } finally {
                c.disconnect();
            }
            long elapsed = System.nanoTime() - start;
            cb.onDownloadProgress(bytes, total, speed(bytes, elapsed));
            try {
                cb.onDownloadComplete(new JSONObject().put("bytes", bytes).put("total_bytes", total)
                        .put("elapsed_ms", elapsed / 1_000_000).put("speed_bps", speed(bytes, elapsed))
                        .put("cancelled", run.cancelled).put("error", error).toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                run.done.countDown();
                runs.remove(refnum);
            }
        }).start();
    }

    /**
     * Bytes per second: 5,000,000 bytes over 2,000,000,000 ns gives 2.5e6.
     */
    static double speed(long bytes, long nanos) {
        return nanos <= 0 ? 0 : bytes * 1e9 / nanos;
    }

    /** Loads an ip2region xdb file; a corrupt or truncated file throws. */
    public static void initIP2Region(String path) throws Exception {
        File file = new File(path);
        Searcher.verifyFromFile(file);
        Header header = Searcher.loadHeaderFromFile(file);
        Version version = Version.fromHeader(header);
        // Besides the library's own verification, the header's index pointers must lie past the
        // header and vector index and end inside the file; otherwise the file is treated as
        // truncated.
        if (header.startIndexPtr < Searcher.HeaderInfoLength + Searcher.VectorIndexSize || header.endIndexPtr < header.startIndexPtr
                || header.endIndexPtr + version.segmentIndexSize > file.length()) {
            throw new IOException("truncated ip2region database: " + path);
        }
        searcher = Searcher.newWithBuffer(version, Searcher.loadContentFromFile(file));
    }
}
