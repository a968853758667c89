/*
 * Tests the pure policy helpers without an Android runtime: the engine log sanitizer, the timing
 * of gateway credential renewal, the UDP probe echo format, expiry in the Google country cache,
 * and parsing the country version from the terms page. Every timestamp is an explicit number
 * passed in, so the results depend only on the arguments.
 */
package com.aldefen.tunnel.core;

import static com.aldefen.tunnel.core.GatewayCredentialRenewalPolicy.canDeferDuringCall;
import static com.aldefen.tunnel.core.GatewayCredentialRenewalPolicy.isCredentialInUse;
import static com.aldefen.tunnel.core.GatewayCredentialRenewalPolicy.shouldRenew;
import static com.aldefen.tunnel.core.GoogleGeminiServicePolicy.isDedicatedGoogleEgressCountry;
import static com.aldefen.tunnel.core.GoogleGeminiServicePolicy.parseGoogleCountryVersion;
import static com.aldefen.tunnel.core.IngressProbeProtocol.matchesUdpEcho;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldefen.tunnel.core.TransportHealthTracker.Action;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HealthPolicyTest {
    /**
     * Wraps safeEvent and also checks the shape of every output. Any new category or action name
     * must therefore be lowercase letters and underscores to pass.
     */
    private static String safe(String line, Action action) {
        String out = EngineLogSanitizer.safeEvent(line, action);
        // Only the fixed vocabulary ever leaves the sanitizer.
        assertTrue(out, out.isEmpty()
                || out.matches("engine (recovery|error|warning): [a-z_]+(; action=[a-z_]+)?"));
        return out;
    }

    @Test
    public void engineLogSanitizer() {
        // The address and port are dropped; only the level and a fixed category survive.
        assertEquals("engine error: connection_refused", safe(
                "[ERROR] dial tcp 203.0.113.7:443: connection refused", Action.NONE));
        // "errors x" is not treated as an error marker, so the line yields nothing.
        assertEquals("", safe("errors x at 198.51.100.2", Action.NONE));
        // A blank line yields nothing even when an action is given.
        assertEquals("", safe("  ", Action.RECONNECT));
        // A null action behaves like NONE.
        assertEquals("engine warning: timeout", safe("WARN tls handshake timed out", null));
        assertEquals("engine warning: dns_transport", safe("inbound warning dns exchange", Action.NONE));
        assertEquals("engine warning: dns_transport", safe("[WARNING] dns exchange failed", Action.NONE));
        assertEquals("engine warning: timeout", safe("warning: dial tcp: i/o timeout", Action.NONE));
        // A non-NONE action changes the prefix to "engine recovery" and appends the action, while
        // the category still comes from the text.
        assertEquals("engine recovery: secure_transport; action=restart_engine",
                safe("error: reality handshake failed", Action.RESTART_ENGINE));
        // Text with no recognised category becomes "other" under recovery, although with NONE such
        // text produced an empty string.
        assertEquals("engine recovery: other; action=reconnect", safe("router idle", Action.RECONNECT));
        assertEquals("engine error: connection_reset",
                safe("error: read: connection reset by peer (grpc)", Action.NONE));
    }

    @Test
    public void gatewayCredentialRenewal() {
        // Traced: the result is true only when the second value exceeds the first by more than 120
        // (1121 but not 1120). A first value of 0, or a second value below the first, gives false.
        assertTrue(canDeferDuringCall(1_000, 1_121));
        assertFalse(canDeferDuringCall(1_000, 1_120));
        assertFalse(canDeferDuringCall(0, 1_121));
        assertFalse(canDeferDuringCall(1_000, 900));

        // Traced: with 1000 and 1900, a third value of 1960 renews but 1959 does not. Moving 1900
        // to 1901 stops renewal even at 1961. With a second value of 0 the bar becomes 1060, that
        // is, 60 after the first. A false flag blocks renewal.
        assertTrue(shouldRenew(1_000, 1_900, 1_960, true));
        assertFalse(shouldRenew(1_000, 1_901, 1_961, true));
        assertFalse(shouldRenew(1_000, 1_900, 1_959, true));
        assertFalse(shouldRenew(1_000, 1_900, 1_960, false));
        assertTrue(shouldRenew(1_000, 0, 1_060, true));
        assertFalse(shouldRenew(1_000, 0, 1_059, true));

        // A false second flag gives false. With it true, a blank string counts only when the third
        // flag is true, while "cc-DE" counts either way.
        assertFalse(isCredentialInUse("cc-DE", false, true));
        assertTrue(isCredentialInUse(" ", true, true));
        assertFalse(isCredentialInUse(" ", true, false));
        assertTrue(isCredentialInUse("cc-DE", true, false));
    }

    @Test
    public void ingressProbeEcho() {
        // The request is the fixed prefix followed by the value in lowercase hex. -1 gives sixteen
        // f digits, so the value is printed as unsigned 64-bit.
        byte[] request = IngressProbeProtocol.udpEchoRequest(255);
        assertArrayEquals("ALDEFEN-PROBE-V1:ff".getBytes(StandardCharsets.US_ASCII), request);
        assertEquals("ALDEFEN-PROBE-V1:ffffffffffffffff",
                new String(IngressProbeProtocol.udpEchoRequest(-1), StandardCharsets.US_ASCII));
        byte[] buffer = new byte[IngressProbeProtocol.MAX_PACKET_BYTES];
        // The request is copied at offset 3 so that the match must honour the offset, not just the
        // start of the buffer.
        System.arraycopy(request, 0, buffer, 3, request.length);
        assertTrue(matchesUdpEcho(request, buffer, 3, request.length));
        assertFalse(matchesUdpEcho(request, buffer, 3, request.length + 1));
        assertFalse(matchesUdpEcho(request, buffer, 3, request.length - 1));
        assertFalse(matchesUdpEcho(request, buffer, 2, request.length));
        // An offset of -1, an offset of 120, or a null buffer all fail rather than throw.
        assertFalse(matchesUdpEcho(request, buffer, -1, request.length));
        assertFalse(matchesUdpEcho(request, buffer, 120, request.length));
        assertFalse(matchesUdpEcho(request, null, 0, request.length));
    }

    @Test
    public void countryCacheExpires() {
        GoogleCountryObservationCache cache = new GoogleCountryObservationCache();
        long max = GoogleCountryObservationCache.MAX_AGE_MS;
        cache.put("a", "US", 1_000);
        cache.put("b", "DE", 1_000);
        // Expiry is inclusive: an entry is still returned exactly MAX_AGE_MS after its put, and
        // null 1 ms later.
        assertEquals("US", cache.get("a", 1_000 + max).country);
        assertNull(cache.get("a", 1_001 + max));
        cache.invalidate("b");
        assertNull(cache.get("b", 1_000));
    }

    @Test
    public void termsCountryVersion() {
        // Parsing finds the label and returns the text of the next element.
        String us = parseGoogleCountryVersion(
                "<div class=\"c\">Country version:</div>\n <div class=\"n\">United States</div>");
        assertEquals(GoogleGeminiServicePolicy.dedicatedGoogleEgressExpectation(), us);
        assertTrue(isDedicatedGoogleEgressCountry(us));
        // The label match ignores case. Entities such as &nbsp;, &#160;, &#xF4; and &#39; are
        // decoded, and the trailing space is trimmed.
        assertEquals("Côte d'Ivoire", parseGoogleCountryVersion(
                "country&nbsp;version:&#160;<span>C&#xF4;te d&#39;Ivoire </span>"));
        assertEquals("", parseGoogleCountryVersion("<p>Terms</p>"));
        // A missing label, an unfilled template placeholder or null input all yield an empty
        // string.
        assertEquals("", parseGoogleCountryVersion(
                "Country version: <span>{{country}}</span>"));
        assertEquals("", parseGoogleCountryVersion(null));
        assertFalse(isDedicatedGoogleEgressCountry("Germany"));
    }
}
