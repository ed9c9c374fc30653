/*
 * Email sign-in screen: onCreate checks the typed email and an 8+ character password, then signIn
 * hides the keyboard, shows loading and posts a background job that sends the credentials and
 * client details to the auth endpoint. On HTTP 200 the returned token is used to fetch the user.
 * Verified users get a sync account and open the main activity in a cleared task. Unverified users
 * go to email verification with the token and email. Each result reaches the UI thread through
 * onSignedIn or showToast, which end the loading state, and mEmail is set before signIn and read
 * again in onSignedIn.
 */
package com.lantalix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantalix.graph.Settings;
import com.lantalix.LantalixActivity;
import com.lantalix.R;
import com.lantalix.graph.AccessToken;
import com.lantalix.graph.Request;
import com.lantalix.graph.Session;
import com.lantalix.model.AuthToken;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.User;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.ViewFxUtils;
import com.lantalix.util.Worker;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;

public class SignInActivity extends BaseActivity
{
	static public String EXTRA_REGISTERED = "extra_registered";

	private String mEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		final EditText editTextEmail = findViewById(R.id.text_email);
		final EditText editTextPassword = findViewById(R.id.text_password);

		CheckBox checkBoxShowPassword = findViewById(R.id.cb_show_password);
		checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Toggling switches between the visible and masked password variations while
				// keeping the text class, so the typed value is unchanged.
				editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType
				        .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Moves the cursor back to the end of the text after the input type change.
				editTextPassword.setSelection(editTextPassword.getText().length());
			}
		});

		AppCompatButton button = findViewById(R.id.button_sign_in);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!DatabaseUtils.isValidEmail(editTextEmail.getText()))
				{
					Toast.makeText(v.getContext(), getString(R.string.msg_check_email), Toast.LENGTH_SHORT).show();
					return;
				}

				// Eight characters minimum; for example, a 7-character password is rejected here
				// before any request is made.
				if (editTextPassword.getText().length() < 8)
				{
					Toast.makeText(v.getContext(), getString(R.string.msg_password_length), Toast.LENGTH_SHORT).show();
					return;
				}

				// Only the email is trimmed; the password is sent exactly as typed. The email is
				// kept in the field because onSignedIn forwards it to the verification screen.
				mEmail = editTextEmail.getText().toString().trim();
				signIn(mEmail, editTextPassword.getText().toString());
			}
		});
		ViewFxUtils.tint(button, getResources().getColor(R.color.on_going_color));

		Button buttonNeedAccount = findViewById(R.id.button_need_account);
		buttonNeedAccount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(SignInActivity.this, RegisterActivity.class);
				startActivity(intent);

				// Finishing keeps the sign-in screen off the back stack, so Back from registration
				// does not return here.
				finish();
			}
		});
	}

	private void signIn(final String email, final String password)
	{
		// Hides the soft keyboard from whichever view has focus; with no focused view there is
		// nothing to hide.
		View view = getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// Each branch of the job below ends in onSignedIn or showToast, which switch the loading
		// state off again on the UI thread.
		setLoading(true);

		Worker.get().post(new Runnable()
		{
			@Override
			public void run()
			{
				BasicHttpClient httpClient = new BasicHttpClient();
				// 60000 ms gives a 60-second read timeout for the auth request.
				httpClient.setReadTimeout(60000);

				ParameterMap map = new ParameterMap();
				map.add("email", email);
				map.add("pwd", password);
				map.add("client_id", ContextUtils.INSTANCE.getClientId(SignInActivity.this));
				map.add("client_name", ContextUtils.INSTANCE.getClientName());

				// A null response, with no status to inspect, is reported as a failed sign-in.
				HttpResponse response = httpClient.post(Settings.AUTH_URL + "/email", map);
				if (response == null)
				{
					onSignedIn(null, null);
					return;
				}

				if (response.getStatus() == HttpURLConnection.HTTP_OK)
				{
					String json = response.getBodyAsString();

					Gson gson = new Gson();
					AuthToken token = gson.fromJson(json, AuthToken.class);
					if (token == null || TextUtils.isEmpty(token.token))
					{
						onSignedIn(null, null);
						return;
					}

					AccessToken at = new AccessToken(token.token);
					// Wraps the new token in a session so Request.me can fetch the signed-in
					// user's profile.
					Session session = new Session(ContextUtils.INSTANCE.getClientId(SignInActivity.this), "", at);
					User user = Request.me(session);
					// A failed /me (no body, or an error body parsed into a User without an id)
					// counts as a failed sign-in.
					if (user != null && TextUtils.isEmpty(user.id))
					{
						user = null;
					}
					// Only verified users get a sync account; onSignedIn sends unverified users to
					// verification instead.
					if (user != null && user.email_verified)
					{
						AccountUtils.createSyncAccount(SignInActivity.this, user, token.token);
					}

					onSignedIn(user, token.token);
				}
				else
				{
					// Any non-OK status shows the server's message; a body that is empty, not JSON
					// or without a message reports the plain sign-in failure instead.
					String s = response.getBodyAsString();
					Gson gson = new Gson();
					LantalixDataResult result = null;
					try
					{
						result = gson.fromJson(s, LantalixDataResult.class);
					}
					catch (JsonSyntaxException e)
					{
						// e.g. an HTML error page from a proxy
					}
					if (result == null || TextUtils.isEmpty(result.message))
					{
						onSignedIn(null, null);
						return;
					}
					showToast(result.message);
				}
			}
		});
	}

	/**
	 * Runs on the UI thread. A non-null user chooses between the main activity and email
	 * verification; null means failure and only shows a toast, so the form stays usable for
	 * another try.
	 */
	private void onSignedIn(final User user, final String token)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setLoading(false);

				if (user != null)
				{
					if (user.email_verified)
					{
						// Stores the current messaging registration token for this account before
						// leaving the screen.
						String registrationId = FirebaseInstanceId.getInstance().getToken();
						AccountUtils.storeRegistrationId(SignInActivity.this, registrationId);

						Intent intent = new Intent();
						intent.setClass(SignInActivity.this, LantalixActivity.class);
						// NEW_TASK together with CLEAR_TASK removes this screen and everything
						// below it, so Back from the main activity leaves the app instead of
						// returning to sign-in.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();

						AnalyticsHelper.send("user", "click", "signed in with email");
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass(SignInActivity.this, VerifyEmailActivity.class);
						// The verification screen receives the token from this sign-in and the
						// trimmed email saved in mEmail.
						intent.putExtra("extra_access_token", token);
						intent.putExtra("extra_email", mEmail);
						startActivity(intent);
						finish();
					}
				}
				else
				{
					AnalyticsHelper.send("user", "click", "fail to sign in with email");
					Toast.makeText(SignInActivity.this, getString(R.string.msg_signin_failed), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Empty text returns without touching the loading state; the sign-in job only calls this with
	 * a non-empty server message.
	 */
	private void showToast(final String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return;
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setLoading(false);

				Toast.makeText(SignInActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
