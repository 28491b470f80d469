/*
 * WebStub: a STAND-IN FOR THE WEB SERVERS THE CAMERA SCREEN AND THE HEADING TALK TO, for runs and
 * tests of the app on this machine. It is none of the real servers and holds nothing of their
 * makers'. On loopback it plays:
 *  - an IP camera's snapshot page, in the form parseCameraUrl builds for "anran" cameras:
 *      http://host:port/cgi-bin/snapshot.cgi?chn=<c>&u=<user>&p=<password>&q=0&d=1
 *    -> a PNG it draws itself (a solid colour per camera with the camera number in white);
 *    a wrong user or password -> 401; a camera it does not have -> 404;
 *  - the camera server that keeps a camera's stream url (cameras marked "partizan"), asked by the
 *    app's HttpTask, which only speaks https:
 *      https://host:port/cgi-bin/streamurl.cgi?chn=<c>&u=<user>&p=<password>
 *    -> the rtsp url as text, "Camera not found" for a camera it does not have, 401 for a wrong
 *    user or password. The https side uses a self-signed certificate for 127.0.0.1 made with the
 *    JDK's keytool at start; clientSocketFactory() trusts it (for tests);
 *  - the vendor's web host, whose name the setting "webHost" replaces:
 *      http://host:port/cm2/<company id>_logo.png -> the installer's logo (a PNG it draws) for a
 *    company id it knows, 404 for others;
 *      http://host:port/cm2/<company id>_details.txt -> the installer's details beside the logo,
 *    one a line (DETAILS), for a company id it knows, 404 for others.
 * Both servers answer every path. Cameras 1..cameraCount exist (6 by default, as the panel
 * stand-in's camera list); the company id "demo01" (the panel stand-in's support line 9) is known.
 *
 * Run:  java stubs/WebStub.java [httpPort] [httpsPort] [user] [password]
 *       (defaults 8080 8443 admin cam123; rtsp urls name port 8554; listens on 127.0.0.1 only)
 * Tests: WebStub w = WebStub.start(0, 0); w.httpPort(); w.httpsPort(); ... w.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Both the http and the https listener share one handler, which branches on the request path and
 * answers with PNGs drawn in memory or with fixed text. start() has to call makeKeyStore() before
 * it builds the https context, because keyStore() reads the file that keytool writes there.
 * clientSocketFactory() and stop() read or delete that same file, so they only work after start(),
 * and stop() also removes the file's temporary folder. Requests from both listeners go into one
 * shared counter.
 */
public class WebStub {

    public static final String DEFAULT_USER = "admin", DEFAULT_PASSWORD = "cam123";
    public static final int DEFAULT_HTTP_PORT = 8080, DEFAULT_HTTPS_PORT = 8443, RTSP_PORT = 8554;
    /** cameras 1..DEFAULT_CAMERAS, as many as the panel stand-in's camera list names */
    public static final int DEFAULT_CAMERAS = 6;
    /** snapshot background per camera (1-based, wraps), 0xRRGGBB */
    static final int[] CAMERA_COLOURS = {0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F};
    /** the installer's logo: one colour with a darker frame */
    public static final int LOGO_COLOUR = 0xF9A825, LOGO_FRAME = 0x5D4037;
    /** the installer's details: phone, web address, keypad message line, theme and highlight
     *  colours, "Yes" (the theme is the installer's), title */
    public static final String[] DETAILS = {"01632 960123", "www.installer.example", "Stand-in Security Ltd",
            "#00695C", "#20897C", "Yes", "Stand-in Alarms"};
    static final char[] STORE_PASS = "webstub".toCharArray();

    final String user, password;
    final int cameraCount;
    final List<String> companies = new ArrayList<>();
    HttpServer http;
    HttpsServer https;
    File keyStoreFile;
    volatile int requests;

    WebStub(String user, String password, int cameraCount) {
        this.user = user;
        this.password = password;
        this.cameraCount = cameraCount;
        companies.add("demo01");
    }

    /** snapshot colour of camera n (1-based) */
    public static int colour(int camera) {
        return CAMERA_COLOURS[(camera - 1) % CAMERA_COLOURS.length];
    }

    // ---------------------------------------------------------------- pictures

