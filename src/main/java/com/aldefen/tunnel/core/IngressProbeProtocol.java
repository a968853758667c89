package com.aldefen.tunnel.core;

import java.nio.charset.StandardCharsets;

/** Fixed-shape diagnostic payload for the ingress relay's UDP capability test. */
final class IngressProbeProtocol {
    static final String UDP_PREFIX = "ALDEFEN-PROBE-V1:";
    // The prefix and its short lower-case hexadecimal nonce stay well below
    // this size.
    static final int MAX_PACKET_BYTES = 128;

    private IngressProbeProtocol() {}

    static byte[] udpEchoRequest(long nonce) {
        // Unsigned hex gives a negative nonce up to 16 digits and no sign, so a packet is at most
        // 33 ASCII bytes.
        String value = UDP_PREFIX + Long.toUnsignedString(nonce, 16);
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    static boolean matchesUdpEcho(byte[] expected, byte[] actual, int offset, int length) {
        // The echo must have exactly the expected length; a shorter or longer datagram never
        // matches.
        if (expected == null || actual == null || length != expected.length
                || offset < 0 || length < 0 || offset + length > actual.length) return false;
        for (int i = 0; i < length; i++) {
            if (expected[i] != actual[offset + i]) return false;
        }
        return true;
    }
}
