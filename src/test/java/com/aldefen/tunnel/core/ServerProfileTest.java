/*
 * A table test for ServerProfile.isGlobalIpv4: every address in the first list must pass and every
 * entry in the second must fail.
 */
package com.aldefen.tunnel.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerProfileTest {
    @Test
    public void isGlobalIpv4Ranges() {
        // These sit just outside reserved blocks: either side of 100.64/10, past 172.16/12,
        // between 192.0.0/24 and 192.0.2/24, and past 198.18/15.
        for (String ip : new String[] {"8.8.8.8", "100.63.255.255", "100.128.0.0", "172.32.0.1",
                "192.0.1.1", "198.20.0.1", "223.255.255.255"}) {
            assertEquals(ip, true, ServerProfile.isGlobalIpv4(ip));
        }
        // Also rejected are an octet above 255, three octets, IPv6, the empty string and null.
        for (String ip : new String[] {"0.1.2.3", "10.0.0.1", "127.0.0.1", "100.64.0.1",
                "169.254.1.1", "172.16.0.1", "172.31.255.255", "192.168.1.1", "192.0.0.8",
                "192.0.2.1", "198.18.0.1", "198.19.255.255", "198.51.100.1", "203.0.113.7",
                "224.0.0.1", "255.255.255.255", "256.1.1.1", "1.2.3", "::1", "", null}) {
            assertEquals(ip, false, ServerProfile.isGlobalIpv4(ip));
        }
    }
}
