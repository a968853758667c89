package com.aldefen.tunnel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldefen.tunnel.ControlPlaneStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerProfileTest {
    @Test
    public void isGlobalIpv4Ranges() throws Exception {
        assertTrue(ServerProfile.isGlobalIpv4("8.8.8.8"));
        assertFalse(ServerProfile.isGlobalIpv4("10.1.2.3"));
        ControlPlaneStub.reset();
        ControlPlaneStub.put("hello", "{\"a\":1}");
        okhttp3.OkHttpClient c = new okhttp3.OkHttpClient();
        try (okhttp3.Response r = c.newCall(new okhttp3.Request.Builder().url("https://vpn.example/hello").build()).execute()) {
            assertEquals("{\"a\":1}", r.body().string());
        }
    }
}
