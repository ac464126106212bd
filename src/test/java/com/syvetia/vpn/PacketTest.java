/*
 * Robolectric tests that write raw IP packets into ShadowVpnServiceBuilder.tun, the test's end of
 * the TUN, and read what the service writes back. ChpokServerStub queues every datagram frame it
 * receives. Helpers build IPv4, IPv6 and TCP packets with checksums computed by
 * ChpokServerStub.checksum and a pseudo-header sum. The tests cover an ICMP echo round trip with
 * shaping counters, IPv6 answered locally with a RST or unreachable, AAAA queries answered
 * locally, TCP MSS clamped in both directions, and the Telegram counters and log lines.
 */
package com.syvetia.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvetia.vpn.stubs.ChpokServerStub;
import com.syvetia.vpn.stubs.ShadowVpnServiceBuilder;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Jobs 4, 6-9: packets written into the TUN stand-in and sent by the server stand-in. */
public class PacketTest extends ServiceTestBase {

    /**
     * The address the server assigns in ServiceTestBase, so packets to the client are written back
     * to the TUN.
     */
    private static final String CLIENT = "10.99.0.7";

    private static byte[] ip(String address) throws Exception {
        return InetAddress.getByName(address).getAddress();
    }

    /** Pseudo-header sum: the addresses, the protocol and the L4 length. */
    private static long pseudoSum(byte[] p, int addrOff, int addrLen, int proto, int l4Len) {
        // Adds the addresses as 16-bit words plus protocol and length without folding; checksum
        // folds later. IPv4 uses offset 12, length 8; IPv6 uses offset 8, length 32.
        long sum = proto + l4Len;
        for (int i = addrOff; i < addrOff + addrLen; i += 2) sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        return sum;
    }

    private static byte[] ipv4(int proto, String src, String dst, byte[] l4) throws Exception {
        // A 20-byte header with no options: 0x45 is version 4 and IHL 5, TTL 64. The header
        // checksum is taken while its field is still zero.
        byte[] p = new byte[20 + l4.length];
        p[0] = 0x45;
        p[2] = (byte) (p.length >>> 8); p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = (byte) proto;
        System.arraycopy(ip(src), 0, p, 12, 4);
        System.arraycopy(ip(dst), 0, p, 16, 4);
        System.arraycopy(l4, 0, p, 20, l4.length);
        int ck = ChpokServerStub.checksum(p, 0, 20, 0);
        p[10] = (byte) (ck >>> 8); p[11] = (byte) ck;
        // TCP's checksum sits at 20+16=36 and ICMP's at 20+2=22. UDP keeps a zero checksum, which
        // IPv4 reads as none. ICMP's sum has no pseudo-header.
        int at = proto == 6 ? 36 : proto == 1 ? 22 : -1;
        if (at > 0) {
            ck = ChpokServerStub.checksum(p, 20, l4.length, proto == 6 ? pseudoSum(p, 12, 8, 6, l4.length) : 0);
            p[at] = (byte) (ck >>> 8); p[at + 1] = (byte) ck;
        }
        return p;
    }

    /** A TCP header with flags and one MSS option. */
    private static byte[] tcp(int srcPort, int dstPort, int flags, int mss) {
        // Sequence 1000, ack 0, data offset 6 words (0x60) for 24 bytes, window 65535, zero
        // checksum and urgent pointer, then option kind 2, length 4, the MSS.
        return ByteBuffer.allocate(24).putShort((short) srcPort).putShort((short) dstPort).putInt(1000).putInt(0)
            .put((byte) 0x60).put((byte) flags).putShort((short) 65535).putInt(0)
            .put((byte) 2).put((byte) 4).putShort((short) mss).array();
    }

    private static byte[] ipv6(int nextHeader, byte[] l4) throws Exception {
        // A 40-byte header with payload length, next header and hop limit 64, from fd00:99::2 to
        // 2001:db8::1. The L4 checksum stays zero.
        ByteBuffer b = ByteBuffer.allocate(40 + l4.length).put((byte) 0x60).position(4);
        return b.putShort((short) l4.length).put((byte) nextHeader).put((byte) 64)
            .put(ip("fd00:99::2")).put(ip("2001:db8::1")).put(l4).array();
    }

    private static int mss(byte[] p) {
        // The MSS value follows the 20-byte IPv4 header, the 20-byte fixed TCP header and the
        // option's kind and length bytes: 20+20+2=42. It only holds for IPv4 packets built with
        // tcp().
        return ((p[42] & 0xFF) << 8) | (p[43] & 0xFF);
    }

