/*
 * Drives the sign-in, registration and email-verification screens against LocalServer, whose store
 * holds users made verified or not. submit fills the form, taps a button and returns the screen it
 * opened, or null after a toast; the tests then check the toast text, the progress bar and the
 * account AccountUtils reports. Checks cover wrong passwords, unverified users, registering then
 * verifying by opening the mailed link, input refused before any request, and server failures of
 * several shapes.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lantalix.AppHost;
import com.lantalix.LantalixActivity;
import com.lantalix.R;
import com.lantalix.localserver.LocalServer;
import com.lantalix.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
    }

    private static String email(String who) {
        // nanoTime keeps each address new, so a test never meets a user made earlier.
        return who + "-" + System.nanoTime() + "@example.com";
    }

    /** Types into the form and taps the button, then waits until a screen opens or a toast shows. */
    private static Intent submit(Activity activity, int button, String... fields) throws Exception {
        // Three fields fill name, email and password, and two fill email and password; with none,
        // the button is tapped on an unchanged form, as with the verify screen's continue button.
        int[] ids = fields.length == 3 ? new int[] {R.id.text_name, R.id.text_email, R.id.text_password}
                : new int[] {R.id.text_email, R.id.text_password};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        }
        // Resets toasts first, so a toast from an earlier submit cannot end this wait.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda saves it; the wait's
        // result is not checked, and null comes back both after a toast and when nothing happened
        // in time.
        AppHost.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || ShadowToast.getLatestToast() != null);
        return next[0];
    }

    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static boolean spinnerShown(Activity activity) {
        // The progress bar counts as shown only when VISIBLE; INVISIBLE and GONE both count as
        // hidden.
        return activity.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInLandsOnDashboardOrVerificationOrShowsServerMessage() throws Exception {
        String verified = email("verified"), unverified = email("unverified");
        // addUser returns the server's id for the user; true makes this user verified, and false
        // leaves the other unverified.
        String id = mServer.store().addUser("Vera", verified, "password-1", true);
        mServer.store().addUser("Una", unverified, "password-2", false);

        Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertNull(submit(activity, R.id.button_sign_in, verified, "wrong-password"));
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertTrue(!spinnerShown(activity));

        // An unverified user is sent to the verify screen with the address as extra_email and gets
        // no account.
        Intent verify = submit(activity, R.id.button_sign_in, unverified, "password-2");
        assertEquals(VerifyEmailActivity.class.getName(), startedClass(verify));
        assertEquals(unverified, verify.getStringExtra("extra_email"));
        assertNull(AccountUtils.getActiveAccount(activity));

        // A new sign-in screen is built for the verified user; it starts the dashboard and
        // finishes.
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Intent dashboard = submit(activity, R.id.button_sign_in, verified, "password-1");
        assertEquals(LantalixActivity.class.getName(), startedClass(dashboard));
        assertTrue(activity.isFinishing());
        // The account is named after the server's user id, and the current user carries the name.
        assertEquals(id, AccountUtils.getActiveAccount(activity).name);
        assertEquals("Vera", AccountUtils.getCurrentUser(activity).name);
    }

    @Test
    public void registerThenVerifyEndsOnDashboard() throws Exception {
        String address = email("new");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent verifyIntent = submit(register, R.id.button_register, "Newton", address, "long-enough");
        assertEquals(VerifyEmailActivity.class.getName(), startedClass(verifyIntent));

        Activity verify = Robolectric.buildActivity(VerifyEmailActivity.class, verifyIntent).setup().get();
        assertTrue(((android.widget.TextView) verify.findViewById(R.id.text_message)).getText().toString().contains(address));
        // Continuing before the link is opened shows the not-verified message and opens nothing.
        assertNull(submit(verify, R.id.button_continue));
        assertEquals(verify.getString(R.string.msg_email_not_verified), ShadowToast.getTextOfLatestToast());

        // Reading the link from LocalServer marks the address verified, as opening the mail would.
        try (InputStream in = new URL(mServer.verificationLink(address)).openStream()) {
            in.readAllBytes();   // the user opens the mailed link
        }
        Intent dashboard = submit(verify, R.id.button_continue);
        assertEquals(LantalixActivity.class.getName(), startedClass(dashboard));
        assertEquals("Newton", AccountUtils.getCurrentUser(verify).name);
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequest() throws Exception {
        int before = mServer.calls().size();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        submit(signIn, R.id.button_sign_in, "", "password-1");
        assertEquals(signIn.getString(R.string.msg_check_email), ShadowToast.getTextOfLatestToast());
        // An address without @ fails, and so does a@b below; seven characters fail the password
        // length check, and so does "short".
        submit(signIn, R.id.button_sign_in, "not-an-address", "password-1");
        assertEquals(signIn.getString(R.string.msg_check_email), ShadowToast.getTextOfLatestToast());
        submit(signIn, R.id.button_sign_in, email("short"), "1234567");
        assertEquals(signIn.getString(R.string.msg_password_length), ShadowToast.getTextOfLatestToast());

        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, R.id.button_register, " ", email("noname"), "long-enough");
        assertEquals(register.getString(R.string.msg_name_format_invalid), ShadowToast.getTextOfLatestToast());
        submit(register, R.id.button_register, "Name", "a@b", "long-enough");
        assertEquals(register.getString(R.string.msg_check_email), ShadowToast.getTextOfLatestToast());
        submit(register, R.id.button_register, "Name", email("short"), "short");
        assertEquals(register.getString(R.string.msg_password_length), ShadowToast.getTextOfLatestToast());
        // Every refusal came from checks on the device: no request reached the server.
        assertEquals(before, mServer.calls().size());
    }

    @Test
    public void failingServiceEndsTheSpinnerWithAFailureMessage() throws Exception {
        String address = email("fail");
        mServer.store().addUser("Fay", address, "password-1", true);
        Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        String failed = activity.getString(R.string.msg_signin_failed);

        // failNext makes the next request to the path fail with that status and body; here the
        // auth call gets an HTML page.
        mServer.failNext("/_auth/email", 502, "<html>Bad gateway</html>");
        assertNull(submit(activity, R.id.button_sign_in, address, "password-1"));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(!spinnerShown(activity));

        // This time the auth call succeeds and the following profile request fails with an empty
        // body.
        mServer.failNext("/_api/me", 500, "");
        assertNull(submit(activity, R.id.button_sign_in, address, "password-1"));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Even a JSON error body with its own message yields the generic sign-in failure.
        mServer.failNext("/_api/me", 503, "{\"status\":\"ERROR\",\"message\":\"Try later.\"}");
        assertNull(submit(activity, R.id.button_sign_in, address, "password-1"));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(!spinnerShown(activity));
        // No failed attempt left an account behind.
        assertNull(AccountUtils.getActiveAccount(RuntimeEnvironment.getApplication()));
    }
}
