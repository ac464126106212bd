package com.syvetia.vpn;

/**
 * ChpokProtocol — бинарный фрейминг 3d-chpok.
 *
 * Структура бинарного фрейма с Random Jitter Padding:
 *   [type: u8] [streamId: u32] [payloadLen: u16] [padLen: u8] [flags: u8] [payload ...] [padding ...]
 */
public final class ChpokProtocol {

    // Типы фреймов маршрутизации
    public static final byte FRAME_HANDSHAKE_AUTH = 0x01;
    public static final byte FRAME_HANDSHAKE_ACK = 0x02;
    public static final byte FRAME_PADDING_JUNK = (byte) 0xFF;

    public static final byte FRAME_STREAM_OPEN = 0x10;
    public static final byte FRAME_STREAM_OPEN_ACK = 0x11;
    public static final byte FRAME_STREAM_DATA = 0x12;
    public static final byte FRAME_STREAM_CLOSE = 0x13;

    public static final byte FRAME_DATAGRAM_L3 = 0x20;
    public static final byte FRAME_DATAGRAM_UDP = 0x21;

    public static final byte FRAME_PING = 0x30;
    public static final byte FRAME_PONG = 0x31;

    // Флаги статуса фреймов
    public static final byte FLAG_NONE = 0x00;
    public static final byte FLAG_FIN = 0x01;
    public static final byte FLAG_SHAPED = 0x04; // Наличие случайных байтов Traffic Shaping Jitter

    /**
     * One byte of type, four of stream id, two of payload length, one of padding length and one of
     * flags, matching the offsets that the writers fill and the readers decode.
     */
    public static final int HEADER_SIZE = 9;

    /**
     * Структура конфигурации endpoint 3d-chpok.
     */
    public static final class EndpointConfig {
        public String secret = "CHANGE_ME_SECRET";
        public String host = "203.0.113.10";
        public int port = 443;
        public String sni = "server.example";
        public String tag = "3d-chpok-Server";

        /**
         * Парсит одиночную схему syvetia:// или trojan:// (для совместимости), а также ссылки на подписки.
         */
        public static EndpointConfig parseUri(String uri) throws IllegalArgumentException {
            if (uri == null || uri.trim().isEmpty()) throw new IllegalArgumentException("Пустая ссылка");
            uri = uri.trim();
            if (uri.startsWith("https://") || uri.startsWith("http://")) {
                // A web link is replaced by the first usable line from the subscription, and that
                // line then goes through the same scheme check and parsing.
                uri = resolveSubscriptionToChpokUri(uri);
            }
            if (!uri.startsWith("syvetia://") && !uri.startsWith("trojan://")) {
                throw new IllegalArgumentException("Ссылка должна начинаться с syvetia://, trojan:// или https://");
            }
            String raw = uri.startsWith("syvetia://") ? uri.substring("syvetia://".length()).trim() 
                                                      : uri.substring("trojan://".length()).trim();
            EndpointConfig config = new EndpointConfig();

            int hashIdx = raw.indexOf('#');
            if (hashIdx >= 0) {
                try {
                    // If URL-decoding fails, the raw fragment text is kept as the tag.
                    config.tag = java.net.URLDecoder.decode(raw.substring(hashIdx + 1), "UTF-8");
                } catch (Exception e) {
                    config.tag = raw.substring(hashIdx + 1);
                }
                raw = raw.substring(0, hashIdx);
            }
            String query = "";
            int qIdx = raw.indexOf('?');
            if (qIdx >= 0) {
                query = raw.substring(qIdx + 1);
                raw = raw.substring(0, qIdx);
            }
            if (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);

            // The last '@' is used, so the secret may itself contain '@'.
            int atIdx = raw.lastIndexOf('@');
            if (atIdx < 0) throw new IllegalArgumentException("Неверный формат: отсутствует secret@host:port");
            config.secret = raw.substring(0, atIdx);
            raw = raw.substring(atIdx + 1);

            // With no colon the port stays at 443. The last colon is used for the split.
            int colonIdx = raw.lastIndexOf(':');
            if (colonIdx < 0) {
                config.host = raw;
                config.port = 443;
            } else {
                config.host = raw.substring(0, colonIdx);
                config.port = Integer.parseInt(raw.substring(colonIdx + 1));
            }
            // SNI defaults to the host. Only a non-empty sni or peer parameter overrides it, and a
            // later one overrides an earlier one.
            config.sni = config.host;

            if (!query.isEmpty()) {
                for (String param : query.split("&")) {
                    int eq = param.indexOf('=');
                    // Parameters with no '=' or with an empty key are skipped.
                    if (eq > 0) {
                        String k = param.substring(0, eq);
                        String v = param.substring(eq + 1);
                        if ("sni".equalsIgnoreCase(k) || "peer".equalsIgnoreCase(k)) {
                            if (!v.isEmpty()) config.sni = v;
                        }
                    }
                }
            }
            return config;
        }

