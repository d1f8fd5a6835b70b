/*
 * Stand-in replacement of the project's HTTP proxy server (not part of the phone program; the
 * real one is not available). It speaks the server side of the protocol that ej.net.ProxyClient
 * speaks (../shared/protocol.md): every request is a POST to .../r, sealed with ej.crypto.CryptoBox
 * under a shared key or an enrolled device key (0x81), device enrolment is RSA-OAEP (0x82), and
 * replies are sealed the same way, unary or as an "EJS2" frame stream. Media tickets are served
 * by plain GET. It serves its own small imageboard (Site) instead of an upstream site.
 *
 * Start: java -cp target/classes ejproxy.ProxyServer PORT [JADFILE]
 * listens on 127.0.0.1:PORT and PORT+1 (the second proxy slot), prints pairing codes, and writes
 * the EJ-Proxy-1/2, EJ-Key-1/2 and EJ-RSA-N/E lines into JADFILE. Data: stubs/proxy, or the
 * system property ejproxy.data; logs (op 18) go to target/proxy-logs, or ejproxy.logs.
 */
package ejproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.crypto.Hex;
import ej.protocol.ProtoReader;
import ej.protocol.ProtoWriter;
import ej.protocol.Protocol;
import ej.util.Base64Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public final class ProxyServer implements HttpHandler {

    /** Allowed clock difference, in seconds, before a request gets status 8. */
    static final int WINDOW = 300;
    /** Enrolled devices are forgotten this long after enrolment (the client rotates at 29 days). */
    static final long DEVICE_TTL = 60L * 24 * 3600;
    static final int MAX_BODY = 2 * 1024 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Ops ops;
    private final byte[][] sharedKeys;
    private final PrivateKey rsa;
    private final BigInteger modulus;
    private final BigInteger exponent;
    /** Device id (hex) -> {key, enrolled at (seconds)}. */
    private final Map<String, Object[]> devices = new HashMap<String, Object[]>();
    /** Key id + nonce of every request seen, kept for the server's lifetime. */
    private final Set<String> seen = new HashSet<String>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final int port;

    private ProxyServer(int port, File dataDir, File logDir) throws IOException {
        this.port = port;
        this.ops = new Ops(Site.load(dataDir), logDir);
        File keyFile = new File(dataDir, "keys.txt");
        if (!keyFile.isFile()) makeKeys(keyFile);
        Map<String, String> k = new HashMap<String, String>();
        for (String line : Files.readAllLines(keyFile.toPath(), UTF8)) {
            String[] w = line.trim().split("\\s+", 2);
            if (w.length == 2 && !w[0].startsWith("#")) k.put(w[0], w[1]);
        }
        try {
            sharedKeys = new byte[][]{Hex.decode(k.get("key1")), Hex.decode(k.get("key2"))};
            rsa = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(k.get("rsa"))));
        } catch (Exception bad) {
            throw new IOException("keys.txt: " + bad);
        }
        modulus = ((RSAPrivateCrtKey) rsa).getModulus();
        exponent = ((RSAPrivateCrtKey) rsa).getPublicExponent();
    }

    /** Starts the server on 127.0.0.1:port and port+1, with its data from dataDir. */
    public static ProxyServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, new File(System.getProperty("ejproxy.logs", "target/proxy-logs")));
    }

    public static ProxyServer start(int port, File dataDir, File logDir) throws IOException {
        ProxyServer s = new ProxyServer(port, dataDir, logDir);
        for (int i = 0; i < 2; i++) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port + i), 16);
            http.createContext("/", s);
            http.setExecutor(s.pool);
            http.start();
            s.servers.add(http);
        }
        return s;
    }

    public void stop() {
        for (HttpServer http : servers) http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes ejproxy.ProxyServer PORT [JADFILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        ProxyServer s = start(port, new File(System.getProperty("ejproxy.data", "stubs/proxy")));
        if (args.length > 1) s.writeJad(new File(args[1]));
        System.out.println("ej proxy stand-in on http://127.0.0.1:" + port + " and :" + (port + 1));
        for (Map.Entry<String, String> e : s.jadValues().entrySet()) {
            System.out.println(e.getKey() + ": " + e.getValue());
        }
        for (int i = 0; i < 3; i++) System.out.println("pairing code: " + s.newPairCode());
    }

    /** The JAD lines the client needs to reach this server, in order. */
    public Map<String, String> jadValues() {
        Map<String, String> v = new java.util.LinkedHashMap<String, String>();
        v.put("EJ-Proxy-1", "http://127.0.0.1:" + port);
        v.put("EJ-Key-1", Hex.encode(sharedKeys[0]));
        v.put("EJ-Proxy-2", "http://127.0.0.1:" + (port + 1));
        v.put("EJ-Key-2", Hex.encode(sharedKeys[1]));
        v.put("EJ-RSA-N", Base64Url.encode(unsigned(modulus)));
        v.put("EJ-RSA-E", Base64Url.encode(unsigned(exponent)));
        return v;
    }

    /** Writes or replaces this server's lines in a JAD file, keeping its other lines. */
    public void writeJad(File jad) throws IOException {
        Map<String, String> values = jadValues();
        List<String> lines = new ArrayList<String>();
        if (jad.isFile()) {
            for (String line : Files.readAllLines(jad.toPath(), UTF8)) {
                int colon = line.indexOf(':');
                if (colon < 0 || !values.containsKey(line.substring(0, colon).trim())) lines.add(line);
            }
        }
        for (Map.Entry<String, String> e : values.entrySet()) lines.add(e.getKey() + ": " + e.getValue());
        Files.write(jad.toPath(), lines, UTF8);
    }

    public String newPairCode() {
        return ops.newPairCode();
    }

    /** What the server drew in a captcha, for whoever runs it (tests, the console). */
    public String captchaAnswer(String id) {
        return ops.captchaAnswer(id);
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 ? CryptoBox.copy(b, 1, b.length - 1) : b;
    }

    private static void makeKeys(File file) throws IOException {
        try {
            SecureRandom random = new SecureRandom();
            byte[] k1 = new byte[16];
            byte[] k2 = new byte[16];
            random.nextBytes(k1);
            random.nextBytes(k2);
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, random);
            KeyPair pair = gen.generateKeyPair();
            List<String> lines = new ArrayList<String>();
            lines.add("# Keys of the stand-in proxy server: shared keys of slots 1 and 2 (hex), RSA private key (PKCS#8, base64).");
            lines.add("key1 " + Hex.encode(k1));
            lines.add("key2 " + Hex.encode(k2));
            lines.add("rsa " + java.util.Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            Files.write(file.toPath(), lines, UTF8);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.indexOf("/m/") >= 0) {
                serveMedia(ex, path.substring(path.lastIndexOf("/m/") + 3));
            } else if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/r")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = readBody(ex.getRequestBody());
                if (body == null) ex.sendResponseHeaders(413, -1);
                else request(ex, body);
            }
        } catch (IOException broken) {
            // The phone went away; nothing to answer.
        } catch (RuntimeException bug) {
            bug.printStackTrace();
            if (ex.getResponseCode() < 0) ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) return null;
        }
        return out.toByteArray();
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        int dot = name.indexOf('.');
        Site.Attachment a = ops.media(dot < 0 ? name : name.substring(0, dot));
        if (a == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", Site.mimeOf(a.ext));
        ex.sendResponseHeaders(200, a.data.length);
        ex.getResponseBody().write(a.data);
    }

    /** Section 4.5 of the protocol: kind byte, key, tag, replay, clock, then the op. */
    private void request(HttpExchange ex, byte[] body) throws IOException {
        int kind = body.length == 0 ? -1 : body[0] & 0xFF;
        if (kind == 0x82) {
            enrol(ex, body);
            return;
        }
        byte[] envelope;
        byte[] key = null;
        String keyId = null;
        String device = null;
        if (kind == 0x81 && body.length >= 9 + 29) {
            device = Hex.encode(CryptoBox.copy(body, 1, 8));
            Object[] d;
            synchronized (devices) {
                d = devices.get(device);
                if (d != null && Ops.now() - (Long) d[1] > DEVICE_TTL) {
                    devices.remove(device);
                    d = null;
                }
            }
            if (d == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            envelope = CryptoBox.copy(body, 9, body.length - 9);
            key = (byte[]) d[0];
            keyId = device;
        } else if (kind == 0x01 && body.length >= 29) {
            envelope = body;
        } else {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        byte[] nonce = CryptoBox.copy(envelope, 1, 12);
        byte[] plain = null;
        for (int i = 0; i < (key == null ? sharedKeys.length : 1) && plain == null; i++) {
            byte[] k = key == null ? sharedKeys[i] : key;
            try {
                plain = CryptoBox.open(k, nonce, envelope, false);
                key = k;
                if (keyId == null) keyId = "shared" + i;
            } catch (CryptoException wrongKey) {
                // Try the next shared key.
            }
        }
        if (plain == null) {
            ex.sendResponseHeaders(device != null ? 404 : 403, -1);
            return;
        }
        synchronized (seen) {
            if (!seen.add(keyId + Hex.encode(nonce))) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
        }
        int ts = ((nonce[0] & 0xFF) << 24) | ((nonce[1] & 0xFF) << 16) | ((nonce[2] & 0xFF) << 8) | (nonce[3] & 0xFF);
        long now = Ops.now();
        if (Math.abs((ts & 0xFFFFFFFFL) - now) > WINDOW) {
            reply(ex, key, nonce, Protocol.ST_TIME, "", "", new ProtoWriter().i64(now).toByteArray());
            return;
        }
        Ops.Call c = new Ops.Call();
        c.key = key;
        c.device = device;
        c.in = new ProtoReader(plain);
        Frames frames = null;
        try {
            c.op = c.in.u8();
            c.ua = c.in.utf();
            c.cookieHeader = c.in.utf();
            for (String part : c.cookieHeader.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) c.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            if (c.op == Protocol.OP_CATALOG_STREAM || c.op == Protocol.OP_THREAD_STREAM) frames = new Frames(ex, key, nonce);
            byte[] payload = ops.handle(c, frames);
            if (payload != null) reply(ex, key, nonce, Protocol.ST_OK, c.setCookies, c.error, payload);
            else frames.close();
        } catch (Refusal r) {
            if (frames != null && frames.started) frames.abort();
            else reply(ex, key, nonce, r.status, c.setCookies, r.getMessage(), new byte[0]);
        } catch (IOException parse) {
            if (frames != null && frames.started) frames.abort();
            else reply(ex, key, nonce, Protocol.ST_BAD_REQUEST, "", "Непонятный запрос", new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, byte[] key, byte[] nonce, int status, String cookies,
                              String error, byte[] payload) throws IOException {
        byte[] head = new ProtoWriter().u8(status).utf(cookies).utf(error).toByteArray();
        byte[] sealed = CryptoBox.seal(key, nonce, CryptoBox.concat(head, payload), true);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, sealed.length);
        ex.getResponseBody().write(sealed);
    }

    /** Section 5: RSA-OAEP enrolment; 403 when it does not decrypt, 409 when the id is taken. */
    private void enrol(HttpExchange ex, byte[] body) throws IOException {
        byte[] m = null;
        if (body.length > 4 && body[1] == 1 && (((body[2] & 0xFF) << 8) | (body[3] & 0xFF)) == body.length - 4) {
            try {
                Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                oaep.init(Cipher.DECRYPT_MODE, rsa);
                m = oaep.doFinal(body, 4, body.length - 4);
            } catch (java.security.GeneralSecurityException bad) {
                m = null;
            }
        }
        if (m == null || m.length != 37 || m[0] != 1) {
            ex.sendResponseHeaders(403, -1);
            return;
        }
        byte[] id = CryptoBox.copy(m, 1, 8);
        byte[] deviceKey = CryptoBox.copy(m, 9, 16);
        byte[] enrolNonce = CryptoBox.copy(m, 25, 12);
        synchronized (devices) {
            if (devices.containsKey(Hex.encode(id))) {
                ex.sendResponseHeaders(409, -1);
                return;
            }
            devices.put(Hex.encode(id), new Object[]{deviceKey, Ops.now()});
        }
        byte[] sealed = CryptoBox.seal(deviceKey, enrolNonce, CryptoBox.concat(new byte[1], id), true);
        byte[] reply = CryptoBox.concat(new byte[]{(byte) 0x82, 1, (byte) (sealed.length >>> 8), (byte) sealed.length}, sealed);
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
    }

    /**
     * An "EJS2" frame stream: headers and magic go out with the first frame, so a refusal before
     * it is still a unary reply. Frame seq n is sealed under nonce[0..8) || n. A PING frame goes out
     * after 5 s without other frames.
     */
    private static final class Frames implements Ops.Frames, Runnable {
        private final HttpExchange ex;
        private final byte[] key;
        private final byte[] nonce;
        private OutputStream out;
        private int seq;
        private long lastSent;
        boolean started;
        private boolean closed;

        Frames(HttpExchange ex, byte[] key, byte[] nonce) {
            this.ex = ex;
            this.key = key;
            this.nonce = nonce;
        }

        public synchronized void send(int type, byte[] payload) throws IOException {
            if (closed) throw new IOException("stream closed");
            if (!started) {
                started = true;
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, 0);
                out = ex.getResponseBody();
                out.write(new byte[]{'E', 'J', 'S', '2'});
                Thread keepAlive = new Thread(this, "ejproxy-ping");
                keepAlive.setDaemon(true);
                keepAlive.start();
            }
            byte[] n = CryptoBox.copy(nonce, 0, 12);
            n[8] = (byte) (seq >>> 24);
            n[9] = (byte) (seq >>> 16);
            n[10] = (byte) (seq >>> 8);
            n[11] = (byte) seq;
            byte[] sealed = CryptoBox.seal(key, n, CryptoBox.concat(new byte[]{(byte) type}, payload), true);
            out.write(new ProtoWriter().i32(sealed.length + 4).i32(seq).toByteArray());
            out.write(sealed);
            out.flush();
            seq++;
            lastSent = System.currentTimeMillis();
        }

        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000);
                    synchronized (this) {
                        if (closed) return;
                        if (System.currentTimeMillis() - lastSent >= 5000) send(Protocol.FRAME_PING, new byte[0]);
                    }
                } catch (Exception gone) {
                    return;
                }
            }
        }

        /** Ends a stream that had started: DONE with kind 2 (aborted). */
        void abort() throws IOException {
            send(Protocol.FRAME_DONE, new byte[]{Protocol.DONE_ABORTED});
            close();
        }

        synchronized void close() throws IOException {
            closed = true;
            if (out != null) out.close();
        }
    }
}
