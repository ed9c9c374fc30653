/*
 * Robolectric tests of the place screen against the local test server. Most tests seed places on
 * the server, in the local content provider or in the Places test stub, then start the activity
 * with a different intent extra or view link. Each then polls the map markers, the result list or
 * the detail list until the expected state shows. setUp gives every test the server handle, a
 * signed-in user, and a random tag and coordinates; seeded names carry the tag, so searches and
 * marker checks match only this test's data. The helpers share one pattern: wait with
 * AppHost.waitFor until a view shows the wanted text, then return that view for further clicks and
 * asserts.
 */
package com.lantalix.places;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.R;
import com.lantalix.localserver.LocalServer;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.GooglePlace;
import com.lantalix.model.Place;
import com.lantalix.myjourneys.MyJourneysActivity;
import com.lantalix.provider.JourneyContract;
import com.lantalix.ui.GooglePhotoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesActivityTest {
    /** PlacesActivity's menu items. */
    private static final int MENU_SEARCH = 1, MENU_ADD = 2;
    /**
     * Set by AppHost.setUp for each test; used to seed places, read the recorded calls and read
     * the stored saved flag.
     */
    private LocalServer mServer;
    private String mTag;
    /**
     * Id returned by signing in; the save test uses it to read this user's saved flag on the
     * server.
     */
    private String mUserId;
    /** A spot of the world of its own for each test, so places seeded by other tests stay off its map. */
    private double mLat, mLng;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
        // The first eight characters of a random UUID, added to names, queries and the e-mail so
        // data left on the server by other tests never matches.
        mTag = UUID.randomUUID().toString().substring(0, 8);
        // Latitude falls in [-60, 60) and longitude in [-170, 170), so offsets used below, up to
        // +5 degrees of latitude, stay valid coordinates; for example Math.random() = 0.25 gives
        // -30 and -85.
        mLat = -60 + Math.random() * 120;
        mLng = -170 + Math.random() * 340;
        // Signs a user in before any activity starts, so the save test can later read this user's
        // flag.
        mUserId = AppHost.signIn("Places " + mTag, mTag + "@places.test");
    }

    /** Seeds a place on the local server, with the extras JSON given (or none); returns its id. */
    private String seed(String name, String gmapId, double lat, double lng, String extras) {
        // Doubles are concatenated through Double.toString, which writes a dot whatever the
        // locale. The rating is fixed at 4.5, the value the result row is checked against. extras,
        // when given, must itself be valid JSON text.
        JsonObject o = JsonParser.parseString("{\"rating\":4.5,\"loc\":{\"lat\":" + lat + ",\"lng\":" + lng + "}"
                + (extras == null ? "" : ",\"extras\":" + extras) + "}").getAsJsonObject();
        o.addProperty("name", name);
        o.addProperty("formatted_address", "1 " + name + " Street");
        // A null gmapId is added as a JSON null, which the link and save tests use for places
        // known only to the server.
        o.addProperty("gmap_place_id", gmapId);
        // Returns the id the store gives the place; tests put it in view links and local lookups.
        return mServer.store().seedPlace(o);
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), PlacesActivity.class);
    }

    /**
     * setup() takes the activity through create, start, resume and visible before returning, but
     * loads the activity starts still need the waits below.
     */
    private static PlacesActivity start(Intent intent) {
        return Robolectric.buildActivity(PlacesActivity.class, intent).setup().get();
    }

    private static Intent at(double lat, double lng) {
        // Opens the map centred on that point at zoom 12 with no query; the saved-place, journey
        // and locale tests start this way.
        return intent().putExtra("extra_init_position", new GeoPoint(lat, lng)).putExtra("extra_init_zoom", 12f);
    }

    private static GoogleMap map(PlacesActivity activity) throws Exception {
        // The map arrives asynchronously, so this polls until the activity holds it.
        AppHost.waitFor(() -> activity.getMMap() != null);
        return activity.getMMap();
    }

    private static String text(View parent, int id) {
        // Throws if no view under parent has that id, which is why header and firstResult check
        // for the view before reading it.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean hasMarker(GoogleMap map, String title) {
        // Titles are compared exactly, so a name must carry the tag to match.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return true;
        return false;
    }

    /** The header row of the detail once it shows a place with that address. */
    private static View header(PlacesActivity activity, String address) throws Exception {
        RecyclerView detail = activity.findViewById(R.id.detail_view);
        // The wait needs a shown list with a first row that is a header for this address. A
        // loading row or another place's header keeps it waiting.
        assertTrue(AppHost.waitFor(() -> detail.isShown() && detail.getChildCount() > 0
                && detail.getChildAt(0).findViewById(R.id.button_address) != null
                && address.equals(text(detail.getChildAt(0), R.id.button_address))));
        // Returns the laid-out first child, not an adapter position, so callers get the header as
        // it is on screen now.
        return detail.getChildAt(0);
    }

    /** The first row of the results once there is one with that name. */
    private static View firstResult(PlacesActivity activity, String name) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only the first row is checked, and its text1 must equal the name exactly; a first row of
        // another place keeps the wait going.
        assertTrue(AppHost.waitFor(() -> list.isShown() && list.getChildCount() > 0
                && list.getChildAt(0).findViewById(android.R.id.text1) != null
                && name.equals(text(list.getChildAt(0), android.R.id.text1))));
        return list.getChildAt(0);
    }

    /** The row at that position of the list, scrolled to. */
    private static View row(RecyclerView list, int position) throws Exception {
        // Scrolling makes RecyclerView lay out a holder for a position that may be off screen;
        // until layout runs, findViewHolderForAdapterPosition returns null, hence the wait.
        list.scrollToPosition(position);
        assertTrue(AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu on each call;
        // findItem returns null for an id the activity did not add.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private Cursor localPlace(String column, String value) {
        // The value is bound as a selection argument; the caller owns the Cursor and closes it, as
        // the tests do with try-with-resources.
        return RuntimeEnvironment.getApplication().getContentResolver().query(JourneyContract.Places.CONTENT_URI,
                null, column + "=?", new String[] {value}, null);
    }

    @Test
    public void textSearchShowsResultsOnMapAndList() throws Exception {
        seed("Museum " + mTag, "g-" + mTag, mLat, mLng, null);
        // Registered with Places under the same id as the server copy.
        Places.register("g-" + mTag, "Museum " + mTag, "1 Museum Street", new LatLng(mLat, mLng), null, null, 2);
        // The query is lower case while the stored name is capitalized; the test expects the place
        // to be found anyway.
        PlacesActivity activity = start(intent().putExtra("extra_query", "museum " + mTag));

        View row = firstResult(activity, "Museum " + mTag);
        assertEquals("1 Museum " + mTag + " Street", text(row, android.R.id.text2));
        assertEquals("4.5", text(row, R.id.rating));
        // The icon loads asynchronously, so the check waits for a drawable instead of reading it
        // once.
        assertTrue(AppHost.waitFor(() -> ((ImageView) row.findViewById(android.R.id.icon1)).getDrawable() != null));
        assertTrue(hasMarker(map(activity), "Museum " + mTag));

        // More results than one page: scrolling to the end loads the next page.
        for (int i = 0; i < 12; i++) seed("Shop " + i + " " + mTag, null, mLat, mLng, null);
        PlacesActivity shops = start(intent().putExtra("extra_query", "shop " + mTag));
        firstResult(shops, "Shop 0 " + mTag);
        RecyclerView list = shops.findViewById(R.id.recycler_view);
        row(list, 10);  // the loading row after the first page
        // Rows 0 to 9 plus the loading row make 11 items. Once the second page arrives there are
        // 12: all the shops, with the loading row gone.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12));
        assertEquals("Shop 11 " + mTag, text(row(list, 11), android.R.id.text1));
        // Markers from both pages stay on the map, not only those of the latest page.
        assertTrue(hasMarker(map(shops), "Shop 11 " + mTag) && hasMarker(map(shops), "Shop 0 " + mTag));
    }

    @Test
    public void blankQueryFindsNothingWithoutAskingTheServer() throws Exception {
        // Server calls recorded before the start; the same count afterwards means the blank query
        // sent nothing.
        int calls = mServer.calls().size();
        PlacesActivity activity = start(intent().putExtra("extra_query", "   "));
        map(activity);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0)); // the loading row is gone
        assertEquals(calls, mServer.calls().size());
    }

    @Test
    public void nearbySearchAroundMyLocationThenNewQuery() throws Exception {
        // 0.001 degrees north is about 111 m and 5 degrees about 555 km, so only the first should
        // be in the nearby results.
        seed("Near " + mTag, "gn-" + mTag, mLat + 0.001, mLng, null);
        seed("Far " + mTag, "gf-" + mTag, mLat + 5, mLng, null);
        // With the permission granted and a GPS fix at the test's point, a start with no extras is
        // expected to search around that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(mLat);
        here.setLongitude(mLng);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        PlacesActivity activity = start(intent());
        GoogleMap map = map(activity);
        firstResult(activity, "Near " + mTag);
        // The camera sits on the last known location to within 1e-6 degrees.
        assertEquals(mLat, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(map.isMyLocationEnabled());
        assertTrue(hasMarker(map, "Near " + mTag));
        assertFalse(hasMarker(map, "Far " + mTag));

        // A new query from the search screen reruns the search with it.
        activity.onOptionsItemSelected(menuItem(activity, MENU_SEARCH));
        // The search item starts the search screen for a result; receiveResult then hands back a
        // query as that screen would.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchGooglePlaceActivity.class.getName(), search.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("extra_query", "far " + mTag));
        firstResult(activity, "Far " + mTag);
        assertTrue(hasMarker(map, "Far " + mTag));
        // The new search replaces the old results, so the Near marker is gone.
        assertFalse(hasMarker(map, "Near " + mTag));
    }

    @Test
    public void detailOfGooglePlaceIsFetchedStoredAndShown() throws Exception {
        String gid = "gd-" + mTag;
        // Registered with a phone number and a website, which the header buttons are checked
        // against.
        Places.register(gid, "Tower " + mTag, "3 Tower Road", new LatLng(mLat, mLng), "+81 3 0000", Uri.parse("https://tower.test"), 2);
        // The server copy under the same gmap id carries extras: one review, and opening hours
        // with open_now true and one weekday line.
        seed("Tower " + mTag, gid, mLat, mLng, "{\"reviews\":[{\"author_name\":\"Ann\",\"rating\":5,\"text\":\"Great view\",\"time\":1500000000}],"
                + "\"opening_hours\":{\"open_now\":true,\"weekday_text\":[\"Monday: 9:00 - 17:00\"]}}");
        // Opened with a gmap place id only, so everything shown must come from Places and the
        // server.
        PlacesActivity activity = start(intent().putExtra("extra_google_place_id", gid));

        View header = header(activity, "3 Tower Road");
        assertEquals(mLat, map(activity).getCameraPosition().target.latitude, 1e-6);    // the camera is on it
        assertEquals("+81 3 0000", text(header, R.id.button_phone));
        assertEquals("https://tower.test", text(header, R.id.button_website));
        // open_now true puts the open-now label on the hours button.
        assertEquals(activity.getString(R.string.label_open_now), text(header, R.id.button_opening_hours));
        RecyclerView detail = activity.findViewById(R.id.detail_view);
        // Row 1 of the detail is the reviews title and row 2 the single review.
        assertEquals(activity.getString(R.string.reviews), text(row(detail, 1), R.id.title));
        assertEquals("Great view", text(row(detail, 2), R.id.text_review));
        // Stored on the server (refreshing the place it had) and in the local store.
        boolean posted = false;
        // Any single POST whose path ends in /places counts, whatever other calls were made.
        for (LocalServer.Call c : mServer.calls()) posted |= c.method.equals("POST") && c.path.endsWith("/places");
        assertTrue(posted);
        try (Cursor c = localPlace("place_gmap_place_id", gid)) {
            // Exactly one local row with that gmap id, so storing did not create a duplicate.
            assertEquals(1, c.getCount());
        }
        // The photos pager shows the place's photos.
        ViewPager pager = header.findViewById(R.id.image_viewer);
        assertTrue(AppHost.waitFor(() -> pager.getAdapter().getCount() == 2));
        assertTrue(AppHost.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The cast assumes each GooglePhotoFragment's root view is an ImageView; the wait
                // ends as soon as any one has a drawable.
                if (f instanceof GooglePhotoFragment && ((ImageView) f.getView()).getDrawable() != null) return true;
            }
            return false;
        }));

        header.findViewById(R.id.button_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the address copies it to the clipboard and shows a toast.
        assertEquals("3 Tower Road", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.msg_address_copied), ShadowToast.getTextOfLatestToast());
        header.findViewById(R.id.button_direction).performClick();
        // saddr is left empty and daddr holds the place's coordinates. Both sides print the
        // doubles with Double.toString, so the strings agree digit for digit.
        assertEquals("http://maps.google.com/maps?saddr=&daddr=" + mLat + "," + mLng + "&dirflg=d",
                shadowOf(activity).getNextStartedActivity().getDataString());
        header.findViewById(R.id.button_accommodations).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("latitude=" + mLat));
        header.findViewById(R.id.button_opening_hours_detail).performClick();
        // One more round of AppHost.waitFor, so the dialog fragment from the click is attached
        // before it is looked up by tag.
        AppHost.waitFor(() -> true);
        DialogFragment hours = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
        // The first entry of the dialog's list is the weekday line from the seeded extras.
        assertEquals("Monday: 9:00 - 17:00", ((AlertDialog) hours.getDialog()).getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void linkToPlaceNotStoredHereIsFetchedFromServer() throws Exception {
        // No gmap id is given, so the place exists only on the server, under the returned id.
        String id = seed("Bridge " + mTag, null, mLat, mLng, null);
        // A view link whose last path segment is the server id of a place not yet in the local
        // store.
        PlacesActivity activity = start(intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://lantalix.appspot.com/place/" + id)));

        header(activity, "1 Bridge " + mTag + " Street");
        // After the fetch, the place is stored locally under the server id.
        try (Cursor c = localPlace("place_id", id)) {
            assertEquals(1, c.getCount());
        }
        RecyclerView detail = activity.findViewById(R.id.detail_view);
        // Only the header remains.
        assertTrue(AppHost.waitFor(() -> detail.getAdapter().getItemCount() == 1)); // no loading row left
    }

    @Test
    public void placeWithoutExtrasIsNotRequestedForever() throws Exception {
        // Stored here without extras, as a place of a journey can be.
        String id = String.valueOf(900000000 + (int) (Math.random() * 99999999));
        ContentValues row = new ContentValues();
        row.put("place_id", id);
        row.put("place_name", "Inn " + mTag);
        row.put("place_formatted_address", "5 Inn Lane");
        row.put("place_loc_lat", mLat);
        row.put("place_loc_lng", mLng);
        // Inserted straight into the provider, with no extras and without the server.
        RuntimeEnvironment.getApplication().getContentResolver().insert(JourneyContract.Places.CONTENT_URI, row);
        Place place = new Place();
        place.id = id;
        place.name = "Inn " + mTag;
        place.loc = new GeoPoint(mLat, mLng);
        // The Place passed has no address, so the header's address can only come from the local
        // row.
        PlacesActivity activity = start(intent().putExtra("extra_place", place));

        header(activity, "5 Inn Lane");
        RecyclerView detail = activity.findViewById(R.id.detail_view);
        assertTrue(AppHost.waitFor(() -> detail.getAdapter().getItemCount() == 1));
        // The instance shown now is kept. It is compared by identity after the waits, so any
        // replacement of the place fails the test.
        Place shown = activity.mDetailAdapter.getPlace();
        for (int i = 0; i < 25; i++) AppHost.waitFor(() -> true); // time for another round, were one armed
        assertTrue(shown == activity.mDetailAdapter.getPlace());
        // Still only the header, with no loading row added back.
        assertEquals(1, detail.getAdapter().getItemCount());
    }

    /** A place stored here as saved, as the sync keeps the user's saved places. */
    private static void savedHere(String id, String name, double lat, double lng) {
        ContentValues row = new ContentValues();
        row.put("place_id", id);
        row.put("place_name", name);
        row.put("place_loc_lat", lat);
        row.put("place_loc_lng", lng);
        // A value of 1 marks the row saved; no address is stored.
        row.put("place_saved", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(JourneyContract.Places.CONTENT_URI, row);
    }

    private static GooglePlace selected(GoogleMap map) {
        // Returns the first marker tagged with a GooglePlace, taken here as the selected place, or
        // null when there is none.
        for (Marker m : map.getMarkers()) if (m.getTag() instanceof GooglePlace) return (GooglePlace) m.getTag();
        return null;
    }

    @Test
    public void mapShowsSavedPlacesInViewAndLooksUpTappedPlaces() throws Exception {
        // n and n + 1 give the two saved rows distinct ids.
        long n = 900000000L + (long) (Math.random() * 99999999);
        savedHere(String.valueOf(n), "Saved here " + mTag, mLat + 0.001, mLng);
        savedHere(String.valueOf(n + 1), "Saved away " + mTag, mLat + 3, mLng);
        PlacesActivity activity = start(at(mLat, mLng));
        GoogleMap map = map(activity);
        // At zoom 12 around the test point, the place 0.001 degrees away is in view and the one 3
        // degrees away is not.
        assertTrue(AppHost.waitFor(() -> hasMarker(map, "Saved here " + mTag)));
        assertFalse(hasMarker(map, "Saved away " + mTag));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat + 3, mLng), 12f));
        // Moving the camera to the far place swaps them, so saved markers follow the visible
        // region.
        assertTrue(AppHost.waitFor(() -> hasMarker(map, "Saved away " + mTag) && !hasMarker(map, "Saved here " + mTag)));

        // A tap on a point of interest selects it and opens its detail.
        Places.register("gp-" + mTag, "Cafe " + mTag, "7 Cafe Row", new LatLng(mLat + 3, mLng), null, null, 0);
        // The listener is called directly with a point of interest for the registered id, as a tap
        // on the map would.
        map.getOnPoiClickListener().onPoiClick(new PointOfInterest(new LatLng(mLat + 3, mLng), "gp-" + mTag, "Cafe " + mTag));
        // The selected marker carries the GooglePlace as its tag.
        assertEquals("Cafe " + mTag, selected(map).name);
        header(activity, "7 Cafe Row");

        // A long press looks up the place at that point.
        seed("Kiosk " + mTag, "gk-" + mTag, mLat + 3.002, mLng, null);
        // A long press at the kiosk's exact point, 0.002 degrees north of the cafe. The lookup
        // runs asynchronously, so the selected marker is polled until it is the kiosk.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(mLat + 3.002, mLng));
        assertTrue(AppHost.waitFor(() -> selected(map) != null && ("Kiosk " + mTag).equals(selected(map).name)));
        assertEquals("Kiosk " + mTag, activity.mDetailAdapter.getPlace().name);
    }

    @Test
    public void saveAndUnsaveAPlace() throws Exception {
        String id = seed("Park " + mTag, null, mLat, mLng, null);
        PlacesActivity activity = start(intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://lantalix.appspot.com/place/" + id)));
        View save = header(activity, "1 Park " + mTag + " Street").findViewById(R.id.button_save);
        GoogleMap map = map(activity);
        // The place is not saved at first, so the button is not activated.
        assertFalse(save.isActivated());

        save.performClick();
        assertTrue(AppHost.waitFor(save::isActivated));
        // After a camera move, the newly saved place must appear among the saved markers in view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLng), 14f));
        assertTrue(AppHost.waitFor(() -> hasMarker(map, "Park " + mTag)));
        // The server keeps is_saved per user, read here for the signed-in user.
        assertTrue(mServer.store().getPlace(mServer.store().user(mUserId), id).get("is_saved").getAsBoolean());

        save.performClick();
        assertTrue(AppHost.waitFor(() -> !save.isActivated()));
        assertFalse(mServer.store().getPlace(mServer.store().user(mUserId), id).get("is_saved").getAsBoolean());
        // Shifted by 0.0001 degrees of longitude, so the camera moves away from the position set
        // above; the unsaved place's marker must then go.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLng + 0.0001), 14f));
        assertTrue(AppHost.waitFor(() -> !hasMarker(map, "Park " + mTag)));
    }

    @Test
    public void addToJourneyReturnsThePlaceOrOffersMyJourneys() throws Exception {
        Places.register("gj-" + mTag, "Temple " + mTag, "9 Temple Hill", new LatLng(mLat, mLng), null, null, 0);
        seed("Temple " + mTag, "gj-" + mTag, mLat, mLng, null);
        // Started by the journey screen for request 1000.
        PlacesActivity activity = start(at(mLat, mLng).putExtra("extra_journey_id", "j-" + mTag));
        // The caller is set after setup, so the add action below is the first thing to see it.
        shadowOf(activity).setCallingActivity(new ComponentName(activity, "com.lantalix.journey.JourneyActivity"));
        // Tapping the first result opens its detail, and the add item acts on the place shown
        // there.
        firstResult(activity, "Temple " + mTag).performClick();
        header(activity, "9 Temple Hill");
        activity.onOptionsItemSelected(menuItem(activity, MENU_ADD));
        // With a caller, adding returns the place as RESULT_OK data and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Place returned = shadowOf(activity).getResultIntent().getParcelableExtra("extra_place");
        assertEquals("Temple " + mTag, returned.name);
        assertEquals(activity.mDetailAdapter.getPlace().id, returned.id);
        assertTrue(activity.isFinishing());

        // Given a place, not for a result: one of my journeys.
        PlacesActivity given = start(intent().putExtra("extra_place", returned));
        header(given, "9 Temple Hill");
        given.onOptionsItemSelected(menuItem(given, MENU_ADD));
        Intent started = shadowOf(given).getNextStartedActivity();
        assertEquals(MyJourneysActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(returned.id, ((Place) started.getParcelableExtra("extra_place")).id);
    }

    @Test
    @Config(qualifiers = "de")
    public void nearbySearchSendsCoordinatesWithDecimalPointsInAnyLocale() throws Exception {
        seed("Nah " + mTag, "gz-" + mTag, mLat + 0.001, mLng, null);
        firstResult(start(at(mLat, mLng)), "Nah " + mTag);
        LocalServer.Call call = mServer.calls().stream().filter(c -> c.path.equals("/_api/places/nearby"))
                .reduce((a, b) -> b).get();
        // The query is the failure message. Each coordinate must be digits, a dot and digits, with
        // an optional minus sign, so a decimal comma or an exponent form fails.
        assertTrue(call.query, call.query.matches("sw=-?\\d+\\.\\d+,-?\\d+\\.\\d+&ne=-?\\d+\\.\\d+,-?\\d+\\.\\d+&.*"));
    }
}
