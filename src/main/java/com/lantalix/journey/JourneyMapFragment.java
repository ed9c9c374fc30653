/*
 * Shows a journey on a Google map hosted by a child MapFragment, with a toolbar of two persisted
 * toggles, a day title, a linked list of that day's places, and back and next buttons that step
 * through the days. onCreateView builds the views. onActivityCreated finds the journey and asks
 * for the map. Once the map exists, loadJourney places a marker for each located place, with
 * mRoutePoints and mMarkerMap kept in step. onMapLoaded unlocks camera moves and focuses a day.
 * updateFocus then writes the day text and calls focusDay, which renumbers or rebuilds markers and
 * frames the day. A directions request can also fetch a route, decode its encoded polyline and
 * draw it.
 */
package com.lantalix.journey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lantalix.R;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Place;
import com.lantalix.places.MapFragment;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.LogUtils;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map and route details of a {@link Journey}.
 */
public class JourneyMapFragment extends Fragment implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationButtonClickListener {
    /**
     * Argument key exposed to callers; nothing in this class reads it from the arguments bundle.
     */
    public static final String ARG_PLAN = "arg_plan";
    private static final String ARG_BOUNDS = "arg_bounds";

    /**
     * Default shared-preference keys for the two toolbar check items, read in onCreateView and
     * written when an item is toggled, so the choices survive restarts.
     */
    private static final String PREF_SHOW_SAVED_PLACES = "pref_show_saved_places";
    private static final String PREF_SHOW_ALL_PLACES = "pref_show_all_places";

    private static final String EXTRA_BOUNDS = "bounds";
    private static final int SAVED_PLACES_LOADER = 1;

    private static final String TAG = LogUtils.makeLogTag(JourneyMapFragment.class);

    /**
     * Set by update, loadJourney or the hosting JourneyActivity; most handlers return early while
     * it is null.
     */
    private Journey mJourney;
    private GoogleMap mMap;
    /**
     * Becomes true in onMapLoaded; focusPoint and focusBounds do nothing before then, since a
     * bounds-based camera update cannot be applied until the map view has been laid out.
     */
    private boolean mMapInitialized = false;
    /**
     * Bounds of every located place, rebuilt by loadJourney when show-all is on and at least one
     * place has a loc.
     */
    private LatLngBounds mBounds;
    /**
     * Day whose places are numbered on the map; the back and next buttons find their position
     * relative to it with indexOf.
     */
    private JourneyDay mFocusedDay;

    /**
     * Reverse lookup from a map marker to the place it shows, used to match link clicks and to
     * reset icons; it always holds the same markers as mMarkerMap.
     */
    private HashMap<Marker, JourneyPlace> mRoutePoints = new HashMap<>();
    /**
     * Marker per place key, as returned by key; a key already present is skipped, so a place
     * listed on several days gets a single marker.
     */
    private HashMap<String, Marker> mMarkerMap = new HashMap<>();

    /**
     * Cache of numbered marker bitmaps keyed by the number drawn on them, filled lazily by
     * createNumberMarkerIcon and kept for the fragment's lifetime.
     */
    private SparseArray<Bitmap> mNumberIconsMap = new SparseArray<>();
    Paint mNumberTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Route line last drawn by drawPath, removed before a new one is added.
     */
    private Polyline mDirections;

    private MenuItem mItemShowSaved;
    private MenuItem mItemShowAll;

    private Toolbar mToolbar;
    private TextView mTextViewDay;
    private TextView mTextViewPlaces;
    private View mButtonBack;
    private View mButtonNext;

    private int mCurrentPointIndex = -1;
    private int mRouteWidth;
    private int mRouteColor;