    // seven segments a..g of the digits 0-9 (bit 0 = a)
    static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    static void fill(int[] px, int w, int x0, int y0, int x1, int y1, int rgb) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                px[y * w + x] = rgb;
    }

    /** draws the number n in seven-segment digits, t = stroke, s = digit height / 2, from (x, y) */
    static void drawNumber(int[] px, int w, String n, int x, int y, int s, int t, int rgb) {
        for (int i = 0; i < n.length(); i++) {
            int m = SEGMENTS[n.charAt(i) - '0'];
            int dx = x + i * (s + 3 * t);
            if ((m & 1) != 0) fill(px, w, dx, y, dx + s, y + t, rgb);                       // a
            if ((m & 2) != 0) fill(px, w, dx + s - t, y, dx + s, y + s, rgb);               // b
            if ((m & 4) != 0) fill(px, w, dx + s - t, y + s, dx + s, y + 2 * s, rgb);       // c
            if ((m & 8) != 0) fill(px, w, dx, y + 2 * s - t, dx + s, y + 2 * s, rgb);       // d
            if ((m & 16) != 0) fill(px, w, dx, y + s, dx + t, y + 2 * s, rgb);              // e
            if ((m & 32) != 0) fill(px, w, dx, y, dx + t, y + s, rgb);                      // f
            if ((m & 64) != 0) fill(px, w, dx, y + s - t / 2, dx + s, y + s + t - t / 2, rgb); // g
        }
    }

    static byte[] snapshot(int camera) {
        int w = 320, h = 240;
        int[] px = new int[w * h];
        fill(px, w, 0, 0, w, h, colour(camera));
        drawNumber(px, w, Integer.toString(camera), 130, 60, 60, 12, 0xffffff);
        return png(w, h, px);
    }

    static byte[] logo() {
        int w = 200, h = 60;
        int[] px = new int[w * h];
        fill(px, w, 0, 0, w, h, LOGO_FRAME);
        fill(px, w, 6, 6, w - 6, h - 6, LOGO_COLOUR);
        return png(w, h, px);
    }

    /** a PNG of w x h 0xRRGGBB pixels (8-bit RGB, no filter) */
    static byte[] png(int w, int h, int[] px) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = px[y * w + x];
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int32(o, data.length);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(o, (int) crc.getValue());
    }

    // ---------------------------------------------------------------- requests

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String s = ex.getRequestURI().getRawQuery();
        if (s == null) return q;
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain", body.getBytes(StandardCharsets.US_ASCII));
    }

    /** the camera number of chn=, 0 when it is not one of this server's cameras */
    int camera(Map<String, String> q) {
        try {
            int n = Integer.parseInt(q.getOrDefault("chn", ""));
            return n >= 1 && n <= cameraCount ? n : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean allowed(Map<String, String> q) {
        return user.equals(q.get("u")) && password.equals(q.get("p"));
    }

    void handle(HttpExchange ex) throws IOException {
        requests++;
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/cgi-bin/snapshot.cgi")) {
            if (!allowed(q)) {
                text(ex, 401, "Unauthorized");
                return;
            }
            int n = camera(q);
            if (n == 0)
                text(ex, 404, "No such camera");
            else
                send(ex, 200, "image/png", snapshot(n));
        } else if (path.equals("/cgi-bin/streamurl.cgi")) {
            if (!allowed(q)) {
                text(ex, 401, "Unauthorized");
                return;
            }
            int n = camera(q);
            if (n == 0)
                text(ex, 200, "Camera not found");
            else
                text(ex, 200, "rtsp://" + user + ":" + password + "@127.0.0.1:" + RTSP_PORT + "/live/" + n);
        } else if (path.startsWith("/cm2/") && (path.endsWith("_logo.png") || path.endsWith("_details.txt"))) {
            String id = path.substring(5, path.lastIndexOf('_'));
            if (!companies.contains(id))
                text(ex, 404, "Not found");
            else if (path.endsWith("_logo.png"))
                send(ex, 200, "image/png", logo());
            else
                text(ex, 200, String.join("\n", DETAILS) + "\n");
        } else {
            text(ex, 404, "Not found");
        }
    }

    // ---------------------------------------------------------------- certificate

    void makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("webstub").toFile();
        keyStoreFile = new File(dir, "webstub.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "webstub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(STORE_PASS),
                "-keypass", new String(STORE_PASS)).redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
    }

    KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, STORE_PASS);
        }
        return ks;
    }

    /** a socket factory that trusts this server's certificate (for https clients in tests) */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    // ---------------------------------------------------------------- start / stop

    public static WebStub start(int httpPort, int httpsPort, String user, String password, int cameraCount) throws Exception {
        WebStub w = new WebStub(user, password, cameraCount);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler handler = w::handle;
        w.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        w.http.createContext("/", handler);
        w.makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(w.keyStore(), STORE_PASS);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        w.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        w.https.setHttpsConfigurator(new HttpsConfigurator(context));
        w.https.createContext("/", handler);
        w.http.start();
        w.https.start();
        return w;
    }

    public static WebStub start(int httpPort, int httpsPort) throws Exception {
        return start(httpPort, httpsPort, DEFAULT_USER, DEFAULT_PASSWORD, DEFAULT_CAMERAS);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** requests answered so far */
    public int requestCount() {
        return requests;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        keyStoreFile.delete();
        keyStoreFile.getParentFile().delete();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTPS_PORT;
        String user = args.length > 2 ? args[2] : DEFAULT_USER;
        String password = args.length > 3 ? args[3] : DEFAULT_PASSWORD;
        WebStub w = start(httpPort, httpsPort, user, password, DEFAULT_CAMERAS);
        System.out.println("WebStub: http 127.0.0.1:" + w.httpPort() + ", https 127.0.0.1:" + w.httpsPort()
                + ", cameras 1-" + DEFAULT_CAMERAS + " (" + user + ":" + password + "), logo and details for company id demo01");
        Runtime.getRuntime().addShutdownHook(new Thread(w::stop));
    }
}
