/*
 * Validates the sign-up form on the UI thread, posts the registration to the auth service on the
 * Worker thread, and hands the outcome back through onRegistered on the UI thread. A returned
 * token moves on to e-mail verification. Anything else ends in a toast, showing the server's
 * message when its error body has one.
 */
package com.lantalix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lantalix.R;
import com.lantalix.graph.Settings;
import com.lantalix.model.AuthToken;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.Worker;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;

/**
 * Creates an e-mail account with the auth service (same service and form as SignInActivity) and
 * continues to VerifyEmailActivity with the new account's token.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        final EditText editTextName = findViewById(R.id.text_name);
        final EditText editTextEmail = findViewById(R.id.text_email);
        final EditText editTextPassword = findViewById(R.id.text_password);

        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editTextName.getText().toString().trim();
                // Checks run in order (name, e-mail, password), and the first failure shows its
                // toast and stops.
                if (!DatabaseUtils.isValidName(name)) {
                    Toast.makeText(v.getContext(), getString(R.string.msg_name_format_invalid), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!DatabaseUtils.isValidEmail(editTextEmail.getText())) {
                    Toast.makeText(v.getContext(), getString(R.string.msg_check_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length counts raw characters, spaces included, since the password is trimmed
                // neither here nor when sent.
                if (editTextPassword.getText().length() < 8) {
                    Toast.makeText(v.getContext(), getString(R.string.msg_password_length), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the e-mail is trimmed at this point; the name was trimmed already.
                register(name, editTextEmail.getText().toString().trim(), editTextPassword.getText().toString());
            }
        });

        findViewById(R.id.button_have_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to sign-in and closes this screen so that back doesn't return here.
                startActivity(new Intent(RegisterActivity.this, SignInActivity.class));
                finish();
            }
        });
    }

    private void register(final String name, final String email, final String password) {
        // The busy indicator stays on until onRegistered turns it off, on both the success and the
        // failure path.
        setLoading(true);

        // The HTTP call blocks, so it runs on the worker rather than on the main thread.
        Worker.get().post(new Runnable() {
            @Override
            public void run() {
                BasicHttpClient httpClient = new BasicHttpClient();
                // Read timeout of 60000 ms, that is 60 s.
                httpClient.setReadTimeout(60000);

                ParameterMap map = new ParameterMap();
                map.add("name", name);
                map.add("email", email);
                map.add("pwd", password);
                map.add("client_id", ContextUtils.INSTANCE.getClientId(RegisterActivity.this));
                map.add("client_name", ContextUtils.INSTANCE.getClientName());

                // Posts the fields as form parameters to AUTH_URL plus /email/register.
                HttpResponse response = httpClient.post(Settings.AUTH_URL + "/email/register", map);

                String token = null;
                String message = null;
                // Only HTTP 200 is parsed as an AuthToken. A 200 body without a token leaves token
                // null and ends as a failure.
                if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                    AuthToken authToken = new Gson().fromJson(response.getBodyAsString(), AuthToken.class);
                    if (authToken != null) {
                        token = authToken.token;
                    }
                } else if (response != null) {
                    LantalixDataResult result = new Gson().fromJson(response.getBodyAsString(), LantalixDataResult.class);
                    if (result != null) {
                        message = result.message;
                    }
                }
                // Still on the worker thread here.
                onRegistered(email, token, message);
            }
        });
    }

    /**
     * A new address is not verified yet, so a token leads to the verification screen; otherwise
     * the server's message, or a generic one, is shown.
     */
    private void onRegistered(final String email, final String token, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);

                if (!TextUtils.isEmpty(token)) {
                    Intent intent = new Intent(RegisterActivity.this, VerifyEmailActivity.class);
                    // The verification screen receives the token and the address as extras.
                    intent.putExtra("extra_access_token", token);
                    intent.putExtra("extra_email", email);
                    startActivity(intent);
                    // Finishing removes the registration form from the back stack.
                    finish();
                } else {
                    Toast.makeText(RegisterActivity.this,
                            TextUtils.isEmpty(message) ? getString(R.string.msg_register_failed) : message,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
