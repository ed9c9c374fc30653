/*
 * Asks the user to verify an email address and checks the result each time the continue button is
 * pressed. The check runs on a Worker thread: it builds a session from the token in the extras and
 * calls Request.me. If the address is verified, it also creates the account there. Back on the UI
 * thread it reports failure or "not verified". On success it stores the messaging registration id
 * and opens LantalixActivity in a fresh task.
 */
package com.lantalix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lantalix.LantalixActivity;
import com.lantalix.R;
import com.lantalix.graph.AccessToken;
import com.lantalix.graph.Request;
import com.lantalix.graph.Session;
import com.lantalix.model.User;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.Worker;

/**
 * Asks the user to open the verification link sent to the address, then checks with the token
 * from the extras; a verified user gets the account and the dashboard, as in SignInActivity.
 */
public class VerifyEmailActivity extends BaseActivity {

    /**
     * Read once in onCreate and reused for every check.
     */
    private String mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        mToken = getIntent().getStringExtra("extra_access_token");
        String email = getIntent().getStringExtra("extra_email");

        TextView textMessage = findViewById(R.id.text_message);
        textMessage.setText(getString(R.string.msg_verify_email, email));

        // Each press starts a new check; nothing stops a second press while one is running.
        findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerified();
            }
        });
    }

    /**
     * No account exists before verification, so the session is built from the extra's token
     * rather than Request.getSession.
     */
    private void checkVerified() {
        // Cleared on the UI thread once the answer is known, on every outcome.
        setLoading(true);

        Worker.get().post(new Runnable() {
            @Override
            public void run() {
                Session session = new Session(ContextUtils.INSTANCE.getClientId(VerifyEmailActivity.this), "",
                        new AccessToken(mToken));
                // Request.me runs on the worker thread rather than the UI thread; a null result is
                // treated as a failed sign-in below.
                final User user = Request.me(session);
                if (user != null && user.email_verified) {
                    // The account is created before returning to the UI thread, so it exists when
                    // LantalixActivity starts.
                    AccountUtils.createSyncAccount(VerifyEmailActivity.this, user, mToken);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        if (user == null) {
                            Toast.makeText(VerifyEmailActivity.this, getString(R.string.msg_signin_failed), Toast.LENGTH_SHORT).show();
                        } else if (!user.email_verified) {
                            Toast.makeText(VerifyEmailActivity.this, getString(R.string.msg_email_not_verified), Toast.LENGTH_SHORT).show();
                        } else {
                            AccountUtils.storeRegistrationId(VerifyEmailActivity.this, FirebaseInstanceId.getInstance().getToken());

                            Intent intent = new Intent(VerifyEmailActivity.this, LantalixActivity.class);
                            // Clearing the task removes this screen and the ones before it from
                            // the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        });
    }
}
