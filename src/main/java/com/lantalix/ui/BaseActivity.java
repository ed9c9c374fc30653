package com.lantalix.ui;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.makeLogTag;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.lantalix.R;

/**
 * Base of the app's activities: a busy indicator, the Google API client for the screens that use
 * Places, app-index sessions, and Up handled as back.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = makeLogTag(BaseActivity.class);

    /**
     * Public because Kotlin code in other packages (places) reads it from the activity.
     */
    public GoogleApiClient mGoogleApiClient;

    /**
     * Shows or hides the view with id progressbar in the content view, if there is one.
     */
    public void setLoading(boolean loading) {
        View progress = findViewById(R.id.progressbar);
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a new client; an activity that implements the connection callbacks gets them. The
     * client connects in onStart and disconnects in onStop.
     */
    protected void rebuildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // Callbacks are attached only for the interfaces the subclass implements, so other screens
        // get a client that connects with no callbacks.
        if (this instanceof GoogleApiClient.ConnectionCallbacks) {
            builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
        }
        if (this instanceof GoogleApiClient.OnConnectionFailedListener) {
            builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
        }
        // Any previous client is replaced as is; nothing here disconnects it, so rebuild before
        // onStart or after disconnecting.
        mGoogleApiClient = builder.build();
    }

    /**
     * Makes sure the activity has a client, keeping an existing one.
     */
    protected void enableGoogleApiClient() {
        if (mGoogleApiClient == null) {
            rebuildGoogleApiClient();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screens that never enabled the client skip connecting, and they skip disconnecting in
        // onStop too.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects before super.onStop, the mirror of connecting after super.onStart.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Starts an app-index session for the page at webPath (e.g. "journey/<id>"). There is no
     * indexing service in this build, so the session is only logged.
     */
    protected void startIndexApp(String title, String webPath) {
        LOGD(TAG, "start index: " + title + " /" + webPath);
    }

    protected void endIndexApp(String title, String webPath) {
        LOGD(TAG, "end index: " + title + " /" + webPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves as Back and returns to the screen below, not to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
