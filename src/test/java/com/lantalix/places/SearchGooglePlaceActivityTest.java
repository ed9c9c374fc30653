/*
 * Robolectric tests of the place search screen. Text typed into its autocomplete field gives one
 * row per matching Places entry plus a row that searches for the typed text. Picking a row either
 * starts PlacesActivity or, when the screen has a calling activity, returns the choice as its
 * result. The helpers start the screen, type, open the drop-down and pick a row, in that order,
 * each waiting for the asynchronous work of the step before.
 */
package com.lantalix.places;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.lantalix.AppHost;
import com.lantalix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchGooglePlaceActivityTest {
    private String mTag;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // A random prefix added to the registered name and to each query, so suggestions from
        // other tests never match.
        mTag = UUID.randomUUID().toString().substring(0, 8);
    }

    /** Starts the screen (for a result when caller is given) and lets it connect. */
    private static SearchGooglePlaceActivity start(ComponentName caller) throws Exception {
        ActivityController<SearchGooglePlaceActivity> controller = Robolectric.buildActivity(SearchGooglePlaceActivity.class);
        // The caller is set on the shadow before setup(), so it is already in place while the
        // activity is created.
        if (caller != null) shadowOf(controller.get()).setCallingActivity(caller);
        SearchGooglePlaceActivity activity = controller.setup().get();
        AppHost.waitFor(() -> true);
        return activity;
    }

    /** Types the text and waits for the suggestions; returns the list shown, of that many rows. */
    private static ListView type(SearchGooglePlaceActivity activity, String text, int rows) throws Exception {
        AutoCompleteTextView view = activity.findViewById(R.id.autocomplete);
        view.requestFocus();
        view.setText(text);
        // The adapter count is awaited first, because the popup list has children only after the
        // drop-down opens.
        assertTrue(AppHost.waitFor(() -> view.getAdapter().getCount() == rows));
        // Robolectric's window reports itself hidden (ViewRootImpl.mAppVisible is false), so the
        // view does not open its drop-down itself after filtering; it is opened as it would be.
        view.showDropDown();
        // Robolectric records the latest ListPopupWindow, which is the drop-down just opened.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == rows));
        return list;
    }

    private static void pick(ListView list, int position) {
        // Goes through the list's item-click path with that row's view and id 0, as a tap on the
        // row would.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    @Test
    public void typingSuggestsPlacesAndPickingOpensOrReturnsThem() throws Exception {
        Places.register("ga-" + mTag, "Harbour " + mTag, "2 Pier Road", new LatLng(22.28, 114.16), null, null, 0);
        SearchGooglePlaceActivity activity = start(null);
        // Two rows: the registered place, then the row that searches for the typed text.
        ListView list = type(activity, "harbour " + mTag, 2);
        assertEquals("Harbour " + mTag, ((TextView) list.getChildAt(0).findViewById(R.id.text_primary)).getText().toString());
        assertEquals("2 Pier Road", ((TextView) list.getChildAt(0).findViewById(R.id.text_secondary)).getText().toString());
        // The last row shows the typed text through the pattern_search string.
        assertEquals(activity.getString(R.string.pattern_search, "harbour " + mTag),
                ((TextView) list.getChildAt(1).findViewById(R.id.text_primary)).getText().toString());
        pick(list, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlacesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ga-" + mTag, opened.getStringExtra("extra_google_place_id"));
        // Opening a place also finishes the search screen.
        assertTrue(activity.isFinishing());

        SearchGooglePlaceActivity search = start(null);
        pick(type(search, "harbour " + mTag, 2), 1);
        // Picking the search row starts a search with the text exactly as typed, in lower case.
        assertEquals("harbour " + mTag, shadowOf(search).getNextStartedActivity().getStringExtra("extra_query"));

        // Started for a result (PlacesActivity's search action): the choice goes back.
        SearchGooglePlaceActivity forResult = start(new ComponentName(activity, PlacesActivity.class));
        pick(type(forResult, "harbour " + mTag, 2), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
        assertEquals("ga-" + mTag, shadowOf(forResult).getResultIntent().getStringExtra("extra_google_place_id"));
        // Returning a result starts no activity.
        assertNull(shadowOf(forResult).getNextStartedActivity());
    }

    @Test
    public void rowOfTypedTextShownWithoutPlacesServiceSearchesForIt() throws Exception {
        SearchGooglePlaceActivity activity = start(null);
        activity.onConnectionSuspended(1); // Play services reports the service disconnected
        // With the service disconnected, only the typed-text row is offered.
        ListView list = type(activity, "noodles " + mTag, 1);
        // Here the row shows the bare typed text, not the pattern_search form.
        assertEquals("noodles " + mTag, ((TextView) list.getChildAt(0).findViewById(R.id.text_primary)).getText().toString());
        pick(list, 0);
        assertEquals("noodles " + mTag, shadowOf(activity).getNextStartedActivity().getStringExtra("extra_query"));
    }
}
