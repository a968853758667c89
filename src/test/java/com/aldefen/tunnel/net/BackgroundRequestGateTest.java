/*
 * Traces BackgroundRequestGate with a 1000 ms interval and a 5000 ms cap. Only one attempt runs at
 * a time. After a success the wait is 1000 ms from completion, and failures double it (2000, 4000)
 * up to the cap of 5000. attempts counts granted starts (5), and suppressed counts refusals, the
 * calls at 0 and at 1099 (2).
 */
package com.aldefen.tunnel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackgroundRequestGateTest {
    @Test
    public void oneAttemptAtATimeThenIntervalOrGrowingBackoff() {
        BackgroundRequestGate g = new BackgroundRequestGate(1000, 5000);
        assertTrue(g.tryStart(0));
        assertFalse(g.tryStart(0)); // still running
        g.complete(100, true);
        assertEquals(1000, g.remainingMs(100));
        assertFalse(g.tryStart(1099));
        assertTrue(g.tryStart(1100));
        g.complete(1100, false);
        assertEquals(2000, g.remainingMs(1100));
        assertTrue(g.tryStart(3100));
        g.complete(3100, false);
        assertEquals(4000, g.remainingMs(3100));
        assertTrue(g.tryStart(7100));
        g.complete(7100, false);
        assertEquals(5000, g.remainingMs(7100)); // capped
        assertTrue(g.tryStart(12100));
        g.complete(12100, true); // success resets the back-off
        assertEquals(1000, g.remainingMs(12100));
        assertEquals(0, g.remainingMs(20000));
        assertEquals(5, g.attempts());
        assertEquals(2, g.suppressed());
    }
}
