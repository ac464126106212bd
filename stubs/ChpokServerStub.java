/*
 * Stand-in for the 3d-chpok server and its subscription server, written from what ChpokVpnService
 * expects of them; not the real server. A TLS listener on 127.0.0.1 checks X-Chpok-Token, answers
 * 101, takes the hello frame, assigns an IPv4 address, answers ICMP echo requests sent to its own
 * tunnel address, keeps every packet and prints the others, and sends a PING whose PONG it checks.
 * The same process serves a Base64 subscription listing its own nodes over plain HTTP.
 * Its certificate, made at start for localhost, syvetia.localhost and trojan.localhost, is written
 * to TRUST_STORE, which the client's JVM is to trust.
 *
 * Run: java -cp target/classes:target/test-classes com.syvetia.vpn.stubs.ChpokServerStub
 *      [port] [subscription port] [secret] [assigned IP] [tunnel address]
 */
package com.syvetia.vpn.stubs;

import com.sun.net.httpserver.HttpServer;
import com.syvetia.vpn.ChpokProtocol;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ChpokServerStub implements AutoCloseable {

    /** The server's certificate, for the client's trust store: -Djavax.net.ssl.trustStore=<this file>. */
    public static final File TRUST_STORE = new File(System.getProperty("java.io.tmpdir"),
        "chpok-stub-trust-" + ProcessHandle.current().pid() + ".p12");

    public final String secret;
    public final byte[] assignedIp;
    public final byte[] tunnelIp;
    private final SSLServerSocket listener;
    private final HttpServer subscriptionServer;

    /** Every 0x20 frame received, echo requests included. */
    public final BlockingQueue<ChpokProtocol.Frame> received = new LinkedBlockingQueue<>();
    public final AtomicInteger pongsMatched = new AtomicInteger();
    public final AtomicInteger sessionsClosed = new AtomicInteger();
    /** The subscription's body; a test may replace it. */
    public volatile String subscriptionBody;
    private volatile OutputStream client;
    private volatile byte[] pingPayload;

    public ChpokServerStub(int port, int subscriptionPort, String secret, String assignedIp, String tunnelIp)
            throws Exception {
        this.secret = secret;
        this.assignedIp = InetAddress.getByName(assignedIp).getAddress();
        this.tunnelIp = InetAddress.getByName(tunnelIp).getAddress();
        listener = (SSLServerSocket) selfSignedContext().getServerSocketFactory()
            .createServerSocket(port, 8, InetAddress.getLoopbackAddress());
        subscriptionBody = Base64.getEncoder().encodeToString(
            (link("trojan") + "\n" + link("syvetia") + "\n").getBytes(StandardCharsets.UTF_8));
        subscriptionServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), subscriptionPort), 0);
        subscriptionServer.createContext("/", exchange -> {
            byte[] body = subscriptionBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        subscriptionServer.start();
        Thread acceptor = new Thread(this::acceptLoop, "chpok-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() { return listener.getLocalPort(); }

    /** A node link of this server; the scheme's name is its SNI and tag. */
    public String link(String scheme) {
        return scheme + "://" + secret + "@127.0.0.1:" + port() + "?sni=" + scheme + ".localhost#" + scheme;
    }

    public String subscriptionUrl() {
        return "http://127.0.0.1:" + subscriptionServer.getAddress().getPort() + "/sub";
    }

    private static SSLContext context;

    // A key pair made by the JDK's keytool once a process; its certificate is written to TRUST_STORE.
    private static synchronized SSLContext selfSignedContext() throws Exception {
        if (context != null) return context;
        File dir = Files.createTempDirectory("chpok-stub").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
            "-ext", "SAN=dns:localhost,dns:syvetia.localhost,dns:trojan.localhost",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
            .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "changeit".toCharArray()); }
        store.delete();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", ks.getCertificate("server"));
        try (OutputStream out = new FileOutputStream(TRUST_STORE)) { trust.store(out, "changeit".toCharArray()); }
        TRUST_STORE.deleteOnExit();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "chpok-stub-session");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!listener.isClosed()) System.out.println("[stub] accept: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String request = readHeaders(in);
            String token = null;
            for (String line : request.split("\r\n")) {
                if (line.toLowerCase().startsWith("x-chpok-token:")) token = line.substring(14).trim();
            }
            if (!tokenValid(token)) {
                System.out.println("[stub] key refused");
                out.write("HTTP/1.1 403 Forbidden\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: syvetia/1.0\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
            out.flush();

            DataInputStream dis = new DataInputStream(in);
            ChpokProtocol.Frame hello = ChpokProtocol.readFrame(dis);
            if (hello.type != ChpokProtocol.FRAME_HANDSHAKE_AUTH) throw new IllegalStateException("no hello frame");
            System.out.println("[stub] hello: " + new String(hello.payload, StandardCharsets.UTF_8));
            client = out;
            byte[] ip = InetAddress.getByAddress(assignedIp).getHostAddress().getBytes(StandardCharsets.UTF_8);
            send(ChpokProtocol.FRAME_HANDSHAKE_ACK, ip);
            byte[] ping = new byte[600];
            ThreadLocalRandom.current().nextBytes(ping);
            pingPayload = ping;
            send(ChpokProtocol.FRAME_PING, ping);

            while (true) {
                ChpokProtocol.Frame f = ChpokProtocol.readFrame(dis);
                if (f.type == ChpokProtocol.FRAME_DATAGRAM_L3) {
                    received.add(f);
                    byte[] reply = echoReply(f.payload);
                    if (reply != null) {
                        send(ChpokProtocol.FRAME_DATAGRAM_L3, reply);
                    } else {
                        System.out.println("[stub] packet " + f.payload.length + " bytes, protocol "
                            + (f.payload[9] & 0xFF) + ", flags 0x" + Integer.toHexString(f.flags & 0xFF)
                            + ": " + HexFormat.of().formatHex(f.payload));
                    }
                } else if (f.type == ChpokProtocol.FRAME_PONG) {
                    // The client brings back at most 512 bytes of the PING's payload.
                    boolean ok = Arrays.equals(f.payload, Arrays.copyOf(pingPayload, Math.min(pingPayload.length, 512)));
                    if (ok) pongsMatched.incrementAndGet();
                    System.out.println("[stub] PONG " + (ok ? "matches the PING" : "does not match the PING"));
                }
            }
        } catch (Exception e) {
            System.out.println("[stub] session closed: " + e);
        } finally {
            sessionsClosed.incrementAndGet();
        }
    }

    private static String readHeaders(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if (buf.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
        }
        return buf.toString(StandardCharsets.US_ASCII);
    }

    /** 32 hex digits, ":", the first 16 bytes of HMAC-SHA256 over them; time step within one of now. */
    private boolean tokenValid(String token) throws Exception {
        if (token == null || !token.matches("[0-9a-f]{32}:[0-9a-f]{32}")) return false;
        byte[] head = HexFormat.of().parseHex(token.substring(0, 32));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = Arrays.copyOf(mac.doFinal(head), 16);
        if (!MessageDigest.isEqual(expected, HexFormat.of().parseHex(token.substring(33)))) return false;
        long step = 0;
        for (int i = 0; i < 4; i++) step = (step << 8) | ((head[12 + i] ^ head[i]) & 0xFF);
        return Math.abs(System.currentTimeMillis() / 30000 - step) <= 1;
    }

    /** Sends a 0x20 packet of the caller's own to the client. */
    public void sendPacket(byte[] packet) throws Exception {
        send(ChpokProtocol.FRAME_DATAGRAM_L3, packet);
    }

    private void send(byte type, byte[] payload) throws Exception {
        OutputStream out = client;
        synchronized (out) {
            out.write(ChpokProtocol.serializeFrame(type, 0, ChpokProtocol.FLAG_NONE, payload, payload.length));
            out.flush();
        }
    }

    // An IPv4 ICMP echo request to the tunnel address gets its echo reply; anything else null.
    private byte[] echoReply(byte[] p) {
        int ihl = (p[0] & 0x0F) * 4;
        if (p.length < ihl + 8 || (p[0] >>> 4 & 0xF) != 4 || p[9] != 1 || p[ihl] != 8
                || !Arrays.equals(Arrays.copyOfRange(p, 16, 20), tunnelIp)) return null;
        byte[] r = p.clone();
        System.arraycopy(p, 16, r, 12, 4);
        System.arraycopy(p, 12, r, 16, 4);
        r[8] = 64;
        r[ihl] = 0;
        r[ihl + 2] = 0; r[ihl + 3] = 0;
        int icmp = checksum(r, ihl, r.length - ihl, 0);
        r[ihl + 2] = (byte) (icmp >>> 8); r[ihl + 3] = (byte) icmp;
        r[10] = 0; r[11] = 0;
        int ip = checksum(r, 0, ihl, 0);
        r[10] = (byte) (ip >>> 8); r[11] = (byte) ip;
        return r;
    }

    /** The Internet checksum of len bytes from off, starting from a pseudo-header's sum. */
    public static int checksum(byte[] b, int off, int len, long sum) {
        for (int i = 0; i < len; i += 2) {
            sum += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        }
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return (int) (~sum & 0xFFFF);
    }

    @Override
    public void close() throws Exception {
        listener.close();
        subscriptionServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ChpokServerStub server = new ChpokServerStub(
            args.length > 0 ? Integer.parseInt(args[0]) : 8443,
            args.length > 1 ? Integer.parseInt(args[1]) : 8080,
            args.length > 2 ? args[2] : "stub-secret",
            args.length > 3 ? args[3] : "10.99.0.2",
            args.length > 4 ? args[4] : "10.99.0.1");
        System.out.println("Link:         " + server.link("syvetia"));
        System.out.println("Subscription: " + server.subscriptionUrl());
        System.out.println("Trust store:  " + TRUST_STORE + " (password changeit)");
    }
}
