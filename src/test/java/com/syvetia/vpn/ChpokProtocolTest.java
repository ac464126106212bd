/*
 * Unit tests of ChpokProtocol's frame codec, link parser and tunnel token, run without Android.
 * Each frame is written by one of two writers, serializeFrame and serializeFrameInto, and read
 * back by one of two readers, readFrame and readFrameInto, so any disagreement between them shows.
 * Other tests check the random padding and FLAG_SHAPED on short and handshake frames, the
 * 32768-byte payload limit, link defaults and errors, and a token whose MAC and time step are
 * recomputed here with HmacSHA256.
 */
package com.syvetia.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ChpokProtocolTest {

    /**
     * Bytes i*7+1, wrapping at 256, so a shifted offset changes the content: p[0]=1, p[1]=8,
     * p[37]=(byte)260=4.
     */
    private static byte[] payload(int len) {
        byte[] p = new byte[len];
        for (int i = 0; i < len; i++) p[i] = (byte) (i * 7 + 1);
        return p;
    }

    private static byte[] writeInto(byte type, byte flags, byte[] payload) {
        // Room for the header, the payload and 255 pad bytes, the most a one-byte pad length can
        // declare; only the written prefix is returned.
        byte[] out = new byte[ChpokProtocol.HEADER_SIZE + payload.length + 255];
        int len = ChpokProtocol.serializeFrameInto(type, 0x01020304, flags, payload, payload.length, out);
        return Arrays.copyOf(out, len);
    }

    @Test
    public void framesOfEachWriterReadBackByEachReader() throws IOException {
        byte[] shortPayload = payload(20), longPayload = payload(1400);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The four frames alternate writers, so round 0 reads a serializeFrame frame with
        // readFrame and a serializeFrameInto frame with readFrameInto, and round 1 swaps the
        // writers.
        stream.write(ChpokProtocol.serializeFrame(ChpokProtocol.FRAME_DATAGRAM_L3, 0x01020304, ChpokProtocol.FLAG_FIN, shortPayload, 20));
        stream.write(writeInto(ChpokProtocol.FRAME_PING, ChpokProtocol.FLAG_NONE, longPayload));
        stream.write(writeInto(ChpokProtocol.FRAME_DATAGRAM_L3, ChpokProtocol.FLAG_FIN, shortPayload));
        stream.write(ChpokProtocol.serializeFrame(ChpokProtocol.FRAME_PING, 0x01020304, ChpokProtocol.FLAG_NONE, longPayload, 1400));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));

        for (int round = 0; round < 2; round++) {
            ChpokProtocol.Frame f = ChpokProtocol.readFrame(in);
            assertEquals(ChpokProtocol.FRAME_DATAGRAM_L3, f.type);
            assertEquals(0x01020304, f.streamId);
            // The 20-byte datagram counts as short, so the writer adds FLAG_SHAPED to FIN; the
            // 1400-byte ping keeps FLAG_NONE.
            assertEquals(ChpokProtocol.FLAG_FIN | ChpokProtocol.FLAG_SHAPED, f.flags);
            assertArrayEquals(shortPayload, f.payload);

            ChpokProtocol.Frame g = new ChpokProtocol.Frame();
            byte[] buf = new byte[33024];
            // readFrameInto fills caller-owned header, payload and pad buffers; g.payload may be
            // longer than the frame, so only payloadLen bytes are compared.
            ChpokProtocol.readFrameInto(in, g, new byte[ChpokProtocol.HEADER_SIZE], buf, new byte[256]);
            assertEquals(ChpokProtocol.FRAME_PING, g.type);
            assertEquals(0x01020304, g.streamId);
            assertEquals(ChpokProtocol.FLAG_NONE, g.flags);
            assertArrayEquals(longPayload, Arrays.copyOf(g.payload, g.payloadLen));
        }
        // End of stream here proves each reader consumed exactly its frame, padding included.
        assertEquals(-1, in.read());
    }

    @Test
    public void shortAndHandshakeFramesArePaddedAndFlaggedOthersNot() {
        // Both writers are checked, each case 50 times, because the pad length is random and must
        // stay within 24..119 on every draw.
        for (boolean into : new boolean[] {false, true}) {
            Object[][] cases = {
                {ChpokProtocol.FRAME_DATAGRAM_L3, 159, true},
                {ChpokProtocol.FRAME_DATAGRAM_L3, 160, false},
                {ChpokProtocol.FRAME_HANDSHAKE_AUTH, 400, true},
            };
            for (Object[] c : cases) {
                byte type = (byte) c[0];
                int len = (int) c[1];
                for (int i = 0; i < 50; i++) {
                    byte[] frame = into ? writeInto(type, ChpokProtocol.FLAG_FIN, payload(len))
                        : ChpokProtocol.serializeFrame(type, 7, ChpokProtocol.FLAG_FIN, payload(len), len);
                    // Byte 7 holds the pad length and byte 8 the flags, as the length equation and
                    // flag checks below require.
                    int padLen = frame[7] & 0xFF;
                    assertEquals(ChpokProtocol.HEADER_SIZE + len + padLen, frame.length);
                    if ((boolean) c[2]) {
                        assertTrue("pad " + padLen, padLen >= 24 && padLen <= 119);
                        assertEquals(ChpokProtocol.FLAG_FIN | ChpokProtocol.FLAG_SHAPED, frame[8]);
                    } else {
                        assertEquals(0, padLen);
                        assertEquals(ChpokProtocol.FLAG_FIN, frame[8]);
                    }
                }
            }
        }
    }

    @Test
    public void declaredLengthOver32768IsRefused() throws IOException {
        // Bytes 5-6 give the length 0x8001 = 32769 big-endian. The body is long enough to hold it,
        // so the IOException comes from the length check and not from running out of input.
        byte[] header = {0x20, 0, 0, 0, 0, (byte) 0x80, 0x01, 0, 0};
        byte[] big = Arrays.copyOf(header, header.length + 32769);
        assertThrows(IOException.class, () -> ChpokProtocol.readFrame(new DataInputStream(new ByteArrayInputStream(big))));
        assertThrows(IOException.class, () -> ChpokProtocol.readFrameInto(new DataInputStream(new ByteArrayInputStream(big)),
            new ChpokProtocol.Frame(), new byte[ChpokProtocol.HEADER_SIZE], new byte[33024], new byte[256]));
        // 0x8000 = 32768 is read back, so the limit is inclusive.
        header[6] = 0;
        byte[] limit = Arrays.copyOf(header, header.length + 32768);
        assertEquals(32768, ChpokProtocol.readFrame(new DataInputStream(new ByteArrayInputStream(limit))).payloadLen);
    }

    @Test
    public void parseUriDefaultsAndOverrides() {
        // Spaces are trimmed, the secret runs up to the last '@', the trailing slash is dropped,
        // and port 443, the host as SNI and the tag 3d-chpok-Server are the defaults.
        ChpokProtocol.EndpointConfig c = ChpokProtocol.EndpointConfig.parseUri("  syvetia://s@cr@et@vpn.test/  ");
        assertEquals("s@cr@et", c.secret);
        assertEquals("vpn.test", c.host);
        assertEquals(443, c.port);
        assertEquals("vpn.test", c.sni);
        assertEquals("3d-chpok-Server", c.tag);

        // "::1:8443" splits at the last colon. Parameters with no '=' or an empty name are
        // skipped. peer acts as sni, an empty value is ignored and the later value wins, so b.test
        // beats a.test. The fragment is URL-decoded into "My Node".
        c = ChpokProtocol.EndpointConfig.parseUri("trojan://k@::1:8443?flag&=x&sni=a.test&peer=&peer=b.test#My%20Node");
        assertEquals("k", c.secret);
        assertEquals("::1", c.host);
        assertEquals(8443, c.port);
        assertEquals("b.test", c.sni);
        assertEquals("My Node", c.tag);
    }

    @Test
    public void parseUriErrors() {
        String[][] cases = {
            {"   ", "Пустая ссылка"},
            {"vless://k@h:1", "Ссылка должна начинаться с syvetia://, trojan:// или https://"},
            {"syvetia://h:1?sni=a@b", "Неверный формат: отсутствует secret@host:port"},
        };
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ChpokProtocol.EndpointConfig.parseUri(c[0]));
            assertEquals(c[1], e.getMessage());
        }
    }

    @Test
    public void tokenCarriesMaskedTimeStepAndMacOfSecret() throws Exception {
        // A Cyrillic secret makes the MAC key depend on UTF-8 encoding. The head is 16 bytes;
        // bytes 12..15 XOR bytes 0..3, read big-endian, give currentTimeMillis/30000, and one step
        // either way is accepted. For example, head[0]=0x10 and head[12]=0x11 make the step's top
        // byte 0x01.
        String token = ChpokProtocol.generateTunnelToken("секрет");
        assertTrue(token, token.matches("[0-9a-f]{32}:[0-9a-f]{32}"));
        byte[] head = HexFormat.of().parseHex(token.substring(0, 32));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("секрет".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(HexFormat.of().formatHex(Arrays.copyOf(mac.doFinal(head), 16)), token.substring(33));
        long step = 0;
        for (int i = 0; i < 4; i++) step = (step << 8) | ((head[12 + i] ^ head[i]) & 0xFF);
        assertTrue(Math.abs(System.currentTimeMillis() / 30000 - step) <= 1);
    }
}
