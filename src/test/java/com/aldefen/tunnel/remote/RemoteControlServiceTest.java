/*
 * Tests a service that fetches pending remote commands using the stored session token, runs the
 * types it knows, posts one result per command and then stops itself. The first test seeds two
 * commands, a token and a profile. It then polls until the service has stopped and both results
 * have arrived. The second test stores nothing and expects the service to stop at once.
 */
package com.aldefen.tunnel.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.aldefen.tunnel.ControlPlaneStub;
import com.aldefen.tunnel.data.Storage;
import com.aldefen.tunnel.net.LogUploaderTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlServiceTest {
    @Test
    public void pendingUploadCommandRunsReportsAndStops() throws Exception {
        ControlPlaneStub.reset();
        // c1 has a known type, and its reason should reach the log upload metadata. c2 has type
        // wipe, which the test expects to be reported as unsupported.
        ControlPlaneStub.put("client_commands/pending", "{\"commands\":["
                + "{\"id\":\"c1\",\"type\":\"upload_logs\",\"reason\":\"support\"},{\"id\":\"c2\",\"type\":\"wipe\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the token is in place before the service starts.
        app.getSharedPreferences("aldefen", Context.MODE_PRIVATE).edit()
                .putString("session_token", "tok").commit();
        new Storage(app).setProfileJson("{\"server\":\"gw.example\"}");
        // Paired with awaitCompleted further down, which waits for the same uploader.
        LogUploaderTest.openGate();

        RemoteControlService.start(app);
        // start() only records an intent. The test builds the service from that intent and runs
        // onCreate and onStartCommand itself.
        ShadowService svc = shadowOf(Robolectric.buildService(RemoteControlService.class,
                shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get());
        // The service works off the test thread. The loop polls every 50 ms for at most 200
        // rounds, about 10 s, and the asserts after it fail if time ran out.
        for (int i = 0; i < 200 && !(svc.isStoppedBySelf()
                && ControlPlaneStub.posted("client_commands/result").size() == 2); i++) {
            Thread.sleep(50);
        }
        assertTrue(svc.isStoppedBySelf());
        List<JSONObject> results = ControlPlaneStub.posted("client_commands/result");
        // Results are expected in command order, so index 0 is c1 and index 1 is c2.
        assertEquals("c1", results.get(0).getString("command_id"));
        assertEquals("done", results.get(0).getString("status"));
        assertTrue(results.get(0).getJSONObject("log_upload").getLong("attempts") > 0);
        assertEquals("unsupported", results.get(1).getString("status"));
        assertEquals("tok", ControlPlaneStub.posted("client_commands/pending").get(0).getString("session_token"));
        // The upload can end after its result is posted, so the test waits before reading the
        // upload body.
        LogUploaderTest.awaitCompleted();
        assertEquals("support", ControlPlaneStub.posted("client_logs/upload").get(0)
                .getJSONObject("metadata").getString("reason"));
    }

    @Test
    public void signedOutDeviceStopsAtOnce() {
        // Nothing stores a session token in this test, so the first start command must end with
        // the service stopping itself.
        assertTrue(shadowOf(Robolectric.buildService(RemoteControlService.class)
                .create().startCommand(0, 1).get()).isStoppedBySelf());
    }
}
