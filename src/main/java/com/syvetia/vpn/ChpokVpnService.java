/*
 * Runs an Android VPN service that carries IPv4 traffic between a TUN interface and one remote
 * server over TLS. onStartCommand starts at most one worker thread. runTunnelLoop then parses the
 * link, connects a protected socket, completes TLS and an HTTP upgrade, and trades a hello frame
 * for the tunnel address before building the TUN device. A tx thread then frames each outgoing
 * packet while the worker's receive loop writes incoming datagrams back to TUN and answers pings.
 * IPv6 packets and AAAA DNS queries are answered locally, and static atomics and volatile strings
 * share run state, counters, status and logs with the UI.
 */
package com.syvetia.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ChpokVpnService extends VpnService {

    /**
     * Intent contract: ACTION_DISCONNECT tears the tunnel down, and any other start reads the
     * connection link from EXTRA_URI.
     */
    public static final String ACTION_CONNECT    = "com.syvetia.vpn.CONNECT";
    public static final String ACTION_DISCONNECT = "com.syvetia.vpn.DISCONNECT";
    public static final String EXTRA_URI = "chpok_uri";

    /**
     * Single run guard, set true only by the compareAndSet in onStartCommand and false by
     * stopTunnel; both packet loops poll it to decide whether to keep going.
     */
    public static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);
    /**
     * Per-session counters, zeroed each time a new worker starts; the tx thread and the receive
     * loop increment them concurrently, hence atomics.
     */
    public static final AtomicLong TX_PACKETS = new AtomicLong(0);
    public static final AtomicLong RX_PACKETS = new AtomicLong(0);

    // Счётчики пакетов Telegram и коротких фреймов.
    public static final AtomicLong TG_TX_PACKETS = new AtomicLong(0);
    public static final AtomicLong TG_RX_PACKETS = new AtomicLong(0);
    /**
     * Counts the hello frame plus every outgoing data frame whose IP packet is under 160 bytes.
     */
    public static final AtomicLong SHAPED_FRAMES = new AtomicLong(0);
    /**
     * Volatile so UI threads see the latest status and address written by the worker thread
     * without locking.
     */
    public static volatile String STATUS_TEXT = "ОТКЛЮЧЕНО";
    public static volatile String ASSIGNED_IP = "—";
    /**
     * Guarded by the class lock that the three synchronized static methods below share.
     */
    private static final StringBuilder LOG_BUFFER = new StringBuilder();

    /**
     * The timestamp is milliseconds modulo 100000, so it wraps every 100 seconds. Once the buffer
     * passes 8000 chars the oldest text is cut so 6000 remain, e.g. 8050 chars loses its first
     * 2050.
     */
    public static synchronized void appendLog(String m) {
        LOG_BUFFER.append("[" + (System.currentTimeMillis() % 100000) + "ms] " + m + "\n");
        if (LOG_BUFFER.length() > 8000) LOG_BUFFER.delete(0, LOG_BUFFER.length() - 6000);
    }
    public static synchronized void clearLogs() { LOG_BUFFER.setLength(0); }
    public static synchronized String getLogs() { return LOG_BUFFER.toString(); }

    /**
     * Written by the worker thread and closed by stopTunnel, which may run on the worker (finally
     * block) or on the main thread (disconnect, onDestroy).
     */
    private ParcelFileDescriptor vpnInterface;
    private Thread workerThread;
    private Socket rawSocket;
    private SSLSocket tlsSocket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A disconnect request stops the tunnel and the service and asks the system not to restart
        // it.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }

        // With no link in the intent, or a null intent on a sticky restart, the built-in link is
        // used.
        String uri = intent != null ? intent.getStringExtra(EXTRA_URI) : null;
        if (uri == null || uri.isEmpty()) {
            uri = "syvetia://YOUR_SECRET_KEY@203.0.113.10:443?sni=vpn.example&mode=auto&fp=chrome130#CH-Lab-203.0.113.10";
        }

        // Foreground promotion is attempted before the worker starts; any failure is swallowed so
        // the tunnel still starts.
        try { startForegroundNotification(); } catch (Throwable ignored) {}

        // compareAndSet makes a second connect request while a session runs a no-op apart from the
        // notification; its link is ignored.
        if (IS_RUNNING.compareAndSet(false, true)) {
            // Обнуляем счётчики текущей сессии.
            TX_PACKETS.set(0); RX_PACKETS.set(0);
            TG_TX_PACKETS.set(0); TG_RX_PACKETS.set(0);
            SHAPED_FRAMES.set(0);
            final String finalUri = uri;
            // The link is copied into an effectively final local so the lambda can capture it.
            workerThread = new Thread(() -> runTunnelLoop(finalUri), "syvetia-tunnel");
            workerThread.start();
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel("syvetia_vpn_channel",
                "3d-chpok Stealth VPN", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(c);
        }
        Intent ni = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is passed only from API 23, where the flag exists; older versions get
        // flags 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, ni,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "syvetia_vpn_channel")
            : new Notification.Builder(this);
        Notification n = b.setContentTitle("3d-chpok Stealth VPN v2.5")
            .setContentText("Протокол 3d-chpok активен (TLS 1.3 + Telegram Fast-IPv4)")
            .setSmallIcon(android.R.drawable.ic_lock_lock).setContentIntent(pi).setOngoing(true).build();
        // Notification ID 303 ties this notification to the foreground state that stopTunnel
        // removes.
        startForeground(303, n);
    }

    /**
     * Null key and trust managers select the platform defaults, so the server certificate is
     * checked against the system trust store.
     */
    private static SSLSocketFactory createStealthSocketFactory() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, new SecureRandom());
        return ctx.getSocketFactory();
    }

    private void runTunnelLoop(String uriStr) {
        try {
            STATUS_TEXT = "ПАРСИНГ ССЫЛКИ...";
            ChpokProtocol.EndpointConfig endpoint = ChpokProtocol.EndpointConfig.parseUri(uriStr);
            appendLog("Старт 3d-chpok -> " + endpoint.host + ":" + endpoint.port + " (SNI=" + endpoint.sni + ")");

            STATUS_TEXT = "УСТАНОВКА TLS 1.3 STEALTH...";
            rawSocket = new Socket();
            rawSocket.setTcpNoDelay(true);
            rawSocket.setKeepAlive(true);
            // protect() exempts this socket from the VPN's own routes so the tunnel's carrier
            // traffic does not loop back into TUN.
            protect(rawSocket);
            rawSocket.connect(new InetSocketAddress(endpoint.host, endpoint.port), 10000);
            protect(rawSocket);

            SSLSocketFactory ssf = createStealthSocketFactory();
            // Layers TLS over the already connected socket and passes the SNI name as host, so
            // hostname checks use that name, not the server IP; autoClose=true closes rawSocket
            // with it.
            tlsSocket = (SSLSocket) ssf.createSocket(rawSocket, endpoint.sni, endpoint.port, true);
            SSLParameters sp = tlsSocket.getSSLParameters();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // SNIHostName exists only from API 24, so older devices rely on the host passed to
                // createSocket for the server name.
                sp.setServerNames(Collections.singletonList(new SNIHostName(endpoint.sni)));
            }
            // The HTTPS algorithm makes the handshake fail unless the certificate matches the SNI
            // name.
            sp.setEndpointIdentificationAlgorithm("HTTPS");
            tlsSocket.setSSLParameters(sp);
            tlsSocket.startHandshake();
            appendLog("TLS 1.3 установлен! Шифр: " + tlsSocket.getSession().getCipherSuite());

            String stealthToken = ChpokProtocol.generateTunnelToken(endpoint.secret);
            appendLog("StealthAuth 2-Tier токен: сгенерирован (" + stealthToken.length() + " символов)");

            // Writes go through a 64 KiB buffer and every writer flushes explicitly, so each
            // request or frame leaves as soon as it is written.
            BufferedOutputStream bos = new BufferedOutputStream(tlsSocket.getOutputStream(), 65536);
            InputStream in = tlsSocket.getInputStream();

            // HTTP Upgrade-запрос с токеном авторизации.
            String headers = "POST /api/v3/telemetry HTTP/1.1\r\n" +
                             "Host: " + endpoint.sni + "\r\n" +
                             "User-Agent: Mozilla/5.0 (Linux; Android 14) Chrome/130.0.0.0 Mobile\r\n" +
                             "X-Chpok-Token: " + stealthToken + "\r\n" +
                             "Connection: Upgrade\r\n" +
                             "Upgrade: syvetia/1.0\r\n\r\n";
            bos.write(headers.getBytes(StandardCharsets.US_ASCII));
            bos.flush();

            // Читаем посимвольно до \r\n\r\n (НЕ через BufferedReader, чтобы не поглотить
            // первые байты первого 3d-chpok фрейма).
            StringBuilder respBuf = new StringBuilder();
            // A -1 ends the loop early; the 101 check below then fails and reports the partial
            // response's first line.
            while (true) {
                int b = in.read();
                if (b == -1) break;
                respBuf.append((char) b);
                int len = respBuf.length();
                if (len >= 4 &&
                    respBuf.charAt(len-4) == '\r' && respBuf.charAt(len-3) == '\n' &&
                    respBuf.charAt(len-2) == '\r' && respBuf.charAt(len-1) == '\n') {
                    break;
                }
                // Caps the response head near 4096 chars so a server that never sends a blank line
                // cannot grow the buffer forever.
                if (len > 4096) throw new IllegalStateException("Переполнение заголовка ответа сервера");
            }
            String responseHead = respBuf.toString();
            if (!responseHead.contains("101 Switching Protocols")) {
                String firstLine = responseHead.split("\r\n")[0];
                throw new IllegalStateException("Сервер отклонил ключ (" + firstLine + ")");
            }
            appendLog("Сервер подтвердил: 101 Switching Protocols (syvetia/1.0)");

            // HELLO-фрейм с идентификатором клиента; сервер отвечает HANDSHAKE_ACK с внутренним IP.
            DataInputStream dis = new DataInputStream(new BufferedInputStream(in, 65536));
            byte[] hello = "3d-chpok-android-v2.5".getBytes(StandardCharsets.UTF_8);
            byte[] helloFrame = ChpokProtocol.serializeFrame(ChpokProtocol.FRAME_HANDSHAKE_AUTH,
                                                             0, ChpokProtocol.FLAG_NONE, hello, hello.length);
            // Locks on bos because the tx thread and the ping reply path also write to this
            // stream.
            synchronized (bos) { bos.write(helloFrame); bos.flush(); }
            SHAPED_FRAMES.incrementAndGet();

            ChpokProtocol.Frame handshakeAck = ChpokProtocol.readFrame(dis);
            if (handshakeAck.type == ChpokProtocol.FRAME_HANDSHAKE_ACK
                    && handshakeAck.payload.length > 0) {
                // The ACK payload is taken as the tunnel address text; any other frame type or an
                // empty payload falls back to 10.99.0.2.
                ASSIGNED_IP = new String(handshakeAck.payload, StandardCharsets.UTF_8).trim();
            } else {
                ASSIGNED_IP = "10.99.0.2";
            }
            appendLog("Получен HANDSHAKE_ACK! Виртуальный IP: " + ASSIGNED_IP);

            Builder builder = new Builder();
            // Blocking mode makes TUN reads wait for a packet; the IPv4 default route sends all
            // IPv4 through TUN with a /24 around the assigned address.
            builder.setSession("3d-chpok VPN")
                   .setBlocking(true)
                   .setMtu(1400)
                   .addAddress(ASSIGNED_IP, 24)
                   .addRoute("0.0.0.0", 0)
                   // IPv6-guard: IPv6-трафик попадает в TUN и получает мгновенный отказ
                   // (RST / Destination Unreachable), чтобы клиент сразу перешёл на IPv4.
                   .addAddress("fd00:99::2", 128).addRoute("2000::", 3)
                   .addDnsServer("1.1.1.1").addDnsServer("8.8.8.8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setMetered exists from API 29; the call is guarded and its failure ignored.
                try { builder.setMetered(false); } catch (Throwable ignored) {}
            }
            // Трафик самого приложения идёт мимо туннеля.
            try { builder.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}

            // establish() returns null when the app lacks VPN permission, which ends the session
            // here.
            vpnInterface = builder.establish();
            if (vpnInterface == null) throw new IllegalStateException("Не удалось создать TUN-интерфейс Android");

            STATUS_TEXT = "ПОДКЛЮЧЕНО (" + endpoint.host + ":" + endpoint.port + ")";
            appendLog("TUN поднят (MTU 1400, MSS 1200, Blocking I/O, IPv6-Guard активен).");

            // Both streams wrap the same descriptor; tunOut is shared by the tx thread and the
            // receive loop, so writes lock on it.
            FileInputStream tunIn = new FileInputStream(vpnInterface.getFileDescriptor());
            FileOutputStream tunOut = new FileOutputStream(vpnInterface.getFileDescriptor());

            // TUN -> 3d-chpok-server. Blocking read.
            Thread txThread = new Thread(() -> {
                byte[] tunBuf = new byte[16384];
                // serBuf is 256 bytes larger than tunBuf, giving room beyond the largest possible
                // read for the framed output.
                byte[] serBuf = new byte[16640];
                // Log budgets cap each kind of diagnostic line per session, here six Telegram
                // lines and four IPv6 lines.
                int tgLogBudget = 6;
                int ipv6LogBudget = 4;
                try {
                    while (IS_RUNNING.get()) {
                        int n = tunIn.read(tunBuf);
                        if (n < 0) break;
                        // A zero-length read is retried after a 5 ms pause instead of spinning.
                        if (n == 0) { Thread.sleep(5); continue; }

                        // The top nibble of the first byte is the IP version, e.g. 0x45 gives 4
                        // and 0x60 gives 6.
                        int ipv = (tunBuf[0] >>> 4) & 0xF;
                        if (ipv == 6) {
                            byte[] ipv6Reject = buildIpv6InstantReject(tunBuf, n);
                            if (ipv6Reject != null) {
                                synchronized (tunOut) { tunOut.write(ipv6Reject); }
                            }
                            // Bytes 24 to 27 are the first four bytes of the IPv6 destination
                            // address, present only when at least the 40-byte header was read.
                            if (ipv6LogBudget > 0 && n >= 40) {
                                ipv6LogBudget--;
                                appendLog(String.format(
                                    "[IPv6-Guard] Перехвачен IPv6 (%02x%02x:%02x%02x:...) -> Instant RST (перевод в IPv4)",
                                    tunBuf[24] & 0xFF, tunBuf[25] & 0xFF,
                                    tunBuf[26] & 0xFF, tunBuf[27] & 0xFF));
                            }
                            continue;
                        }
                        // Non-IPv4 packets and reads shorter than an IPv4 header are dropped
                        // silently.
                        if (ipv != 4 || n < 20) continue;

                        byte[] dnsAaaaReply = buildEmptyDnsAaaaReplyIfNeeded(tunBuf, n);
                        if (dnsAaaaReply != null) {
                            synchronized (tunOut) { tunOut.write(dnsAaaaReply); }
                            continue;
                        }

                        // MSS-clamp исходящих TCP SYN до 1200.
                        clampTcpMss(tunBuf, n, 1200);

                        // Offset 16 is the IPv4 destination address; the receive side passes 12,
                        // the source address.
                        if (isTelegramIpv4(tunBuf, 16)) {
                            long c = TG_TX_PACKETS.incrementAndGet();
                            if (tgLogBudget > 0 && (tunBuf[9] & 0xFF) == 6) {
                                int ipHdrLen = (tunBuf[0] & 0x0F) * 4;
                                if (n >= ipHdrLen + 14) {
                                    int flags = tunBuf[ipHdrLen + 13] & 0xFF;
                                    int dstPort = ((tunBuf[ipHdrLen + 2] & 0xFF) << 8) | (tunBuf[ipHdrLen + 3] & 0xFF);
                                    // Logs only TCP segments with SYN set, or the very first
                                    // matching packet of the session, until the budget runs out.
                                    if ((flags & 0x02) != 0 || c == 1) {
                                        tgLogBudget--;
                                        appendLog("[TG-TX] Telegram -> " + formatIpv4(tunBuf, 16) + ":" + dstPort
                                            + " (flags=0x" + Integer.toHexString(flags) + ", len=" + n + ")");
                                    }
                                }
                            }
                        }

                        int fLen = ChpokProtocol.serializeFrameInto(ChpokProtocol.FRAME_DATAGRAM_L3,
                                                                    0, ChpokProtocol.FLAG_NONE,
                                                                    tunBuf, n, serBuf);
                        synchronized (bos) {
                            bos.write(serBuf, 0, fLen);
                            bos.flush();
                        }
                        TX_PACKETS.incrementAndGet();
                        // Packets under 160 bytes count toward SHAPED_FRAMES in addition to
                        // TX_PACKETS.
                        if (n < 160) SHAPED_FRAMES.incrementAndGet();
                    }
                } catch (Exception e) {
                    // Errors are logged only while the session is still live; a stop closes the
                    // streams and the resulting exception stays quiet.
                    if (IS_RUNNING.get()) appendLog("Поток TUN->Server завершён: " + e.getMessage());
                }
            }, "syvetia-tx");
            txThread.start();

            // 3d-chpok-server -> TUN.
            ChpokProtocol.Frame rxFrame = new ChpokProtocol.Frame();
            byte[] rxHdr = new byte[ChpokProtocol.HEADER_SIZE];
            byte[] rxPay = new byte[33024];
            byte[] rxPad = new byte[256];
            // Отдельный буфер под PONG, чтобы не аллоцировать на каждый пинг.
            byte[] pongBuf = new byte[1024];
            int tgRxLogBudget = 6;
            // Incoming path: datagram frames go to TUN, ping frames get a pong, and any other
            // frame type is ignored.
            while (IS_RUNNING.get()) {
                ChpokProtocol.readFrameInto(dis, rxFrame, rxHdr, rxPay, rxPad);
                int len = rxFrame.payloadLen;
                // Only IPv4 payloads of at least 20 bytes are written; IPv6 or shorter datagrams
                // are skipped.
                if (rxFrame.type == ChpokProtocol.FRAME_DATAGRAM_L3 && len >= 20) {
                    int v = (rxFrame.payload[0] >>> 4) & 0xF;
                    if (v != 4) continue;
                    // Clamping inbound SYNs too (e.g. SYN-ACKs) keeps both directions' segments at
                    // or under 1200 bytes.
                    clampTcpMss(rxFrame.payload, len, 1200);
                    if (isTelegramIpv4(rxFrame.payload, 12)) {
                        long c = TG_RX_PACKETS.incrementAndGet();
                        if (tgRxLogBudget > 0 && (rxFrame.payload[9] & 0xFF) == 6) {
                            int ipHdrLen = (rxFrame.payload[0] & 0x0F) * 4;
                            if (len >= ipHdrLen + 14) {
                                int flags = rxFrame.payload[ipHdrLen + 13] & 0xFF;
                                int srcPort = ((rxFrame.payload[ipHdrLen] & 0xFF) << 8) | (rxFrame.payload[ipHdrLen + 1] & 0xFF);
                                // 0x12 is SYN plus ACK, so a server's SYN-ACK is logged, as is the
                                // first packet matching these address ranges.
                                if ((flags & 0x12) == 0x12 || c == 1) {
                                    tgRxLogBudget--;
                                    appendLog("[TG-RX] Ответ от Telegram <- " + formatIpv4(rxFrame.payload, 12) + ":" + srcPort
                                        + " (flags=0x" + Integer.toHexString(flags) + ", len=" + len + ")");
                                }
                            }
                        }
                    }
                    synchronized (tunOut) {
                        tunOut.write(rxFrame.payload, 0, len);
                    }
                    RX_PACKETS.incrementAndGet();
                } else if (rxFrame.type == ChpokProtocol.FRAME_PING) {
                    // PING -> PONG с тем же payload (не более 512 байт).
                    int fLen = ChpokProtocol.serializeFrameInto(ChpokProtocol.FRAME_PONG,
                                                                rxFrame.streamId, ChpokProtocol.FLAG_NONE,
                                                                rxFrame.payload, Math.min(len, 512), pongBuf);
                    synchronized (bos) {
                        bos.write(pongBuf, 0, fLen);
                        bos.flush();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in setup or the receive loop ends the session; finally always calls
            // stopTunnel.
            appendLog("Ошибка: " + e.getMessage());
        } finally {
            stopTunnel();
        }
    }

    private static boolean isTelegramIpv4(byte[] p, int off) {
        if (p.length < off + 4) return false;
        int a = p[off] & 0xFF, b = p[off+1] & 0xFF, c = p[off+2] & 0xFF;
        if (a == 149 && b == 154 && c >= 160 && c <= 175) return true; // 149.154.160.0/20
        if (a == 91  && b == 108) return true;                         // 91.108.0.0/16
        if (a == 95  && b == 161 && c >= 64 && c <= 79) return true;   // 95.161.64.0/20
        if (a == 185 && b == 76  && c == 151) return true;             // 185.76.151.0/24
        return false;
    }
    private static String formatIpv4(byte[] p, int off) {
        return (p[off]&0xFF) + "." + (p[off+1]&0xFF) + "." + (p[off+2]&0xFF) + "." + (p[off+3]&0xFF);
    }

    // Rewrites a TCP SYN in-place: replaces the MSS option value (if present) so that
    // the peer agrees to segment data at <= mssLimit, and recomputes the IPv4 L4 checksum.
    // No-op for non-IPv4 / non-TCP / non-SYN packets or SYN packets without an MSS option.
    private static void clampTcpMss(byte[] p, int len, int mssLimit) {
        // Reading the IHL, flags and data offset below needs at least 40 bytes, so shorter packets
        // return before any index is touched.
        if (len < 40) return; // min IPv4 (20) + TCP (20)
        int ipVer = (p[0] >>> 4) & 0xF;
        if (ipVer != 4) return;
        int ipProto = p[9] & 0xFF;
        if (ipProto != 6) return; // not TCP
        int ihl = (p[0] & 0x0F) * 4;
        if (ihl < 20 || len < ihl + 20) return;
        int tcpFlags = p[ihl + 13] & 0xFF;
        if ((tcpFlags & 0x02) == 0) return; // not SYN
        int tcpHdrLen = ((p[ihl + 12] >>> 4) & 0xF) * 4;
        // A TCP header of exactly 20 bytes has no options, so there is nothing to clamp.
        if (tcpHdrLen <= 20 || len < ihl + tcpHdrLen) return;

        // Walk options, kind=2 / len=4 → MSS
        int optCur = ihl + 20, optEnd = ihl + tcpHdrLen;
        // Each option is a kind byte, then for kinds other than 0 and 1 a length byte covering the
        // whole option; a malformed length stops the walk without changes.
        while (optCur < optEnd) {
            int kind = p[optCur] & 0xFF;
            if (kind == 0) return; // END OF OPTION LIST
            if (kind == 1) { optCur++; continue; } // NOP
            if (optCur + 1 >= optEnd) return;
            int optLen = p[optCur + 1] & 0xFF;
            if (optLen < 2 || optCur + optLen > optEnd) return;
            if (kind == 2 && optLen == 4) {
                int curMss = ((p[optCur + 2] & 0xFF) << 8) | (p[optCur + 3] & 0xFF);
                // Only lowers the value: a SYN offering 1460 becomes 1200 (bytes 0x04 0xB0) and
                // gets a new checksum, while one offering 1000 is left untouched.
                if (curMss > mssLimit) {
                    p[optCur + 2] = (byte) ((mssLimit >>> 8) & 0xFF);
                    p[optCur + 3] = (byte) (mssLimit & 0xFF);
                    // The TCP length passed is everything after the IP header up to len, the
                    // number of bytes read for this packet.
                    recomputeIpv4TcpChecksum(p, ihl, len - ihl);
                }
                return; // found+done
            }
            optCur += optLen;
        }
    }

    // Recomputes IPv4 *L4* checksum in place. `ipHdrLen` = byte offset of TCP header,
    // `tcpLen` = total TCP length (header+payload). Used after rewriting MSS in SYN.
    private static void recomputeIpv4TcpChecksum(byte[] p, int ipHdrLen, int tcpLen) {
        // zero the L4 checksum field first
        p[ipHdrLen + 16] = 0;
        p[ipHdrLen + 17] = 0;
        long sum = 0;
        // Pseudo-header: src IP, dst IP, proto, tcp length
        for (int i = 12; i < 20; i += 2) sum += (((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF));
        sum += 6; // TCP protocol number
        sum += tcpLen;
        // L4 payload (header + data)
        for (int i = 0; i < tcpLen - 1; i += 2) sum += (((p[ipHdrLen + i] & 0xFF) << 8) | (p[ipHdrLen + i + 1] & 0xFF));
        if ((tcpLen & 1) != 0) sum += ((p[ipHdrLen + tcpLen - 1] & 0xFF) << 8); // trailing byte, pad with zero
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        int cksum = (~(int) sum) & 0xFFFF;
        p[ipHdrLen + 16] = (byte) ((cksum >>> 8) & 0xFF);
        p[ipHdrLen + 17] = (byte) (cksum & 0xFF);
    }

    // Builds a reply packet for an intercepted IPv6 frame:
    // - TCP (6), not RST    → TCP RST|ACK (zero payload, ports swapped)
    // - everything else     → ICMPv6 Destination Unreachable (type 1 code 0)
    private static byte[] buildIpv6InstantReject(byte[] inPkt, int inLen) {
        // Minimum IPv6 header is 40 bytes.
        if (inLen < 40) return null;
        // Only the fixed header's Next Header is checked, so TCP behind IPv6 extension headers
        // takes the ICMPv6 path instead.
        int nextHdr = inPkt[6] & 0xFF;
        if (nextHdr == 6 /* TCP */ && inLen >= 40 + 20) {
            // TCP over IPv6 — RST|ACK. Check not already a RST (don't reflect storms).
            int tcpFlags = inPkt[40 + 13] & 0xFF;
            // Never answers a segment that already has RST set, so two rejecting ends cannot keep
            // answering each other.
            if ((tcpFlags & 0x04) != 0) return null;

            int total = 40 + 20;
            byte[] out = new byte[total];
            // IPv6 header (40 bytes), swapped src/dst
            out[0] = 0x60; // version=6
            // payload length = 20
            out[4] = 0; out[5] = 20;
            out[6] = 6;          // next hdr TCP
            out[7] = 64;         // hop limit
            // Source and destination addresses are swapped so the reply looks as if it came from
            // the host the app tried to reach.
            System.arraycopy(inPkt, 24, out,  8, 16);
            System.arraycopy(inPkt,  8, out, 24, 16);

            int srcPort = ((inPkt[40] & 0xFF) << 8) | (inPkt[41] & 0xFF);
            int dstPort = ((inPkt[42] & 0xFF) << 8) | (inPkt[43] & 0xFF);
            long clientSeq = (((long)(inPkt[44] & 0xFF)) << 24)
                        | (((long)(inPkt[45] & 0xFF)) << 16)
                        | (((long)(inPkt[46] & 0xFF)) << 8)
                        | ((long)(inPkt[47] & 0xFF));

            // TCP header, ports swapped, seq=0, ack=clientSeq+1, flags=RST|ACK(0x14)
            out[40] = (byte) ((dstPort >>> 8) & 0xFF);
            out[41] = (byte) (dstPort & 0xFF);
            out[42] = (byte) ((srcPort >>> 8) & 0xFF);
            out[43] = (byte) (srcPort & 0xFF);
            // seq = 0
            long ackNum = (clientSeq + 1) & 0xFFFFFFFFL;
            out[48] = (byte) ((ackNum >>> 24) & 0xFF);
            out[49] = (byte) ((ackNum >>> 16) & 0xFF);
            out[50] = (byte) ((ackNum >>> 8) & 0xFF);
            out[51] = (byte) (ackNum & 0xFF);
            out[52] = 0x50; // data offset = 5 words
            out[53] = 0x14; // RST | ACK
            // tcp checksum + urgent = 0 (filled below)

            // TCP v6 checksum: pseudo-header + tcp segment.
            long sum = 0;
            // The pseudo-header covers both addresses at out bytes 8 to 39, then the 20-byte TCP
            // length and next header 6, with the checksum field still zero.
            for (int i = 8; i < 40; i += 2) sum += (((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF));
            sum += 20;       // TCP length
            sum += 6;        // next hdr
            for (int i = 40; i < total; i += 2) sum += (((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF));
            while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
            int ck = (~(int) sum) & 0xFFFF;
            out[56] = (byte) ((ck >>> 8) & 0xFF);
            out[57] = (byte) (ck & 0xFF);
            return out;
        }
        // Everything else → ICMPv6 Destination Unreachable.
        int invokingLen = Math.min(inLen, 88); // at most 88 bytes of the original packet
        int icmpHdrLen = 8;
        int total = 40 + icmpHdrLen + invokingLen;
        byte[] out = new byte[total];
        out[0] = 0x60;
        out[4] = (byte) ((icmpHdrLen + invokingLen) >>> 8);
        out[5] = (byte) ((icmpHdrLen + invokingLen) & 0xFF);
        out[6] = 58;   // ICMPv6
        out[7] = 64;
        System.arraycopy(inPkt, 24, out,  8, 16); // dst → src
        System.arraycopy(inPkt,  8, out, 24, 16); // src → dst
        int icmpOff = 40;
        out[icmpOff]     = 1;   // Type = Destination Unreachable
        out[icmpOff + 1] = 0;   // Code = No route to destination
        // checksum out[+2..3] — filled below
        // 4 bytes unused
        System.arraycopy(inPkt, 0, out, icmpOff + 8, invokingLen);
        long sum = 0;
        for (int i = 8; i < 40; i += 2) sum += (((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF));
        sum += icmpHdrLen + invokingLen;
        sum += 58;
        for (int i = icmpOff; i < total - 1; i += 2) sum += (((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF));
        // An odd ICMPv6 length adds its last byte as the high half of a zero-padded word, as the
        // checksum algorithm requires.
        if (((icmpHdrLen + invokingLen) & 1) != 0) sum += ((out[total - 1] & 0xFF) << 8);
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        int ck = (~(int) sum) & 0xFFFF;
        out[icmpOff + 2] = (byte) ((ck >>> 8) & 0xFF);
        out[icmpOff + 3] = (byte) (ck & 0xFF);
        return out;
    }

    // Synthesizes an empty NOERROR reply (no answers) for AAAA DNS queries over IPv4,
    // so the client stops waiting for IPv6 and uses the A record right away.
    private static byte[] buildEmptyDnsAaaaReplyIfNeeded(byte[] inPkt, int inLen) {
        // The caller has already made sure of IPv4 and at least 20 bytes, so reading the protocol
        // byte at index 9 is in range.
        int ipProto = inPkt[9] & 0xFF;
        if (ipProto != 17) return null;
        int ihl = (inPkt[0] & 0x0F) * 4;
        // Requires room for the UDP header (8) and the 12-byte DNS header before reading ports and
        // QDCOUNT.
        if (ihl < 20 || inLen < ihl + 8 + 12) return null;
        int srcPort = ((inPkt[ihl] & 0xFF) << 8) | (inPkt[ihl + 1] & 0xFF);
        int dstPort = ((inPkt[ihl + 2] & 0xFF) << 8) | (inPkt[ihl + 3] & 0xFF);
        if (dstPort != 53) return null;
        int dnsOff = ihl + 8;
        // QDCOUNT must be 1
        int qdCount = ((inPkt[dnsOff + 4] & 0xFF) << 8) | (inPkt[dnsOff + 5] & 0xFF);
        if (qdCount != 1) return null;

        // Skip question QNAME (labels of [len][bytes] terminated by 0, or pointer 0xC0xx).
        int qOff = dnsOff + 12;
        // For example.com the labels 7, 3 and the terminating 0 span 13 bytes, leaving qOff at the
        // QTYPE; a compression pointer takes two bytes and ends the name.
        while (qOff < inLen) {
            int b = inPkt[qOff] & 0xFF;
            if (b == 0) { qOff++; break; }
            if ((b & 0xC0) == 0xC0) { qOff += 2; break; }
            qOff += (1 + b);
        }
        // QTYPE and QCLASS need four more bytes; a name that ran past the read length also returns
        // null here.
        if (qOff + 4 > inLen) return null;
        int qType = ((inPkt[qOff] & 0xFF) << 8) | (inPkt[qOff + 1] & 0xFF);
        if (qType != 28) return null;   // AAAA only

        // Build: IPv4 packet with swapped src/dst + DNS response with the question only.
        int questionLen = (qOff + 4) - dnsOff; // DNS header (12) + question (qname+qtype+qclass)
        // DNS answer section: 0 answers — clients treat as "no AAAA, use A".
        int udpLen = 8 + questionLen;
        // Minimal packet: 20B IP hdr + UDP + DNS question only.
        int ipHdrLen = 20;
        int total = ipHdrLen + udpLen;
        byte[] out = new byte[total];
        // IPv4 header
        out[0] = 0x45;
        out[2] = (byte) ((total >>> 8) & 0xFF);
        out[3] = (byte) (total & 0xFF);
        out[4] = inPkt[4]; out[5] = inPkt[5]; // copy id from query
        out[6] = 0x40; // flags: DF
        out[7] = 0;
        out[8] = 64;   // TTL
        out[9] = 17;   // UDP
        // src/dst swapped
        System.arraycopy(inPkt, 16, out, 12, 4);
        System.arraycopy(inPkt, 12, out, 16, 4);
        // IP checksum (recompute inline)
        long s = 0;
        // The IP checksum is summed while bytes 10 and 11 are still zero, then written there.
        for (int i = 0; i < ipHdrLen; i += 2) s += (((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF));
        while ((s >>> 16) != 0) s = (s & 0xFFFF) + (s >>> 16);
        int ipCk = (~(int) s) & 0xFFFF;
        out[10] = (byte) ((ipCk >>> 8) & 0xFF);
        out[11] = (byte) (ipCk & 0xFF);
        // UDP
        int udpOut = ipHdrLen;
        out[udpOut + 0] = (byte) ((dstPort >>> 8) & 0xFF);
        out[udpOut + 1] = (byte) (dstPort & 0xFF);
        out[udpOut + 2] = (byte) ((srcPort >>> 8) & 0xFF);
        out[udpOut + 3] = (byte) (srcPort & 0xFF);
        out[udpOut + 4] = (byte) ((udpLen >>> 8) & 0xFF);
        out[udpOut + 5] = (byte) (udpLen & 0xFF);
        out[udpOut + 6] = 0; out[udpOut + 7] = 0; // UDP checksum optional in IPv4
        // DNS header: copy ID, flags = QR=1, RCODE=NOERROR
        System.arraycopy(inPkt, dnsOff, out, udpOut + 8, questionLen);
        // 0x8180 sets QR, RD and RA with RCODE 0, a successful reply that simply carries no
        // answers.
        out[udpOut + 8 + 2] = (byte) 0x81;
        out[udpOut + 8 + 3] = (byte) 0x80;
        // ANCOUNT/NSCOUNT/ARCOUNT = 0
        out[udpOut + 8 + 6] = 0;
        out[udpOut + 8 + 7] = 0;
        out[udpOut + 8 + 8] = 0;
        out[udpOut + 8 + 9] = 0;
        out[udpOut + 8 + 10] = 0;
        out[udpOut + 8 + 11] = 0;
        return out;
    }

    /**
     * Clearing IS_RUNNING first makes both packet loops stop at their next check; closing the
     * sockets and TUN unblocks the reads they may be waiting in.
     */
    public void stopTunnel() {
        IS_RUNNING.set(false);
        STATUS_TEXT = "ОТКЛЮЧЕНО"; ASSIGNED_IP = "—";
        try { if (vpnInterface != null) { vpnInterface.close(); vpnInterface = null; } } catch (Exception ignored) {}
        try { if (tlsSocket != null) { tlsSocket.close(); tlsSocket = null; } } catch (Exception ignored) {}
        try { if (rawSocket != null) { rawSocket.close(); rawSocket = null; } } catch (Exception ignored) {}
        // Removes the foreground notification together with the foreground state.
        stopForeground(true);
    }

    /**
     * Service destruction runs the same teardown so a session never outlives the service.
     */
    @Override public void onDestroy() { stopTunnel(); super.onDestroy(); }
}
