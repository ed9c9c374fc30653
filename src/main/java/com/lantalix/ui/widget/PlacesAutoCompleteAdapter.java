/*
 * Supplies place-name suggestions for an auto-complete text field from the GeoNames search
 * service. The adapter's Filter runs performFiltering on the filter's background thread, where
 * autocomplete sends a blocking HTTP GET, reads the whole JSON reply and extracts the name of each
 * result. publishResults then runs on the UI thread, swaps in the new list and notifies the view.
 * getCount and getItem read from resultList rather than the ArrayAdapter's own storage, so only
 * the most recently published list is shown.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String LOG_TAG = "PlaceAutoCompleteTextView";
    private static final String PLACES_API_BASE = "http://api.geonames.org";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/searchJSON";
    private static final String API_KEY = "YOUR_GEONAMES_USERNAME";

    private ArrayList<String> resultList;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        // Before the first filter pass, or after a pass that failed and produced null, the adapter
        // shows no rows.
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public String getItem(int position) {
        // Relies on position being below getCount, so resultList is non-null whenever this is
        // called.
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint produces empty results with count 0 and sends no request.
                if (constraint != null) {
                    // Retrieve the autocomplete results; the shared list is replaced in
                    // publishResults, on the UI thread that reads it.
                    ArrayList<String> resultList = autocomplete(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = resultList;
                    // autocomplete returns null on a network or URL failure, which is published as
                    // a count of 0.
                    filterResults.count = resultList != null ? resultList.size() : 0;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With a null constraint the previously published list is kept, but the result
                // count is 0, so the branch below reports invalidation.
                if (constraint != null) {
                    resultList = (ArrayList<String>) results.values;
                }
                // Zero results invalidate the data set, which closes the suggestion dropdown; any
                // other count only refreshes the rows.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    /**
     * Returns at most 10 names in the device language, or null if the request fails; e.g. input
     * "new york" is sent as q=new+york because URLEncoder encodes spaces as '+'.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String language = Locale.getDefault().getLanguage();
            StringBuilder sb = new StringBuilder(PLACES_API_BASE);
            sb.append(OUT_JSON);
            sb.append("?username=").append(API_KEY);
            sb.append("&maxRows=").append(10);
            sb.append("&lang=").append(language);
            sb.append("&q=").append(URLEncoder.encode(input, "utf8"));
            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads in 1024-character chunks until read returns -1 at end of stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns in the catch blocks, so the
                // connection is always disconnected.
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // The reply must have a top-level "geonames" array; a missing array throws
            // JSONException and the method returns null.
            JSONArray predsJsonArray = jsonObj.getJSONArray("geonames");

            // Extract the place names from the results
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            // A JSON error partway through the loop returns the names collected before it, because
            // the list already exists by then.
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }
}
