/*
 * Runs SystemVpnApplicationProbe's static probes on a Network with nothing behind it, so every
 * probe fails. The checks therefore fall on the detail strings, which record the failure reason
 * for each target.
 */
package com.aldefen.tunnel.core;

import static com.aldefen.tunnel.core.SystemVpnApplicationProbe.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class SystemVpnApplicationProbeTest {
    @Test
    public void unresolvableNetworkFailsWithItsDetail() {
        // No VPN network here: neither the resolver nor the fallback answers on this Network.
        Network net = ShadowNetwork.newInstance(7);
        assertEquals(Result.FAILURE, probeReachabilityHealthy(net, 1500));
        String detail = lastReachabilityDetail();
        // The detail begins with the strategy and budget, followed by the primary target's
        // failure.
        assertTrue(detail, detail.startsWith(
                "healthy_staggered budget_ms=1500; cloudflare:dns:no_dns_answer"));
        // The secondary runs after the hedge delay, inside the budget.
        assertTrue(detail, detail.contains("; ipify:dns:no_dns_answer"));

        Proof proof = probeDetailed(net, 800);
        assertEquals(Result.FAILURE, proof.result);
        assertFalse(proof.dnsOk);

        // Every target count is 0 and the country is unknown. The expected country still comes
        // from the policy.
        GoogleGeminiProof google = probeGoogleGeminiObserved(net, 900, "route");
        assertEquals(Result.FAILURE, google.result);
        assertEquals("google=0 gstatic=0 gemini=0 play=0 terms=0 country_evidence=live"
                + " country_age_ms=0 google_country=unknown expected=United States", google.detail);
    }

    @Test
    public void nullNetworkFails() {
        // A null network fails in every probe form. The Google proof names the missing network and
        // still carries the expected country.
        assertEquals(Result.FAILURE, probeReachability(null, 500));
        assertEquals(Result.FAILURE, probeReachabilityHealthy(null, 500));
        GoogleGeminiProof google = probeGoogleGeminiDetailed(null, 500);
        assertEquals(Result.FAILURE, google.result);
        assertEquals("owned VPN Network is unavailable", google.detail);
        assertEquals(GoogleGeminiServicePolicy.dedicatedGoogleEgressExpectation(),
                google.expectedCountry);
    }
}
