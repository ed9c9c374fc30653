/*
 * Sends push messages to the app as broadcasts of the receive action with string extras, then
 * checks what follows. Signing in registers the device's push token with LocalServer, and a
 * message with a target URL posts a notification whose tap opens the matching screen or a custom
 * tab. A message of type 102 starts a pull then a push and posts nothing. AppHost.setUp supplies
 * the server, which records each request in calls().
 */
package com.lantalix.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.R;
import com.lantalix.localserver.LocalServer;
import com.lantalix.provider.JourneyContract;
import com.lantalix.sync.SyncJourneysService;
import com.lantalix.ui.SignInActivity;
import com.lantalix.ui.UserActivity;
import com.lantalix.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * Every message in these tests is sent with this action and the app's category and package.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private LocalServer mServer;
    private Application mApp;
    private String mTag;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
        mApp = RuntimeEnvironment.getApplication();
        // Eight random characters added to names and addresses, so the users and titles one test
        // makes stay distinct from those of others.
        mTag = UUID.randomUUID().toString().substring(0, 8);
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sends a message the way the push service delivers it: its fields as string extras. */
    private Notification push(String senderJson, String targetUrl) throws Exception {
        // The count before sending lets the wait below stop at exactly one new notification.
        int before = mNotifications.size();
        mApp.sendBroadcast(new Intent(RECEIVE).addCategory("com.lantalix").setPackage("com.lantalix")
                .putExtra("from", "123456").putExtra("msg_type", "1000001")
                .putExtra("body", "<b>Sam</b> sent you a friend request")
                .putExtra("target_url", targetUrl).putExtra("user", senderJson));
        // waitFor returns false if the notification never appears, failing the test instead of
        // reading a stale one.
        assertTrue(AppHost.waitFor(() -> mNotifications.size() == before + 1));
        List<Notification> all = mNotifications.getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void signInRegistersForPushAndAPushedMessageOpensItsScreen() throws Exception {
        String email = mTag + "@push.test";
        // true makes the user verified, which SignInActivityTest shows is what lets sign-in reach
        // the dashboard.
        mServer.store().addUser("Pia " + mTag, email, "secret-password", true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.<EditText>findViewById(R.id.text_email).setText(email);
        signIn.<EditText>findViewById(R.id.text_password).setText("secret-password");
        signIn.findViewById(R.id.button_sign_in).performClick();
        // Waits for a register request carrying both the signed-in account's auth token and the
        // current push token as regId.
        assertTrue(AppHost.waitFor(() -> mServer.calls().stream().anyMatch(c -> c.path.equals("/_api/gcm/register")
                && c.token != null && c.token.equals(AccountUtils.getAuthToken(mApp, AccountUtils.getActiveAccount(mApp), ""))
                && FirebaseInstanceId.getInstance().getToken().equals(c.regId))));

        String sam = mServer.store().addUser("Sam " + mTag, mTag + "@sam.test", "secret-password", true);
        Notification notification = push("{\"id\":\"" + sam + "\",\"name\":\"Sam " + mTag + "\"}",
                "https://www.tripplanner.example/u/" + sam);
        // The bold tags in the body are dropped from the notification's text.
        assertEquals("Sam sent you a friend request", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_group_white_24dp, notification.getSmallIcon().getResId());

        // Sending the content intent does what a tap would; the started intent is then used to
        // build the screen.
        notification.contentIntent.send();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, opened).setup().get();
        TextView name = profile.findViewById(R.id.user_name);
        // The name shows only once the profile has loaded from the server, hence the wait.
        assertTrue(AppHost.waitFor(() -> ("Sam " + mTag).equals(name.getText().toString())));
    }

    @Test
    public void aMessageLinkingOutsideTheAppOpensACustomTab() throws Exception {
        AppHost.signIn("Pia " + mTag, mTag + "@push.test");
        Notification notification = push("{\"id\":\"1\",\"name\":\"Sam\"}", "https://www.tripplanner.example/policy/privacy");
        notification.contentIntent.send();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        // A target URL outside the app's paths gives an implicit view intent with custom tab menu
        // items instead of a screen.
        assertNull(opened.getComponent());
        assertEquals("https://www.tripplanner.example/policy/privacy", opened.getDataString());
        assertTrue(opened.hasExtra("android.support.customtabs.extra.MENU_ITEMS"));
    }

    @Test
    public void aSyncMessagePullsAndPushesAndPostsNothing() throws Exception {
        String me = AppHost.signIn("Pia " + mTag, mTag + "@push.test");
        mServer.store().seedJourney(me, JsonParser.parseString("{\"title\":\"Pushed " + mTag + "\"}").getAsJsonObject());
        int notifications = mNotifications.size();
        int started = shadowOf(mApp).getAllStartedServices().size();
        // This message carries no body or target URL.
        mApp.sendBroadcast(new Intent(RECEIVE).addCategory("com.lantalix").setPackage("com.lantalix")
                .putExtra("from", "123456").putExtra("msg_type", "102"));
        // Running the main looper's queue lets the receiver handle the broadcast before the
        // started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> all = shadowOf(mApp).getAllStartedServices();
        // Only services started after this message count, and they must be the pull and then the
        // push.
        assertEquals(Arrays.asList(SyncJourneysService.ACTION_PULL_JOURNEYS_DATA, SyncJourneysService.ACTION_PUSH_JOURNEYS_DATA),
                all.subList(started, all.size()).stream().map(Intent::getAction).collect(Collectors.toList()));
        // The seeded journey turns up locally, showing the pull ran against the server.
        assertTrue(AppHost.waitFor(() -> {
            try (Cursor c = mApp.getContentResolver().query(JourneyContract.Journeys.CONTENT_URI, null,
                    "journey_title=?", new String[] {"Pushed " + mTag}, null)) {
                return c.getCount() == 1;
            }
        }));
        // No notification was posted for this message.
        assertEquals(notifications, mNotifications.size());
    }
}