        private static String resolveSubscriptionToChpokUri(String url) {
            try {
                String target = url.trim();
                if (!target.contains("format=")) {
                    target += (target.contains("?") ? "&" : "?") + "format=all";
                }
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(target).openConnection();
                // Connecting and reading each give up after 7 seconds, which turns a stalled
                // server into an IllegalArgumentException instead of a hang.
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                conn.setRequestProperty("User-Agent", "3d-chpok-android/3.1");
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
                StringBuilder body = new StringBuilder();
                String line;
                try {
                    while ((line = br.readLine()) != null) body.append(line).append("\n");
                } finally {
                    br.close();
                }

                String decoded = body.toString().trim();
                // A body with no "://" is treated as Base64 and decoded first. A bad Base64 body
                // raises IllegalArgumentException, which passes through unwrapped.
                if (!decoded.contains("://")) {
                    byte[] bytes = android.util.Base64.decode(decoded, android.util.Base64.DEFAULT);
                    decoded = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                }
                // Ищем syvetia://
                for (String s : decoded.split("\\r?\\n")) {
                    if (s.trim().startsWith("syvetia://")) return s.trim();
                }
                // Если не нашли, ищем троян для backwards-compat
                for (String s : decoded.split("\\r?\\n")) {
                    if (s.trim().startsWith("trojan://")) return s.trim();
                }
                throw new IllegalArgumentException("Подписка не содержит узлов syvetia:// или trojan://");
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Ошибка загрузки подписки: " + e.getMessage());
            }
        }
    }

    /**
     * Генератор временного токена авторизации на основе HMAC-SHA256.
     * Формат: hex([12 байт случайного Nonce][4 байта метки времени, XOR с Nonce]) ":" hex([16 байт HMAC]).
     */
    public static String generateTunnelToken(String secret) throws Exception {
        // Layout: bytes 0–11 are the nonce, bytes 12–15 the masked time step and bytes 16–31 the
        // truncated MAC. Only the first 16 bytes are MAC input.
        byte[] token = new byte[32];
        byte[] nonce = new byte[12];
        RNG.nextBytes(nonce);
        System.arraycopy(nonce, 0, token, 0, 12);

        // Counts 30-second steps since the epoch, so tokens made within the same 30-second window
        // carry the same step.
        int timestamp = (int) ((System.currentTimeMillis() / 1000) / 30);
        byte[] tsBytes = new byte[4];
        tsBytes[0] = (byte) ((timestamp >>> 24) & 0xFF);
        tsBytes[1] = (byte) ((timestamp >>> 16) & 0xFF);
        tsBytes[2] = (byte) ((timestamp >>> 8) & 0xFF);
        tsBytes[3] = (byte) (timestamp & 0xFF);

        // XOR метки времени с первыми байтами Nonce
        for (int i = 0; i < 4; i++) {
            // token[0..3] already hold the first four nonce bytes, so the time step is masked with
            // the nonce.
            tsBytes[i] = (byte) (tsBytes[i] ^ token[i]);
        }
        System.arraycopy(tsBytes, 0, token, 12, 4);

        // Создаем независимый Authentication Tag
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(token, 0, 16);
        byte[] digest = mac.doFinal();
        // Only the first 16 of the 32 HMAC-SHA256 bytes are kept.
        System.arraycopy(digest, 0, token, 16, 16);

        // Returns 32 hex characters, a colon, then 32 more.
        return toHex(token, 0, 16) + ":" + toHex(token, 16, 16);
    }

