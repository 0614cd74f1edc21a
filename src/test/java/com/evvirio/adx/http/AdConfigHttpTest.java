/*
 * Tests the HTTP helper OkHttpUtils and ApexAdxHttp.queryConfig against one in-process server.
 * Each test queues reply strings in answers; the server takes one per request and records the
 * request line, content type and body in seen, and the test checks both. Setup, done once per
 * class, makes a self-signed certificate for api.example and puts it in a trust store named by the
 * javax.net.ssl properties. It also routes that host through the server as an HTTP proxy, and the
 * teardown restores the old proxy selector and properties. refuse makes the server drop CONNECT
 * requests, so the client sees a failed call.
 */
package com.evvirio.adx.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirio.adx.ApexAdxStorage;
import com.evvirio.adx.domain.ApexAdxDto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import okhttp3.Call;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The config server on this machine: one socket on 127.0.0.1 serving plain HTTP, and, as the proxy that
 * api.example is routed through, CONNECT tunnels into TLS with a certificate for api.example that the
 * trust store holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigHttpTest {
    /**
     * Holds lines of the form "METHOD path content-type body" in arrival order; the server thread
     * adds them and the test takes them.
     */
    private static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /**
     * Each entry is "CODE BODY", such as "200 X"; the server waits up to 10 s for one entry per
     * request.
     */
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private static ServerSocket server;
    private static SSLContext tls;
    /**
     * Written by the test thread and read by the accept thread, hence volatile.
     */
    private static volatile boolean refuse;
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword"};
    /**
     * Values the properties had before setup, null for any that were unset, restored in
     * stopServer.
     */
    private static final String[] savedProperties = new String[TRUST_PROPERTIES.length];
    private static ProxySelector savedSelector;

    /** Once, inside the test environment (its Conscrypt provider serves TLS), before the client is built. */
    @Before
    public void startServer() throws Exception {
        // The queues are cleared for every test even though the server is built only once, so a
        // leftover answer or record cannot reach the next test.
        answers.clear();
        seen.clear();
        // server is static, so later tests reuse the first test's socket, proxy selector and
        // properties.
        if (server != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=api.example");
        long now = System.currentTimeMillis();
        // Self-signed, with subject and issuer the same name; it is valid from one day before now
        // to one day after, so clock skew under a day does not fail the handshake.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic());
        // OkHttp's hostname check reads DNS names from the subject alternative name, not from the
        // CN, so this entry is what makes api.example match.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "api.example")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        char[] password = "test".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("api", pair.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // A server-side context only; the client's trust comes from the trust-store properties set
        // below.
        tls = SSLContext.getInstance("TLS", "Conscrypt");
        // No trust managers are given because the server only presents its own key; null picks the
        // defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("api", cert);
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, password);
        }
        String[] values = {file.getPath(), "PKCS12", "test"};
        for (int i = 0; i < values.length; i++) {
            // setProperty returns the previous value, null when unset, which is kept for
            // stopServer.
            savedProperties[i] = System.setProperty(TRUST_PROPERTIES[i], values[i]);
        }

        // Port 0 lets the system pick a free port; the socket is bound only to loopback, with a
        // backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        savedSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("api.example".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The thread keeps this socket rather than reading the static field, which stopServer sets
        // to null; closing the socket makes accept throw and the loop end.
        ServerSocket listening = server;
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                // Serves one connection at a time: each socket is answered fully and closed before
                // the next accept, and any error just drops that connection.
                try (Socket socket = listening.accept()) {
                    serve(socket);
                } catch (Throwable ignored) {
                }
            }
        });
        // A daemon thread, so the JVM can exit while it is still blocked in accept.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        // Nothing to undo if setup never ran.
        if (server == null) {
            return;
        }
        ProxySelector.setDefault(savedSelector);
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            if (savedProperties[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], savedProperties[i]);
            }
        }
        server.close();
        server = null;
    }

    /** Answers one request; a CONNECT is tunnelled into TLS first, or refused by closing. */
    private static void serve(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        List<String> head = readHead(in);
        // A proxied HTTPS request first sends CONNECT; a direct request starts with its own
        // method.
        if (head.get(0).startsWith("CONNECT")) {
            if (refuse) {
                // Returning closes the socket through the try-with-resources in the accept loop,
                // with no reply, so the client's tunnel setup fails.
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // Wraps the already-connected socket; with autoClose true, closing the TLS socket also
            // closes this one.
            SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, "api.example", socket.getPort(), true);
            // Server mode, so this side answers the client's handshake with the api.example key.
            tunnel.setUseClientMode(false);
            in = new BufferedReader(new InputStreamReader(tunnel.getInputStream(), StandardCharsets.UTF_8));
            head = readHead(in);
            // The real request arrives inside the tunnel, and its answer goes back encrypted.
            answer(head, in, answers.poll(10, TimeUnit.SECONDS), tunnel.getOutputStream());
        } else {
            // If no answer is queued within 10 s, answer receives null and throws; the accept loop
            // swallows that, and the client sees the connection close.
            answer(head, in, answers.poll(10, TimeUnit.SECONDS), socket.getOutputStream());
        }
    }

    private static List<String> readHead(BufferedReader in) throws IOException {
        List<String> head = new ArrayList<>();
        // Stops at the blank line that ends the headers, or at end of stream; any body stays in
        // the reader.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            head.add(line);
        }
        return head;
    }

    private static void answer(List<String> head, BufferedReader in, String answer, OutputStream out) throws IOException {
        int length = 0;
        String type = "";
        for (String line : head) {
            String lower = line.toLowerCase();
            // Header names are matched regardless of case; the last Content-Length and
            // Content-Type win, and when they are absent, length stays 0 and type stays empty.
            length = lower.startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
            type = lower.startsWith("content-type:") ? line.substring(13).trim() : type;
        }
        char[] body = new char[length];
        // read may return fewer chars than asked, so the loop adds each count until length chars
        // are in.
        for (int read = 0; read < length; read += in.read(body, read, length - read)) {
        }
        // A request line "POST /conf HTTP/1.1" with JSON type and body {"appId":"a"} is recorded
        // as "POST /conf application/json; charset=utf-8 {"appId":"a"}"; a GET with no type and no
        // body ends in two spaces.
        seen.add(head.get(0).replace(" HTTP/1.1", "") + " " + type + " " + new String(body));
        // Splits only at the first space, so "500 Y" gives code 500 and body Y, and a body
        // containing spaces stays whole.
        String[] codeAndBody = answer.split(" ", 2);
        byte[] bytes = codeAndBody[1].getBytes(StandardCharsets.UTF_8);
        // The reason phrase is a fixed X; an exact Content-Length and Connection: close let the
        // client read the whole body without reusing the socket.
        out.write(("HTTP/1.1 " + codeAndBody[0] + " X\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Turns each callback into a string in results: "ok BODY" on success, "CODE MESSAGE" on error.
     */
    private static final class Outcome extends OkHttpUtils.Callback<Object> {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onError(Call call, int errorCode, String errorMsg) {
            results.add(errorCode + " " + errorMsg);
        }

        @Override
        public void onSuccess(Call call, String jsonData) {
            results.add("ok " + jsonData);
        }
    }

    /**
     * Records each strategy handed to storage as "key=adsId" instead of storing it.
     */
    private static final class Storage extends ApexAdxStorage {
        final BlockingQueue<String> added = new LinkedBlockingQueue<>();

        @Override
        public void addStrategyDtos(String adsId, ApexAdxDto dto) {
            added.add(adsId + "=" + dto.getAdsId());
        }
    }

    @Test
    public void helperPostsJsonAndGetsWithQuery() throws Exception {
        // Plain HTTP to the loopback address bypasses both the proxy and TLS.
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/conf";
        Outcome outcome = new Outcome();
        answers.add("200 X");
        OkHttpUtils.getInstance().post(url, Map.of("appId", "a"), outcome);
        assertEquals("ok X", outcome.results.poll(10, TimeUnit.SECONDS));
        assertEquals("POST /conf application/json; charset=utf-8 {\"appId\":\"a\"}", seen.take());
        answers.add("500 Y");
        // A TreeMap fixes the order of the query parameters, so the URL ends a=1&b=2; the 500
        // answer reaches onError with its status code and body.
        OkHttpUtils.getInstance().get(url, new java.util.TreeMap<>(Map.of("a", "1", "b", "2")), outcome);
        assertEquals("500 Y", outcome.results.poll(10, TimeUnit.SECONDS));
        assertEquals("GET /conf?a=1&b=2  ", seen.take());
    }

    @Test
    public void configQueryStoresEachStrategyOfAGoodAnswer() throws Exception {
        Storage storage = new Storage();
        // The answers with code 500 and with null data must store nothing; only the third adds its
        // two strategies.
        for (String answer : List.of("{\"code\":500,\"data\":[{\"adsId\":\"x\"}]}", "{\"code\":200,\"data\":null}",
                "{\"code\":200,\"data\":[{\"adsId\":\"s1\"},{\"adsId\":\"s2\"}]}")) {
            answers.add("200 " + answer);
            ApexAdxHttp.queryConfig(storage, Map.of("appId", "a"));
            // Each query goes to api.example, so it travels through the CONNECT tunnel, and the
            // recorded line is the request as read inside TLS.
            assertEquals("POST /appApi/app/free/ads/v2/conf application/json; charset=utf-8 {\"appId\":\"a\"}",
                    seen.poll(10, TimeUnit.SECONDS));
        }
        assertEquals("s1=s1", storage.added.poll(10, TimeUnit.SECONDS));
        assertEquals("s2=s2", storage.added.poll(10, TimeUnit.SECONDS));
        // OkHttp names a thread after the call it runs, until the callback returns.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("OkHttp https://api.example")); i++) {
            // Waits at most 100 × 20 ms = 2 s for those threads to end, so a late store from any
            // of the three calls would show up before the emptiness check.
            Thread.sleep(20);
        }
        assertTrue(storage.added.isEmpty());

        // The server now closes CONNECT requests without answering, so the call fails before any
        // HTTP exchange.
        refuse = true;
        try {
            ApexAdxHttp.queryConfig(storage, Map.of("appId", "a"));
            // Polls the log for up to 10 s, since the failure is reported from OkHttp's thread,
            // not the test thread.
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ApexAdx").stream()
                    .noneMatch(l -> l.msg.equals("Callback onFailure")); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Reset in finally because refuse is static and read by the server thread in later
            // tests.
            refuse = false;
        }
        assertTrue(ShadowLog.getLogsForTag("ApexAdx").stream().anyMatch(l -> l.msg.equals("Callback onFailure")));
        assertTrue(storage.added.isEmpty());
    }
}
