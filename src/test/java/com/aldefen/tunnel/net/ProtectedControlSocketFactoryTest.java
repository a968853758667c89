/*
 * Tests ProtectedControlSocketFactory. Each socket it creates is passed to the attached
 * VpnService's protect. If protect returns false or throws, the factory closes the socket and
 * throws SocketException instead of returning it.
 */
package com.aldefen.tunnel.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.VpnService;

import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtectedControlSocketFactoryTest {
    /**
     * Static so the test can check that the refused socket was closed after the factory threw.
     */
    static Socket last;

    public static class Refusing extends VpnService {
        @Override public boolean protect(Socket s) { last = s; return false; }
    }

    public static class Failing extends VpnService {
        @Override public boolean protect(Socket s) { last = s; throw new IllegalStateException("gone"); }
    }

    @Test
    public void attachedServiceMustProtectOrTheSocketIsClosed() throws Exception {
        // The factory is obtained once, before any attach, yet later attach calls change its
        // behaviour; the attached service is consulted each time a socket is created.
        SocketFactory f = ProtectedControlSocketFactory.get(RuntimeEnvironment.getApplication());
        // Robolectric's own VpnService protects every socket.
        VpnService ok = Robolectric.buildService(VpnService.class).create().get();
        VpnService[] refusing = {Robolectric.buildService(Refusing.class).create().get(),
                Robolectric.buildService(Failing.class).create().get()};
        try {
            ProtectedControlSocketFactory.attach(ok);
            Socket s = f.createSocket();
            assertFalse(s.isClosed());
            s.close();
            for (VpnService svc : refusing) {
                ProtectedControlSocketFactory.attach(svc);
                try {
                    f.createSocket();
                    fail("unprotected socket returned");
                } catch (SocketException expected) {
                    assertTrue(last.isClosed());
                }
            }
        } finally {
            // Detaching in finally keeps a refusing service from staying attached when an
            // assertion fails.
            for (VpnService svc : refusing) ProtectedControlSocketFactory.detach(svc);
        }
        // Nothing attached and no other VPN: a plain socket.
        Socket plain = f.createSocket();
        assertFalse(plain.isClosed());
        plain.close();
    }
}