    // Генератор и пул случайных байтов для padding
    private static final java.security.SecureRandom RNG = new java.security.SecureRandom();
    /**
     * Padding bytes are copied from this pool, which is filled once when the class loads. Frames
     * therefore reuse slices of the same 1024 random bytes, not fresh randomness.
     */
    private static final byte[] PAD_POOL = new byte[1024];
    static {
        RNG.nextBytes(PAD_POOL);
    }

    // Сериализация фреймов напрямую в пре-аллоцированный буфер (без аллокаций)
    // Возвращает итоговую реальную длину записанного фрейма
    public static int serializeFrameInto(byte type, int streamId, byte flags, byte[] payload, int payloadLen, byte[] out) {
        java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();
        int padLen = 0;

        // Traffic shaping: Handshake (type == 0x01) и фреймы с payload короче 160 байт
        // всегда дополняются случайным padding.
        if (type == FRAME_HANDSHAKE_AUTH || payloadLen < 160) {
            // padLen is between 24 and 119, so it always fits the one-byte header field.
            padLen = 24 + rnd.nextInt(96);
            // Shaped frames get FLAG_SHAPED added to the caller's flags. Frames of 160 bytes or
            // more, other than handshake auth, keep their flags and get no padding.
            flags |= FLAG_SHAPED;
        }

        out[0] = type;
        out[1] = (byte) ((streamId >>> 24) & 0xFF);
        out[2] = (byte) ((streamId >>> 16) & 0xFF);
        out[3] = (byte) ((streamId >>> 8) & 0xFF);
        out[4] = (byte) (streamId & 0xFF);
        out[5] = (byte) ((payloadLen >>> 8) & 0xFF);
        out[6] = (byte) (payloadLen & 0xFF);
        out[7] = (byte) (padLen & 0xFF);
        out[8] = flags;

        if (payloadLen > 0 && payload != null) {
            System.arraycopy(payload, 0, out, HEADER_SIZE, payloadLen);
        }
        if (padLen > 0) {
            // start ranges from 0 to 1023 - padLen, so the copied slice always stays inside
            // PAD_POOL.
            int start = rnd.nextInt(PAD_POOL.length - padLen);
            System.arraycopy(PAD_POOL, start, out, HEADER_SIZE + payloadLen, padLen);
        }

        return HEADER_SIZE + payloadLen + padLen;
    }

    /**
     * Same encoding and padding rules as serializeFrameInto, but returns a new array sized exactly
     * to the frame.
     */
    public static byte[] serializeFrame(byte type, int streamId, byte flags, byte[] payload, int payloadLen) {
        java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();
        int padLen = 0;

        // Traffic shaping: Handshake (type == 0x01) и фреймы с payload короче 160 байт
        // всегда дополняются случайным padding.
        if (type == FRAME_HANDSHAKE_AUTH || payloadLen < 160) {
            padLen = 24 + rnd.nextInt(96);
            flags |= FLAG_SHAPED;
        }

        byte[] frame = new byte[HEADER_SIZE + payloadLen + padLen];
        frame[0] = type;
        frame[1] = (byte) ((streamId >>> 24) & 0xFF);
        frame[2] = (byte) ((streamId >>> 16) & 0xFF);
        frame[3] = (byte) ((streamId >>> 8) & 0xFF);
        frame[4] = (byte) (streamId & 0xFF);
        frame[5] = (byte) ((payloadLen >>> 8) & 0xFF);
        frame[6] = (byte) (payloadLen & 0xFF);
        frame[7] = (byte) (padLen & 0xFF);
        frame[8] = flags;

        // A null payload with a positive payloadLen writes zero bytes in its place, while the
        // header still declares that length.
        if (payloadLen > 0 && payload != null) {
            System.arraycopy(payload, 0, frame, HEADER_SIZE, payloadLen);
        }
        if (padLen > 0) {
            int start = rnd.nextInt(PAD_POOL.length - padLen);
            System.arraycopy(PAD_POOL, start, frame, HEADER_SIZE + payloadLen, padLen);
        }
        return frame;
    }

