package com.lantalix.places;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lantalix.R;
import com.lantalix.ui.BaseActivity;
import com.lantalix.ui.widget.PlaceAutocompleteAdapter;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.LocationUtils;
import com.lantalix.util.LogUtils;

public class SearchGooglePlaceActivity extends BaseActivity
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = LogUtils.makeLogTag(SearchGooglePlaceActivity.class);

    private static final int REQUEST_ADVANCE_SEARCH = 1000;
    public static final String EXTRA_GOOGLE_PLACE_ID = "extra_google_place_id";

    private static final LatLngBounds BOUNDS_ALL =
            LocationUtils.BOUNDS_ALL;

    private AutoCompleteTextView mAutocompleteView;
    private Boolean mIsStartedForResult = false;

    private PlaceAutocompleteAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null calling activity means this was launched with startActivityForResult, so a
        // selection is returned to the caller instead of opening a new screen.
        mIsStartedForResult = getCallingActivity() != null;
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Only builds the client when none exists yet; the adapter gets it later in onConnected,
        // so suggestions stay unavailable until the connection succeeds.
        if (mGoogleApiClient == null) {
            rebuildGoogleApiClient();
        }
        mAutocompleteView = (AutoCompleteTextView)
                findViewById(R.id.autocomplete);
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
        // The adapter starts with no client and searches within BOUNDS_ALL; the final null passes
        // no filter.
        mAdapter = new PlaceAutocompleteAdapter(this,
                R.layout.list_item_two_lines_text, BOUNDS_ALL, null);
        mAutocompleteView.setAdapter(mAdapter);
        Point size = ContextUtils.INSTANCE.getDisplaySize(this);
        // The drop-down spans the full display width rather than the width of the text field.
        mAutocompleteView.setDropDownWidth(size.x);

    }

    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that
     * displays Place suggestions.
     * Opens the selected place by its place id, or searches by the suggestion text when
     * the item has no place id.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/*
             Retrieve the place ID of the selected item from the Adapter.
			 */
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            // String.valueOf turns a null placeId into the text "null", which is not empty, so the
            // text-search branch below only runs when placeId is an empty string.
            final String placeId = String.valueOf(item.placeId);
            Log.i(TAG, "Autocomplete item selected: " + item.primaryText);

            // Items with an empty place id fall back to a text search using the item's data.
            if (TextUtils.isEmpty(placeId)){
                onSearchPlaceByText(item.data.toString());
            }else {
                onPlaceSelected(placeId);
            }

        }
    };

    /**
     * Called when the Activity could not connect to Google Play services.
     * In this case the API is not available and notify the user.
     *
     * @param connectionResult can be inspected to determine the cause of the failure
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(this,
                "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
                Toast.LENGTH_SHORT).show();

        // Disable API access in the adapter because the client was not initialised correctly.
        mAdapter.setGoogleApiClient(null);
    }

    /**
     * Called when the Activity has connected to Google Play services; enables API access
     * in the adapter.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Suggestions start only once the client is connected; before this the adapter holds no
        // client.
        mAdapter.setGoogleApiClient(mGoogleApiClient);
        Log.i(TAG, "GoogleApiClient connected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Clearing the client stops the adapter from using a suspended connection.
        mAdapter.setGoogleApiClient(null);
        Log.e(TAG, "GoogleApiClient connection suspended.");
    }

    /**
     * Helper method to format information about a place nicely.
     */
    private static Spanned formatPlaceDetails(Resources res, CharSequence name, String id,
                                              CharSequence address, CharSequence phoneNumber, Uri websiteUri) {
        // The same formatted string is built twice: once for the log, once for the HTML
        // conversion.
        Log.e(TAG, res.getString(R.string.place_details, name, id, address, phoneNumber,
                websiteUri));
        return Html.fromHtml(res.getString(R.string.place_details, name, id, address, phoneNumber,
                websiteUri));

    }

    /**
     * Both paths target PlacesActivity with the place id and finish this screen, so it never stays
     * on the back stack.
     */
    public void onPlaceSelected(String placeId){
        Intent data = new Intent();

        data.putExtra(EXTRA_GOOGLE_PLACE_ID, placeId);
        data.setClass(this, PlacesActivity.class);
        if (mIsStartedForResult) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            startActivity(data);
            finish();
        }
    }

    public void onSearchPlaceByText(String queryText){
        Intent data = new Intent();

        // The "extra_query" key is a literal, not a shared constant like EXTRA_GOOGLE_PLACE_ID, so
        // the receiver must use the same spelling.
        data.putExtra("extra_query", queryText);
        data.setClass(this, PlacesActivity.class);
        if (mIsStartedForResult) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            startActivity(data);
            finish();
        }
    }


}