    private static boolean tcpChecksumValid(byte[] p) {
        // Summing a segment that includes its stored checksum gives 0 when that checksum is right.
        return ChpokServerStub.checksum(p, 20, p.length - 20, pseudoSum(p, 12, 8, 6, p.length - 20)) == 0;
    }

    private static void writeTun(byte[] packet) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(packet);
        while (b.hasRemaining()) ShadowVpnServiceBuilder.tun.write(b);
    }

    /** The next packet that the service writes to the TUN. */
    private static byte[] readTun() throws Exception {
        SocketChannel tun = ShadowVpnServiceBuilder.tun;
        tun.configureBlocking(false);
        ByteBuffer b = ByteBuffer.allocate(65536);
        // Polls about 5 s (200 × 25 ms). After 8 bytes both length fields exist: IPv6 packets are
        // 40 + bytes 4-5, IPv4 packets take total length from bytes 2-3.
        for (int i = 0; i < 200; i++) {
            tun.read(b);
            if (b.position() >= 8) {
                byte[] p = b.array();
                int len = (p[0] >>> 4 & 0xF) == 6 ? 40 + ((p[4] & 0xFF) << 8 | p[5] & 0xFF) : (p[2] & 0xFF) << 8 | p[3] & 0xFF;
                if (b.position() >= len) return Arrays.copyOf(p, len);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("nothing came out of the TUN");
    }

    private byte[] serverGets() throws Exception {
        // Waits up to 5 s for the next datagram frame the server queued.
        ChpokProtocol.Frame f = server.received.poll(5, TimeUnit.SECONDS);
        assertTrue("nothing reached the server", f != null);
        return f.payload;
    }

    /** A packet that goes to the server, so that the server's next packet shows what came before. */
    private void assertServerGotNothingElse() throws Exception {
        // The queue is FIFO, so any packet the service sent earlier would be polled first and fail
        // this comparison.
        byte[] marker = ipv4(17, CLIENT, "192.0.2.9", new byte[] {0, 9, 0, 9, 0, 8, 0, 0});
        writeTun(marker);
        assertArrayEquals(marker, serverGets());
    }

    @Test
    public void echoRequestGoesShapedToServerAndReplyComesBack() throws Exception {
        connect(server.link("syvetia"));
        byte[] echo = ipv4(1, CLIENT, "10.99.0.1", new byte[] {8, 0, 0, 0, 0, 1, 0, 1, 'h', 'i'});
        writeTun(echo);
        ChpokProtocol.Frame f = server.received.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(echo, f.payload);
        assertEquals(ChpokProtocol.FLAG_SHAPED, f.flags);
        assertTrue(f.padLen >= 24 && f.padLen <= 119);
        byte[] reply = readTun();
        // Type 0 is an echo reply, addressed back to the client.
        assertEquals(0, reply[20]);
        assertArrayEquals(ip(CLIENT), Arrays.copyOfRange(reply, 16, 20));
        // RX is polled, since the count can move after the reply reaches the TUN.
        waitFor(() -> ChpokVpnService.RX_PACKETS.get() == 1);
        assertEquals(1, ChpokVpnService.TX_PACKETS.get());
        // The hello frame and the echo request.
        assertEquals(2, ChpokVpnService.SHAPED_FRAMES.get());
        String screen = screen();
        assertTrue(screen, screen.contains("TX: 1  RX: 1") && screen.contains("Shaped: 2"));
    }

    @Test
    public void ipv6IsRefusedOnTheTunAndNeverSent() throws Exception {
        connect(server.link("syvetia"));
        // A SYN (0x02) over IPv6 gets a local RST: ports swapped, seq 0, ack 1001 (the SYN's 1000
        // plus one), and byte 40+13 holds 0x14, RST with ACK.
        writeTun(ipv6(6, tcp(40000, 443, 0x02, 1400)));
        byte[] rst = readTun();
        ByteBuffer t = ByteBuffer.wrap(rst, 40, 20);
        assertEquals(443, t.getShort() & 0xFFFF);
        assertEquals(40000, t.getShort() & 0xFFFF);
        assertEquals(0, t.getInt());
        assertEquals(1001, t.getInt());
        assertEquals(0x14, rst[53]);
        assertEquals(0, ChpokServerStub.checksum(rst, 40, 20, pseudoSum(rst, 8, 32, 6, 20)));

        // A TCP RST gets nothing back: the next packet out is the UDP packet's answer.
        writeTun(ipv6(6, tcp(40000, 443, 0x04, 1400)));
        // The TUN stand-in is a byte stream: the service takes the RST alone before the next packet.
        Thread.sleep(300);
        writeTun(ipv6(17, new byte[] {0, 1, 0, 2, 0, 8, 0, 0}));
        byte[] unreachable = readTun();
        // Next header 58 is ICMPv6; type 1 code 0 is destination unreachable with no route,
        // checksummed over the IPv6 pseudo-header.
        assertEquals(58, unreachable[6]);
        assertEquals(1, unreachable[40]);
        assertEquals(0, unreachable[41]);
        int len = unreachable.length - 40;
        assertEquals(0, ChpokServerStub.checksum(unreachable, 40, len, pseudoSum(unreachable, 8, 32, 58, len)));
        // None of the IPv6 packets reached the server.
        assertServerGotNothingElse();
    }

    private static byte[] dnsQuery(int qType) throws Exception {
        // UDP 5353 to 53, length 37 = 8+12+13+4, id 0x1234, recursion desired, one question for
        // example.com class 1. qType 28 is AAAA and 1 is A.
        byte[] dns = ByteBuffer.allocate(8 + 12 + 13 + 4).putShort((short) 5353).putShort((short) 53)
            .putShort((short) 37).putShort((short) 0).putShort((short) 0x1234).putShort((short) 0x0100)
            .putShort((short) 1).putInt(0).putShort((short) 0).put(new byte[] {7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0})
            .putShort((short) qType).putShort((short) 1).array();
        return ipv4(17, CLIENT, "192.0.2.53", dns);
    }

    @Test
    public void aaaaQueryIsAnsweredEmptyOnTheTunAndAQueryGoesToServer() throws Exception {
        connect(server.link("syvetia"));
        writeTun(dnsQuery(28));
        byte[] answer = readTun();
        // The local answer has a valid IPv4 header checksum and goes to the client. The DNS
        // message starts after 20 IP and 8 UDP bytes.
        assertEquals(0, ChpokServerStub.checksum(answer, 0, 20, 0));
        assertArrayEquals(ip(CLIENT), Arrays.copyOfRange(answer, 16, 20));
        ByteBuffer dns = ByteBuffer.wrap(answer, 28, answer.length - 28);
        assertEquals(0x1234, dns.getShort());
        // The QR bit marks a response. Question count is skipped, and a zero answer count means an
        // empty answer.
        assertTrue((dns.getShort() & 0x8000) != 0);
        dns.getShort();
        assertEquals(0, dns.getShort());

        byte[] aQuery = dnsQuery(1);
        writeTun(aQuery);
        assertArrayEquals(aQuery, serverGets());
        assertServerGotNothingElse();
    }

    @Test
    public void tcpMssIsClampedTo1200BothWays() throws Exception {
        connect(server.link("syvetia"));
        // An outgoing SYN with MSS 1460 reaches the server as 1200 with a recomputed checksum. MSS
        // 1000 is already below the limit and passes byte for byte.
        writeTun(ipv4(6, CLIENT, "192.0.2.10", tcp(40000, 443, 0x02, 1460)));
        byte[] out = serverGets();
        assertEquals(1200, mss(out));
        assertTrue(tcpChecksumValid(out));

        byte[] small = ipv4(6, CLIENT, "192.0.2.10", tcp(40000, 443, 0x02, 1000));
        writeTun(small);
        assertArrayEquals(small, serverGets());

        // The incoming SYN-ACK (0x12) is clamped to 1200 the same way.
        server.sendPacket(ipv4(6, "192.0.2.10", CLIENT, tcp(443, 40000, 0x12, 1460)));
        byte[] in = readTun();
        assertEquals(1200, mss(in));
        assertTrue(tcpChecksumValid(in));
    }

    @Test
    public void telegramTrafficIsCountedAndLogged() throws Exception {
        connect(server.link("syvetia"));
        writeTun(ipv4(6, CLIENT, "149.154.167.50", tcp(40000, 443, 0x02, 1200)));
        serverGets();
        server.sendPacket(ipv4(6, "149.154.167.50", CLIENT, tcp(443, 40000, 0x12, 1200)));
        readTun();
        assertEquals(1, ChpokVpnService.TG_TX_PACKETS.get());
        // The RX count is polled for the same reason as in the echo test.
        waitFor(() -> ChpokVpnService.TG_RX_PACKETS.get() == 1);
        String logs = ChpokVpnService.getLogs();
        assertTrue(logs, logs.contains("[TG-TX] Telegram -> 149.154.167.50:443")
            && logs.contains("[TG-RX] Ответ от Telegram <- 149.154.167.50:443"));
    }
}
