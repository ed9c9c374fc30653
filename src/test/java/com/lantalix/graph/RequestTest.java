/*
 * Signs a user in against the local server and calls the API through Request. It checks that each
 * request carries the active account's auth token, the device id and the instance-id token.
 */
package com.lantalix.graph;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lantalix.AppHost;
import com.lantalix.localserver.LocalServer;
import com.lantalix.model.SyncJourneysResult;
import com.lantalix.model.User;
import com.lantalix.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void everyRequestCarriesTheSessionOfTheActiveAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // There is no @Before here, so server and device set-up happen inside the test.
        LocalServer server = AppHost.setUp();
        String me = AppHost.signIn("Ann", "ann.session" + System.nanoTime() + "@example.com");

        User user = Request.me(Request.getSession(context));
        SyncJourneysResult page = Request.syncJourneys(Request.getSession(context), 0, System.currentTimeMillis(), null);

        assertEquals(me, user.id);
        assertNotNull(page.results);
        // The token the launcher reads (type "auth") is the one every request sends.
        String token = AccountUtils.getAuthToken(context, AccountUtils.getActiveAccount(context), "auth");
        // The server logs calls from every test in the JVM. Keeping only the calls that carry this
        // account's token leaves just this test's requests, in the order they were sent.
        List<LocalServer.Call> calls = server.calls().stream()
                .filter(c -> token.equals(c.token)).collect(Collectors.toList());
        assertEquals(List.of("GET /_api/me", "GET /_sync/journeys2"),
                calls.stream().map(c -> c.method + " " + c.path).collect(Collectors.toList()));
        for (LocalServer.Call call : calls) {
            // The ANDROID_ID that AppHost.setUp writes into the secure settings.
            assertEquals("5a1e0d3c9b7f2468", call.clientId);
            assertEquals(FirebaseInstanceId.getInstance().getToken(), call.regId);
        }
    }
}
