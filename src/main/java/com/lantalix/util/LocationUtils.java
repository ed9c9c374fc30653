/*
 * Location helpers for map screens: reverse geocoding through Geocoder, two asynchronous web
 * lookups (distance matrix and directions), and geometry and drawing helpers. Both lookups follow
 * one pattern: a private builder assembles the request URL, an AsyncTask fetches the body off the
 * main thread, and Gson parses it in onPostExecute, where the listener is called. The modes
 * "flight" and "boat" never reach the network, and their listener gets null. getCircleBounds
 * relies on move and the two meter converters, which treat the Earth as a sphere of radius
 * EARTHRADIUS.
 */
package com.lantalix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.lantalix.graph.Settings;
import com.lantalix.R;
import com.lantalix.model.DirectionsResult;
import com.lantalix.model.DirectionsRoute;
import com.lantalix.model.DistanceMatrixDistance;
import com.lantalix.model.DistanceMatrixDuration;
import com.lantalix.model.DistanceMatrixElement;
import com.lantalix.model.DistanceMatrixResult;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.GoogleDataResult;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    private static final String TAG = LogUtils.makeLogTag(LocationUtils.class);

    public static final long LOCATION_AVAILABLE_TIME_UNLIMITED = -2;

    /* Constants */
    private static final double EARTHRADIUS = 6366198;

    // a day contains 24 hours * 60 minutes * 60 seconds * 1000 ms
    private static final long CURRENT_LOCATION_AVAILABLE = 24 * 60 * 60 * 1000;

    /**
     * Spans every valid coordinate, from the south-west corner (-90, -180) to the north-east
     * corner (90, 180).
     */
    public static final LatLngBounds BOUNDS_ALL =
            new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180));

    /**
     * Receives a parsed directions response, or null for flight and boat and when the status is
     * not OK or there are no routes.
     */
    public interface OnDirectionsResultListener {
        public void onResult(String mode, DirectionsResult result);
    }

    /**
     * Receives the single element for one origin and one destination, or null for flight and boat
     * and when the element is missing or not OK.
     */
    public interface OnDistanceMatrixResultListener {
        public void onResult(String mode, DistanceMatrixElement result);
    }

    /**
     * Asks for at most one match and returns the first; returns null when there is no match or the
     * geocoder throws IOException, so callers must handle null.
     */
    public static Address getAddress(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) return addresses.get(0);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void calculateDistanceMatrix(GeoPoint from, GeoPoint to, final String mode,
            final OnDistanceMatrixResultListener callback) {

        // These modes have no road route, so the listener is called at once on the caller's
        // thread, without a request.
        if ("flight".equals(mode) ||
                "boat".equals(mode)) {
            callback.onResult(mode, null);

        } else {
            String url = makeDistanceMatrixURL(
                    from.lat, from.lng, to.lat, to.lng, mode);

            // The body is fetched in doInBackground off the main thread; parsing and the listener
            // call happen later in onPostExecute.
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(String... strings) {
                    String url = strings[0];
                    BasicHttpClient client = new BasicHttpClient();
                    HttpResponse response = client.get(url, null);
                    // No response, or any status other than 200, yields a null body.
                    if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                        return response.getBodyAsString();
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String body) {
                    super.onPostExecute(body);
                    if (body != null) {
                        Gson gson = new Gson();
                        DistanceMatrixResult result = gson.fromJson(body, DistanceMatrixResult.class);
                        // Only one origin and one destination are sent, so the answer sits in row
                        // 0, element 0.
                        if ("OK".equals(result.status)) {
                            if (result.rows.length > 0) {
                                if (result.rows[0].elements.length > 0) {
                                    DistanceMatrixElement element = result.rows[0].elements[0];
                                    // The element carries its own status, separate from the status
                                    // of the whole response.
                                    if ("OK".equals(element.status)) {
                                        callback.onResult(mode, element);
                                    } else callback.onResult(mode, null);
                                } else callback.onResult(mode, null);
                            }
                        }
                    }
                }
            }.execute(url);
        }
    }

    /**
     * Builds a request of the form
     * .../distancematrix/json?origins=lat,lng&destinations=lat,lng&mode=...&language=..., for
     * example origins=1.5,2.25.
     */
    private static String makeDistanceMatrixURL(double startLatitude, double startLongitude,
            double destinationLatitude, double destinationLongitude, String mode) {

        // An empty or null mode falls back to "driving", but the listener still reports the mode
        // the caller passed.
        if (TextUtils.isEmpty(mode)) mode = "driving";

        StringBuilder url = new StringBuilder();
        url.append(Settings.GOOGLE_APIS + "/maps/api/distancematrix/json");
        url.append("?");

        url.append("origins=");
        // Double.toString always writes a '.' decimal point whatever the default locale, so the
        // comma here separates latitude from longitude without ambiguity.
        url.append(Double.toString(startLatitude));
        url.append(",");
        url.append(Double.toString(startLongitude));

        url.append("&");
        url.append("destinations=");
        url.append(Double.toString(destinationLatitude));
        url.append(",");
        url.append(Double.toString(destinationLongitude));

        url.append("&mode=" + mode);
        // Locale.toString gives the language plus the country, such as "en_US".
        url.append("&language=" + Locale.getDefault().toString());

        // Only transit requests carry the key parameter.
        if ("transit".equals(mode)) {
            url.append("&key=YOUR_GOOGLE_API_KEY");
        }

        return url.toString();
    }

    /**
     * Unlike calculateDistanceMatrix, the flight and boat check runs inside the task, so the
     * listener is called later from onPostExecute rather than at once.
     */
    public static void queryDirections(GeoPoint from, GeoPoint to, final String mode,
            final OnDirectionsResultListener callback) {

        String url = makeDirectionsURL(from.lat, from.lng, to.lat, to.lng, mode);

        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // No request is made for these modes; the null body means the block below adds no
                // second listener call.
                if ("flight".equals(mode) ||
                        "boat".equals(mode)) {
                    return null;
                } else {
                    String url = strings[0];
                    BasicHttpClient client = new BasicHttpClient();
                    HttpResponse response = client.get(url, null);
                    if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                        return response.getBodyAsString();
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(String body) {
                super.onPostExecute(body);

                if ("flight".equals(mode) ||
                        "boat".equals(mode)) {
                    callback.onResult(mode, null);
                }

                if (body != null) {

                    Gson gson = new Gson();
                    DirectionsResult result = gson.fromJson(body, DirectionsResult.class);
                    // Totals are computed only when the status is OK and at least one route
                    // exists; otherwise the listener gets null.
                    if (GoogleDataResult.RESULT_OK.equals(result.status) && result.routes.length > 0) {
                        for (DirectionsRoute route : result.routes) {
                            // Each route gets fresh distance and duration objects filled by
                            // summing its legs; for example, legs of 1200 and 800 give
                            // route.distance.value 2000.
                            route.distance = new DistanceMatrixDistance();
                            route.duration = new DistanceMatrixDuration();
                            for (DistanceMatrixElement leg : route.legs) {
                                route.distance.value += leg.distance.value;
                                route.duration.value += leg.duration.value;
                            }
                        }

                        callback.onResult(mode, result);

                    } else {
                        callback.onResult(mode, null);
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Same layout as makeDistanceMatrixURL, but with the singular origin and destination
     * parameters of the directions endpoint.
     */
    private static String makeDirectionsURL(double startLat, double startLng,
            double destLat, double destLng, String mode) {

        if (TextUtils.isEmpty(mode)) mode = "driving";

        StringBuilder url = new StringBuilder();
        url.append(Settings.GOOGLE_APIS + "/maps/api/directions/json");
        url.append("?");

        url.append("origin=");
        url.append(Double.toString(startLat));
        url.append(",");
        url.append(Double.toString(startLng));

        url.append("&");
        url.append("destination=");
        url.append(Double.toString(destLat));
        url.append(",");
        url.append(Double.toString(destLng));

        url.append("&mode=" + mode);
        url.append("&language=" + Locale.getDefault().toString());

        if ("transit".equals(mode)) {
            url.append("&key=YOUR_GOOGLE_API_KEY");
        }

        return url.toString();
    }

    /**
     * Calculate the corner points of a circle bounds
     *
     * @param radius in metric
     * @return LatLngBounds
     */
    public static LatLngBounds getCircleBounds(LatLng center, double radius) {
        // Including the north-east and south-west corners gives a square with a half-side of
        // radius meters around center. For example, radius 1000 moves latitude by 1000/6366198
        // rad, about 0.0090 degrees.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(move(center, radius, radius));
        builder.include(move(center, -radius, -radius));
        return builder.build();
    }

    /**
     * Offsets are in meters, with positive values going east and north and negative values west
     * and south; the longitude step uses the starting latitude.
     */
    private static LatLng move(LatLng from, double positiveEast, double positiveNorth) {
        double longitude = meterToLongitude(positiveEast, from.latitude);
        double latitude = meterToLatitude(positiveNorth);
        return new LatLng(from.latitude + latitude, from.longitude + longitude);
    }

    /**
     * A circle of latitude has radius cos(latitude) times EARTHRADIUS, so each meter spans more
     * degrees away from the equator. At 60 degrees cos is 0.5, and 1000 m gives about 0.018
     * degrees instead of 0.009; near the poles cos approaches 0 and the result grows without
     * bound.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * Every meridian has the full radius, so this conversion does not depend on latitude.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    /**
     * Returns null for a null or empty array; otherwise a static map URL with one marker per
     * point, up to the length cap.
     */
    public static String getMapStaticImageUrl(int width, int height, GeoPoint[] pts) {
        if (pts == null) return null;

        final int max_char = 1000;
        StringBuilder markers = new StringBuilder();
        for (GeoPoint pt : pts) {
            // Three decimals place each marker to roughly 100 m, with a decimal point in any
            // locale. Each marker starts with "|", so the string begins with a separator.
            markers.append(String.format(Locale.US, "|%.3f,%.3f", pt.lat, pt.lng));
            // The check runs after appending, so the marker that crosses 1000 characters is kept
            // and the string can exceed the cap by one marker.
            if (markers.length() > max_char) break;
        }

        if (markers.length() == 0) return null;

        // The "|" at the start of the first marker appears right after markers=.
        return String.format(Settings.GOOGLE_APIS + "/maps/api/staticmap"
                + "?markers=%s"
                + "&size=%dx%d", markers.toString(), width, height);
    }

    /**
     * Draws the chosen background at its intrinsic size, then the icon centred on it in a square
     * marker_icon_width pixels wide.
     */
    public static Bitmap createMarkerIcon(Resources res, Drawable iconDrawable, boolean isSaved) {
        Drawable backgroundDrawable = res.getDrawable(isSaved ? R.drawable.bg_marker_saved : R.drawable.bg_marker);
        backgroundDrawable.setBounds(0, 0,
                backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight());

        int width = res.getDimensionPixelSize(R.dimen.marker_icon_width);
        final Rect bounds = new Rect(0, 0, width, width);
        // The offset centres the square; for example, a 60 x 80 background with width 40 moves it
        // by (10, 20).
        bounds.offset(
                (backgroundDrawable.getIntrinsicWidth() - width) / 2,
                (backgroundDrawable.getIntrinsicHeight() - width) / 2);
        iconDrawable.setBounds(bounds);

        // The bitmap matches the background's intrinsic size, so any part of the icon outside it
        // is clipped.
        Bitmap bitmap = Bitmap.createBitmap(
                backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is drawn first so that the icon is painted on top.
        backgroundDrawable.draw(canvas);
        iconDrawable.draw(canvas);

        return bitmap;
    }


    /**
     * A linear search: a null array or an empty type gives false, and null entries never match.
     */
    public static boolean containsType(String[] types, String type) {
        if (types == null || TextUtils.isEmpty(type)) return false;

        for (String str : types) {
            if (type.equals(str)) return true;
        }

        return false;
    }
}
