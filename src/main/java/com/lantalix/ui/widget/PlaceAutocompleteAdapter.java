package com.lantalix.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lantalix.R;
import com.lantalix.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that handles Autocomplete requests from the Places Geo Data API.
 * Results are encoded as {@link PlaceAutocompleteAdapter.PlaceAutocomplete} objects which
 * contain the placeId, and the Primary text and the Secondary text of the prediction.
 * <p>
 * Note that this adapter requires a connected {@link GoogleApiClient}.
 */
public class PlaceAutocompleteAdapter
        extends BaseAdapter implements Filterable {

    private static final String TAG = "PlaceAutocompleteAdapter";

    /**
     * Current results returned by this adapter.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<PlaceAutocomplete>();

    /**
     * Context, used to read application resources.
     */
    private Context mContext;

    /**
     * Layout resource for views displayed by this adapter.
     */
    private int mResLayout;

    /**
     * Color used to highlight characters that match the input text in the Autocomplete predictions.
     */
    private int mTextHighlightColor;

    /**
     * The Geo Data API client for the Autocomplete Prediction queries.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * The bounds used to restrict the Autocomplete predictions, if desired.
     * May be set to null for no bounds.
     */
    private LatLngBounds mBounds;

    /**
     * The autocomplete filter used to restrict queries to a specific set of place choices.
     */
    private AutocompleteFilter mPlaceFilter;

    /**
     * Initializes with context, layout resource used to show each prediction,
     * and optional bounds/filter.
     *
     * @param context    Context.
     * @param bounds     Used to specify the search bounds.
     * @param filter     Used to specify place types.
     */
    public PlaceAutocompleteAdapter(Context context, int resLayout,LatLngBounds bounds,
                                    AutocompleteFilter filter) {
        mContext = context;
        mBounds = bounds;
        mPlaceFilter = filter;
        mResLayout = resLayout;
        mTextHighlightColor = mContext.getResources().getColor(R.color.main_color);
    }

    /**
     * Sets the GoogleApiClient used to make Autocomplete queries to the Geo Data API.
     * A client that is null or not connected is stored as null, which disables queries.
     *
     * @param client    GoogleApiClient used to query predictions.
     */
    public void setGoogleApiClient(GoogleApiClient client) {
        // Queries run only with a connected client; anything else leaves the adapter returning no
        // predictions.
        if (client == null || !client.isConnected()) {
            mGoogleApiClient = null;
        } else {
            mGoogleApiClient = client;
        }
    }

    /**
     * Sets the bounds used to limit search range where, if desired.
     * May be set to null for no bounds.
     *
     * @param bounds Returns search results only between this location.
     */
    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    /**
     * Returns the number of results received in the last request.
     */
    @Override
    public int getCount() {
        return mResultList.size();
    }

    /**
     * Returns an item from the last result set.
     */
    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * Item ids are not used; always returns 0.
     */
    @Override
    public long getItemId(int position) {
        // Every row returns the same id, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Returns the view for a specific item in the list of Autocomplete results.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Create new view.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout's root layout parameters are not applied.
            convertView = inflater.inflate(mResLayout, null, false);
        }

        // Update the view.
        PlaceAutocomplete item = getItem(position);
        TextView textView1 = (TextView) convertView.findViewById(R.id.text_primary);
        textView1.setText(item.primaryText);
        TextView textView2 = (TextView) convertView.findViewById(R.id.text_secondary);
        textView2.setText(item.secondaryText);

        return convertView;
    }

    /**
     * Returns the filter for the current set of Autocomplete results.
     */
    @Override
    public Filter getFilter() {
        // A new Filter is made on each call; performFiltering runs on a background thread and
        // publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<PlaceAutocomplete> places = getAutocomplete(constraint);

                    // When the query fails for non-blank text, one row holding the typed text is
                    // shown so the user can still pick it; picking it searches for that text.
                    if (TextUtils.getTrimmedLength(constraint) > 0 && (places == null || places.size() == 0)) {
                        if (places == null) {
                            places = new ArrayList<>(1);
                        }
                        PlaceAutocomplete item = new PlaceAutocomplete("", constraint, "");
                        item.data = constraint;
                        places.add(item);
                        results.values = places;
                        results.count = 1;
                    } else {
                        results.values = places;
                        // places can be null here if the API call failed and the text is blank.
                        results.count = places == null ? 0 : places.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Empty results keep the previous list and only invalidate it.
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    mResultList.clear();
                    // The list is replaced on the main thread, so getCount and getView never see a
                    // partial update.
                    mResultList.addAll((ArrayList<PlaceAutocomplete>) results.values);
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Submits an autocomplete query to the Places Geo Data Autocomplete API.
     * Predictions are copied into {@link PlaceAutocomplete} objects, followed by an entry
     * that searches for the raw query text. Returns null if the API client is not
     * connected or the query fails.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        if (mGoogleApiClient != null) {
            LogUtils.LOGI(TAG, "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                    mBounds, mPlaceFilter);

            // This method should have been called off the main UI thread. Block and wait for at most 60s
            // for a result from the API.
            AutocompletePredictionBuffer completions = results.await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return null.
            final Status status = completions.getStatus();
            if (!status.isSuccess()) {
                // Toast is shown from the filter's worker thread, not from the main thread.
                Toast.makeText(mContext, "Error contacting API: " + status.toString(),
                        Toast.LENGTH_SHORT).show();
                LogUtils.LOGE(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                // The buffer must be released on every path, including failure, to free its data.
                completions.release();
                return null;
            }

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description).

            LogUtils.LOGI(TAG, "Query completed. Received " + completions.getCount() + " predictions.");
            Iterator<AutocompletePrediction> iterator = completions.iterator();
            ArrayList<PlaceAutocomplete> resultList = new ArrayList<>(completions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();

                // The span highlights the parts of the text that match the query.
                CharSequence primaryText = prediction.getPrimaryText(new ForegroundColorSpan(mTextHighlightColor));
                CharSequence secondaryText = prediction.getSecondaryText(new ForegroundColorSpan(mTextHighlightColor));

                PlaceAutocomplete item = new PlaceAutocomplete(prediction.getPlaceId(), primaryText, secondaryText);
                if (TextUtils.isEmpty(prediction.getPlaceId())) {
                    // Predictions with no place id keep their primary text in data so the row can
                    // still be used as a query.
                    item.data = item.primaryText.toString();
                }

                resultList.add(item);
            }

            // Release the buffer now that all data has been copied.
            completions.release();

            // Append an entry that searches for the raw query text.
            PlaceAutocomplete item = new PlaceAutocomplete("",
                    String.format(mContext.getString(R.string.pattern_search), constraint), "");
            // The raw row has an empty place id; data carries the exact typed text for a plain
            // search.
            item.data = constraint;
            resultList.add(item);

            return resultList;
        }
        LogUtils.LOGE(TAG, "Google API client is not connected for autocomplete query.");
        return null;
    }

    /**
     * Holder for Places Geo Data Autocomplete API results.
     */
    public class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence primaryText;
        public CharSequence secondaryText;
        public CharSequence data;

        PlaceAutocomplete(CharSequence placeId, CharSequence primaryText, CharSequence secondaryText) {
            this.placeId = placeId;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        @Override
        public String toString() {
            // Lets the AutoCompleteTextView show the primary text when a row is picked.
            return primaryText.toString();
        }
    }

    public interface OnPlacePinnedListener {
        void onPinned(String query);
    }
}