    /**
     * Класс инкапсуляции чтения фрейма.
     */
    public static final class Frame {
        public byte type;
        public int streamId;
        public byte flags;
        /**
         * readFrameInto points this at the caller's shared buffer, whose length can exceed the
         * frame. Only the first payloadLen bytes belong to this frame.
         */
        public byte[] payload;
        public int payloadLen;
        public int padLen;
    }

    // Читает фрейм напрямую из DataInputStream в пре-аллоцированные буферы (Zero Allocation)
    public static void readFrameInto(java.io.DataInputStream in, Frame frame, byte[] headerBuf, byte[] payloadBuf, byte[] padBuf) throws java.io.IOException {
        in.readFully(headerBuf, 0, HEADER_SIZE);
        frame.type = headerBuf[0];
        frame.streamId = ((headerBuf[1] & 0xFF) << 24) | ((headerBuf[2] & 0xFF) << 16) | ((headerBuf[3] & 0xFF) << 8) | (headerBuf[4] & 0xFF);
        int payloadLen = ((headerBuf[5] & 0xFF) << 8) | (headerBuf[6] & 0xFF);
        frame.padLen = headerBuf[7] & 0xFF;
        frame.flags = headerBuf[8];
        frame.payloadLen = payloadLen;

        // Header fields are already stored in frame when this length check throws, so a caller
        // must not use frame after an exception.
        if (payloadLen > 32768) {
            throw new java.io.IOException("Corrupted 3d-chpok frame (payloadLen=" + payloadLen + ")");
        }

        frame.payload = payloadBuf;
        if (payloadLen > 0) {
            in.readFully(payloadBuf, 0, payloadLen);
        }
        if (frame.padLen > 0) {
            // Padding is read only to advance the stream past it.
            in.readFully(padBuf, 0, frame.padLen);
        }
    }

    /**
     * Allocates a header buffer, a Frame and a payload array sized exactly to payloadLen on each
     * call, so the returned payload stays valid after later reads.
     */
    public static Frame readFrame(java.io.DataInputStream in) throws java.io.IOException {
        byte[] headerBuf = new byte[HEADER_SIZE];
        in.readFully(headerBuf);
        Frame f = new Frame();
        f.type = headerBuf[0];
        f.streamId = ((headerBuf[1] & 0xFF) << 24) | ((headerBuf[2] & 0xFF) << 16) | ((headerBuf[3] & 0xFF) << 8) | (headerBuf[4] & 0xFF);
        int payloadLen = ((headerBuf[5] & 0xFF) << 8) | (headerBuf[6] & 0xFF);
        f.padLen = headerBuf[7] & 0xFF;
        f.flags = headerBuf[8];
        f.payloadLen = payloadLen;

        if (payloadLen > 32768) {
            throw new java.io.IOException("Corrupted 3d-chpok frame (payloadLen=" + payloadLen + ")");
        }

        f.payload = new byte[payloadLen];
        if (payloadLen > 0) {
            in.readFully(f.payload);
        }
        if (f.padLen > 0) {
            byte[] padJunk = new byte[f.padLen];
            in.readFully(padJunk); // Padding читается и отбрасывается
        }
        return f;
    }

    private static String toHex(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            int v = data[off + i] & 0xFF;
            // Adds a leading zero for values below 0x10, so each byte always takes two characters;
            // 0x0A becomes "0a".
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