    public JourneyMapFragment() {
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both menu check states are restored here, so mItemShowSaved and mItemShowAll exist
        // before onActivityCreated, loadJourney and focusDay read them.
        View root = inflater.inflate(R.layout.fragment_journey_map, null, false);

        mToolbar = (Toolbar)root.findViewById(com.google.android.gms.R.id.toolbar);
        mToolbar.inflateMenu(R.menu.menu_journey_map);

        mItemShowSaved = mToolbar.getMenu().findItem(R.id.item_show_saved);
        mItemShowSaved.setChecked(getSetting(PREF_SHOW_SAVED_PLACES, true));

        mItemShowAll = mToolbar.getMenu().findItem(R.id.item_show_all);
        mItemShowAll.setChecked(getSetting(PREF_SHOW_ALL_PLACES, true));

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_show_saved:
                        // The check state is flipped by hand because a toolbar menu does not
                        // toggle checkable items on its own.
                        menuItem.setChecked(!menuItem.isChecked());

                        storeSetting(PREF_SHOW_SAVED_PLACES, menuItem.isChecked());
                        MapFragment mapFragment = (MapFragment)getChildFragmentManager()
                                .findFragmentById(R.id.map);
                        mapFragment.enableSavedPlaces(menuItem.isChecked());
                        break;

                    case R.id.item_show_all:
                        menuItem.setChecked(!menuItem.isChecked());

                        storeSetting(PREF_SHOW_ALL_PLACES, menuItem.isChecked());
                        // Reloading clears all markers first; with show-all off, nothing is
                        // re-added here, and the following updateFocus rebuilds only the focused
                        // day's markers.
                        loadJourney(mJourney);
                        updateFocus(mFocusedDay, null, true);
                }
                return true;
            }
        });

        mTextViewDay = (TextView)root.findViewById(R.id.text_day);
        mTextViewPlaces = (TextView)root.findViewById(R.id.text_places);
        // Without a link movement method, taps on the URL spans set in updateFocus would not reach
        // their onClick.
        mTextViewPlaces.setMovementMethod(LinkMovementMethod.getInstance());

        mButtonBack = root.findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mJourney == null) return;

                JourneyDay[] days = mJourney.days;
                List<JourneyDay> planDays = Arrays.asList(days);
                int currentDay = planDays.indexOf(mFocusedDay);
                // A focused day that is not in the list gives indexOf -1, so max(0, -2) selects
                // the first day; on the first day, max(0, -1) stays at 0.
                int index = Math.max(0, currentDay - 1);

                updateFocus(index);
            }
        });

        mButtonNext = root.findViewById(R.id.button_fore);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mJourney == null) return;

                JourneyDay[] days = mJourney.days;
                List<JourneyDay> planDays = Arrays.asList(days);
                int currentDay = planDays.indexOf(mFocusedDay);
                int index = currentDay + 1;
                // From the last day of three, index 3 is clamped to 2. With no focused day it
                // becomes 0. With an empty day array min gives -1, which updateFocus(int) ignores.
                index = Math.min(planDays.size() - 1, index);

                updateFocus(index);
            }
        });

        root.findViewById(R.id.button_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();

                // The permission check result gates the action: location is enabled and the camera
                // moved only when it returns true.
                boolean hasPermission = ContextUtils.INSTANCE
                        .locationPermissionRequired(activity, 0, true);
                if (hasPermission) {
                    MapFragment mapFragment = (MapFragment)getChildFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.setMyLocationEnabled(true);
                    mapFragment.moveToMyLocation(true);
                }
            }
        });

        Resources res = getResources();
        mRouteWidth = res.getDimensionPixelSize(R.dimen.map_route_width);
        mRouteColor = res.getColor(R.color.plan_color);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.LOGD(TAG, "onActivityCreated");

        FragmentActivity activity = getActivity();

        MapFragment mapFragment = (MapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.enableSavedPlaces(mItemShowSaved.isChecked());
        // The map arrives asynchronously, so the loadJourney call below usually finds mMap null
        // and only stores the journey; the callback loads it again once the map exists.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                FragmentActivity activity = getActivity();
                // The fragment may have been detached before the map became ready, so the callback
                // bails out without an activity.
                if (activity == null) return;

                mMap = map;
                mMap.setOnMapLoadedCallback(JourneyMapFragment.this);
                mMap.setOnMarkerClickListener(JourneyMapFragment.this);
                mMap.setOnMyLocationButtonClickListener(JourneyMapFragment.this);

                boolean hasPermission = ContextUtils.INSTANCE
                        .locationPermissionRequired(activity, 0, false);
                if (hasPermission) {
                    MapFragment mapFragment = (MapFragment)getChildFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.setMyLocationEnabled(true);
                }

                MapsInitializer.initialize(getActivity().getApplicationContext());

                if (mJourney != null) {
                    loadJourney(mJourney);
                }
            }
        });

        // A journey pushed earlier through update is kept; otherwise it is taken from the hosting
        // JourneyActivity, and with any other host it stays null until update is called.
        if (mJourney != null) {
            loadJourney(mJourney);
        } else if (activity instanceof JourneyActivity) {
            mJourney = ((JourneyActivity)activity).getJourney();
            loadJourney(mJourney);
        }
    }

    /**
     * Reads a boolean preference; when the fragment has no context, false is returned whatever the
     * default.
     */
    private boolean getSetting(String key, boolean def) {
        Context c = getContext();
        if (c == null) {
            return false;
        }

        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, def);
    }

    /**
     * apply writes the change in the background; without a context the value is not stored.
     */
    private void storeSetting(String key, boolean value) {
        Context c = getContext();
        if (c == null) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(key, value).apply();
    }

    /**
     * Entry point for a new or changed journey; markers are rebuilt if the map is ready, and the
     * current focus and day text are left as they were.
     */
    public void update(Journey trip) {
        LogUtils.LOGD(TAG, "updatePlan=" + mMap);
        mJourney = trip;
        loadJourney(trip);
    }

    /**
     * Expects mJourney to be set, since days is read before the range check; an out-of-range
     * index, such as -1 from an empty journey, changes nothing.
     */
    public void updateFocus(int index) {
        if (index >= 0 && index < mJourney.days.length) {
            updateFocus(mJourney.days[index], null, true);
        }
    }

    /**
     * Shows the day's title and its places as tappable links, then focuses the map on that day.
     * The day is matched with equals against mJourney.days, and day_number counts from 1. If no
     * day matches, only mFocusedDay changes.
     */
    public void updateFocus(JourneyDay day, final Place place, boolean animate) {
        LogUtils.LOGD(TAG, "updateFocus");
        mFocusedDay = day;

        Context c = getContext();
        if (c != null && mJourney != null) {
            JourneyDay[] days = mJourney.days;
            // Day numbers shown in the title count from 1 and advance for each day that does not
            // match.
            int day_number = 1;

            for (final JourneyDay journey_day : days) {
                if (journey_day.equals(day)) {
                    mTextViewDay.setText(String.format(getString(R.string.title_number_of_days),
                            day_number));

                    StringBuilder textViewText = new StringBuilder();

                    // Each place becomes a bold link with its 1-based position as a superscript,
                    // joined by " > ", for example a three-place day reads like A(1) > B(2) >
                    // C(3).
                    for (int j = 0; j < journey_day.places.length; j++) {
                        final JourneyPlace place_data = journey_day.places[j];
                        if (textViewText.length() > 0) {
                            textViewText.append(" > ");
                        }

                        final String place_key = key(place_data);
                        final String place_name = place_data.place_name;
                        // Names are escaped so they cannot inject markup into the HTML text
                        String place_in_day_text = "<a href='place://place/" + place_key + "'><b>"
                                + (place_name == null ? null : TextUtils.htmlEncode(place_name))
                                + "<sup>(" + (j + 1) + ")</sup></b></a>";
                        textViewText.append(place_in_day_text);
                    }

                    // Html.fromHtml turns each anchor into a URLSpan whose default click would
                    // open the href as a link.
                    Spanned html = Html.fromHtml(textViewText.toString());
                    SpannableStringBuilder span = new SpannableStringBuilder(html);

                    // Each span is removed and replaced over the same start, end and flags, so the
                    // text keeps its layout and only the click and drawing behaviour change.
                    URLSpan[] spans = span.getSpans(0, span.length(), URLSpan.class);
                    for (URLSpan urlSpan : spans) {
                        int start = span.getSpanStart(urlSpan);
                        int end = span.getSpanEnd(urlSpan);
                        int flags = span.getSpanFlags(urlSpan);
                        span.removeSpan(urlSpan);
                        final String url = urlSpan.getURL();

                        // Replace the default link handling with showing the place on the map
                        URLSpan us = new URLSpan(urlSpan.getURL()) {
                            @Override
                            public void onClick(View widget) {
                                Uri uri = Uri.parse(url);
                                if (uri.getScheme().equals("place")) {
                                    String placeId = uri.getPathSegments().get(0);
                                    showInfoWindow(placeId);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        };

                        span.setSpan(us, start, end, flags);
                    }

                    mTextViewPlaces.setText(span);
                    // focusDay runs only for the matched day, then the loop stops, so a day listed
                    // twice is shown at its first position.
                    focusDay(journey_day, animate);
                    break;
                }

                ++day_number;
            }
        }

        LogUtils.LOGD(TAG, "updateFocus=" + mCurrentPointIndex);
    }

    /**
     * Returning true consumes the tap, so the map's default handling of moving the camera is
     * skipped and only the info window opens.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Scans every marker for one whose place has the given key; a place with no marker, because it
     * has no loc or markers were cleared, does nothing.
     */
    private void showInfoWindow(String placeId) {
        Set<Map.Entry<Marker, JourneyPlace>> markers = mRoutePoints.entrySet();

        for (Map.Entry<Marker, JourneyPlace> marker : markers) {
            if (placeId.equals(key(marker.getValue()))) {
                marker.getKey().showInfoWindow();
                focusPoint(marker.getValue().loc.toLatLng(), true);
                break;
            }
        }
    }

    /**
     * Removes each marker from the map and empties both lookup maps together, so they never point
     * at removed markers.
     */
    private void clearAllMarkers() {
        Set<Map.Entry<Marker, JourneyPlace>> markers = mRoutePoints.entrySet();
        for (Map.Entry<Marker, JourneyPlace> marker : markers) {
            marker.getKey().remove();
            LogUtils.LOGD(TAG, "remove marker " + marker.getValue().place_name);
        }
        mRoutePoints.clear();
        mMarkerMap.clear();
    }

    /**
     * Stores the journey even when the map is not ready, so a later call from onMapReady can draw
     * it. It needs onCreateView to have run, because mItemShowAll is read. Each call clears
     * existing markers before adding, so repeated loads never duplicate them.
     */
    private void loadJourney(Journey trip) {
        LogUtils.LOGD(TAG, "loadPlan=" + trip + " map=" + mMap);
        mJourney = trip;
        if ((trip == null) || (mMap == null)) {
            return;
        }

        MapFragment mapFragment = (MapFragment)getChildFragmentManager().findFragmentById(R.id.map);

        clearAllMarkers();
        // With show-all off no markers are added and mBounds keeps its old value; focusDay adds
        // the focused day's markers instead.
        if (!mItemShowAll.isChecked()) return;

        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        boolean hasLocations = false;

        for (int i = 0; i < mJourney.days.length; i++) {
            JourneyDay day = mJourney.days[i];

            for (JourneyPlace point : day.places) {
                // Markers are keyed by the journey place (see key). Places with no loc get no
                // marker and do not widen the bounds.
                if ((point.loc != null) && !mMarkerMap.containsKey(key(point))) {
                    hasLocations = true;
                    LatLng pos = new LatLng(point.loc.lat, point.loc.lng);
                    bld.include(pos);

                    if (mMap != null) {
                        MarkerOptions options = new MarkerOptions()
                                .title(point.place_name)
                                .position(pos);

                        if (mapFragment != null) {
                            // All markers start with the plain place icon centred on the position;
                            // focusDay later swaps in numbered icons for the focused day.
                            Bitmap icon = mapFragment.getPlaceIcon(null, false);
                            options.icon(BitmapDescriptorFactory.fromBitmap(icon))
                                    .anchor(0.5f, 0.5f);
                        }

                        Marker marker = mMap.addMarker(options);
                        mRoutePoints.put(marker, point);
                        mMarkerMap.put(key(point), marker);
                    }
                    LogUtils.LOGD(TAG, "add marker " + point.place_name);
                }
            }
        }

        // LatLngBounds.Builder.build throws when nothing was included, so bounds are only built
        // after at least one located place.
        if (hasLocations) {
            mBounds = bld.build();
        }
    }

    /**
     * Called once the map has rendered; from here camera moves are allowed. With no day focused
     * yet, the first day is chosen. The text and camera update only while the fragment is visible,
     * although the chosen day is kept either way.
     */
    @Override
    public void onMapLoaded() {
        mMapInitialized = true;

        LogUtils.LOGI(TAG, "onMapLoaded v=" + isVisible() + " h=" + isHidden());

        if ((mFocusedDay == null) && (mJourney != null) && (mJourney.days.length > 0)) {
            mFocusedDay = mJourney.days[0];
        }

        if (!isVisible()) return;

        if (mFocusedDay != null) {
            updateFocus(mFocusedDay, null, false);
        }
    }

    /**
     * Returns a cached bitmap per number or draws a new one: the marker background scaled to 1.5
     * times its intrinsic width, with the number centred in white. For a 40 px drawable the bitmap
     * is 60 by 60.
     */
    public Bitmap createNumberMarkerIcon(Resources res, int number) {
        Bitmap cached = mNumberIconsMap.get(number);
        if (cached != null) return cached;

        Drawable markerDrawable = res.getDrawable(R.drawable.bg_marker);
        int size = (int)(markerDrawable.getIntrinsicWidth() * 1.5f);

        markerDrawable.setBounds(0, 0, size, size);
        mNumberTextPaint.setColor(Color.WHITE);
        mNumberTextPaint.setTextSize(getResources()
                .getDimensionPixelSize(R.dimen.abc_text_size_body_1_material));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        String str = Integer.toString(number);
        markerDrawable.draw(c);

        Rect bounds = new Rect();
        // Text bounds are relative to the baseline, so top is negative. For bounds width 10, left
        // 1, height 14, top -14 on a 60 px bitmap, the text is drawn at x = 25 - 1 = 24 and
        // baseline y = 23 + 14 = 37, centring the glyphs.
        mNumberTextPaint.getTextBounds(str, 0, str.length(), bounds);
        c.drawText(str, (size - bounds.width()) / 2.0f - bounds.left,
                (size - bounds.height()) / 2.0f - bounds.top, mNumberTextPaint);

        mNumberIconsMap.put(number, bitmap);

        return bitmap;
    }

    /**
     * Marks the day's places on the map and moves the camera to them. With show-all on, every
     * marker is reset to the plain icon and the day's markers get numbered icons drawn above the
     * rest. With it off, the map is cleared and only the day's located places are added.
     */
    private void focusDay(JourneyDay day, boolean animate) {
        MapFragment mapFragment = (MapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) return;

        if (mItemShowAll.isChecked()) {
            Set<Map.Entry<Marker, JourneyPlace>> markers = mRoutePoints.entrySet();

            for (Map.Entry<Marker, JourneyPlace> marker : markers) {
                Bitmap icon = mapFragment.getPlaceIcon(null, false);
                Marker m = marker.getKey();
                m.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
            }

            for (int i = 0; i < day.places.length; i++) {
                JourneyPlace point = day.places[i];
                if (TextUtils.isEmpty(key(point))) return;

                Marker m = mMarkerMap.get(key(point));
                if (m != null) {
                    // The number is the place's position in day.places, counting places without a
                    // marker, so it matches the superscript shown in the day text.
                    Bitmap icon = createNumberMarkerIcon(getResources(), i + 1);
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                    m.setZIndex(10f);
                }
            }
        } else {
            // Rebuilding from scratch drops markers of the previously focused day, since only this
            // day's places are re-added below.
            clearAllMarkers();

            for (int i = 0; i < day.places.length; i++) {
                JourneyPlace point = day.places[i];

                if ((point.loc != null) && !mMarkerMap.containsKey(key(point))) {
                    LatLng pos = new LatLng(point.loc.lat, point.loc.lng);

                    if (mMap != null) {
                        MarkerOptions options = new MarkerOptions().title(point.place_name)
                                .position(pos);

                        Bitmap icon = createNumberMarkerIcon(getResources(), i + 1);
                        options.icon(BitmapDescriptorFactory.fromBitmap(icon)).anchor(0.5f, 0.5f);
                        Marker marker = mMap.addMarker(options);
                        marker.setZIndex(10f);
                        mRoutePoints.put(marker, point);
                        mMarkerMap.put(key(point), marker);
                    }
                    LogUtils.LOGD(TAG, "add marker " + point.place_name);
                }
            }
        }

        // An empty day leaves the camera unchanged; a single place is centred at zoom 14 rather
        // than framed, because bounds around one point have no extent.
        if (day.places.length == 0) return;
        if (day.places.length == 1) {
            // The camera only moves to a single place that has a place_id and a loc.
            if (TextUtils.isEmpty(day.places[0].place_id) || day.places[0].loc == null) return;

            focusPoint(new LatLng(day.places[0].loc.lat, day.places[0].loc.lng),
                    animate);
        } else {
            LatLngBounds.Builder bld = new LatLngBounds.Builder();
            boolean hasLocations = false;

            for (int i = 0; i < day.places.length; i++) {
                JourneyPlace point = day.places[i];
                if (point.loc != null) {
                    if (!TextUtils.isEmpty(point.place_id)) {
                        LatLng pos = new LatLng(point.loc.lat, point.loc.lng);
                        bld.include(pos);
                        hasLocations = true;
                    }
                }
            }

            // If no place on the day has both loc and place_id, nothing was included and the
            // camera stays where it is, as build() would throw IllegalStateException.
            if (!hasLocations) return;
            LatLngBounds bounds = bld.build();
            focusBounds(bounds, animate);
        }
    }

    /** A marker's key: the place's local id, as a place added here has no server id yet. */
    private static String key(JourneyPlace place) {
        return TextUtils.isEmpty(place.client_id) ? place.id : place.client_id;
    }

    /**
     * The animate flag is accepted here, but the camera moves through animateCamera either way.
     */
    private void focusPoint(LatLng point, boolean animate) {
        if (!mMapInitialized) return;

        CameraPosition cameraPosition = new CameraPosition.Builder().target(point).zoom(14).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Frames the bounds with the viewport padding dimension on each side, animating or jumping
     * according to animate.
     */
    private void focusBounds(LatLngBounds bounds, boolean animate) {
        if (!mMapInitialized) return;

        Resources res = getResources();
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds
                , res.getDimensionPixelSize(R.dimen.map_viewport_padding));

        if (animate) {
            mMap.animateCamera(update);
        } else {
            mMap.moveCamera(update);
        }
    }

    /**
     * The HTTP request runs on a background thread; onPostExecute runs on the main thread, where
     * drawPath may touch the map. A failed request, or a status other than 200, gives null and
     * draws nothing.
     */
    private void updateDirections(double originLat, double originLng, double destLat, double destLng) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(String... url) {
                BasicHttpClient httpClient = new BasicHttpClient();
                HttpResponse resp = httpClient.post(url[0], null);

                if ((resp != null) && (resp.getStatus() == 200)) {
                    return resp.getBodyAsString();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    drawPath(result);
                }
            }
        }.execute(makeDirectionsURL(originLat, originLng, destLat, destLng));
    }

    /**
     * For origin 1.5, 2.0 the query begins ?origin=1.5,2.0, since Double.toString always prints a
     * decimal point; driving mode and alternative routes are always requested.
     */
    private String makeDirectionsURL(double sourceLat, double sourceLng, double destLat, double destLng) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("http://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");
        urlString.append(Double.toString(sourceLat));
        urlString.append(",");
        urlString.append(Double.toString(sourceLng));
        urlString.append("&destination=");
        urlString.append(Double.toString(destLat));
        urlString.append(",");
        urlString.append(Double.toString(destLng));
        urlString.append("&sensor=false&mode=driving&alternatives=true");

        return urlString.toString();
    }

    /**
     * Uses only the first route's overview polyline. The previous line is removed before parsing,
     * so if the JSON has no routes or cannot be parsed, no route stays drawn.
     */
    private void drawPath(String result) {
        if (mDirections != null) {
            mDirections.remove();
        }

        try {
            final JSONObject json = new JSONObject(result);
            JSONArray routeArray = json.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = decodePoly(encodedString);
            LatLngBounds.Builder bldPath = new LatLngBounds.Builder();
            PolylineOptions options = new PolylineOptions();

            // Every decoded point is drawn and included in the bounds, so a single-point list
            // builds bounds around that point.
            for (int z = 0; z < list.size(); z++) {
                options.add(list.get(z));
                bldPath.include(list.get(z));
            }

            options.width(mRouteWidth).color(mRouteColor).geodesic(true);
            // Needs mMap to be non-null; the route is drawn geodesic with the width and colour
            // loaded in onCreateView.
            mDirections = mMap.addPolyline(options);

            if (list.size() > 0) {
                focusBounds(bldPath.build(), true);
            }
        } catch (JSONException e) {
        }
    }

    // Decodes an encoded polyline string into its list of points
    private List<LatLng> decodePoly(String encoded) {
        // Each coordinate is a run of characters offset by 63, each carrying 5 bits, least
        // significant first; bit 0x20 marks that another chunk follows.
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign: result 2 ('A') gives +1 and result 1 ('@') gives ~0 =
            // -1. Values are deltas from the previous point, so lat and lng accumulate.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Coordinates are stored in units of 1e-5 degrees, so "A@" decodes to one point at
            // (0.00001, -0.00001) and "??" to (0, 0).
            LatLng p = new LatLng(lat / 1E5, lng / 1E5);
            poly.add(p);
        }

        return poly;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returning true consumes the button tap, so the map does not move to the user's location on
     * its own; this fragment's own location button handles that instead.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return true;
    }
}
