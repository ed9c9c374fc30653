/*
 * Models a place with its Google place id, name, rating, types, location, address and contact
 * details, built from a Google Play services place, a database cursor, a Parcel or another Place.
 * applyPlace copies fields by reference, so two places can share loc, viewport, reviews and types.
 * The Parcel constructor reads in writeToParcel's order and always builds a location. isTypeOf
 * checks membership in the types array.
 */
package com.lantalix.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.lantalix.util.DatabaseUtils;

public class Place implements Parcelable, Cloneable {

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Type strings; TYPE_TRANSIT and TYPE_PARK each hold several type names joined by a pipe,
     * while the rest hold one name each.
     */
    public static final String TYPE_POLICE = "police";
    public static final String TYPE_HOSPITAL = "hospital";
    public static final String TYPE_LIBRARY = "library";
    public static final String TYPE_PARKING = "parking";
    public static final String TYPE_LODGING = "lodging";
    public static final String TYPE_AIRPORT = "airport";
    public static final String TYPE_TRAIN = "train_station";
    public static final String TYPE_TRANSIT = "airport|bus_station|subway_station|train_station";
    public static final String TYPE_GAS_STATION = "gas_station";
    public static final String TYPE_POLITICAL = "political";
    public static final String TYPE_GROCERY_OR_SUPERMARKET = "grocery_or_supermarket";
    public static final String TYPE_EMBASSY = "embassy";
    public static final String TYPE_PARK = "amusement_park|park";
    public static final String TYPE_CAFE = "cafe";
    public static final String TYPE_NIGHT_CLUB = "night_club";

    public static final String TYPE_SAVED = "saved";
    public static final String TYPE_ATM = "atm";
    public static final String TYPE_FOOD = "food";
    public static final String TYPE_HOT = "hot";

    public String id;
    public String name;
    public String gmap_place_id; // gmap place id for fetch place detail
    public float rating;
    public boolean is_saved;
    public String[] types;
    public GeoPoint loc;
    public String formatted_address;
    public String phone;
    public String url;
    public String country_code;
    public String postal_code;
    public int num_used = 0;

    public GeoViewport viewport;
    public GooglePlace extras;

    public String photo;

    public PlaceReview self_review;
    public PlaceReview reviews[];

    public Place() {
    }

    /**
     * Object.clone makes a shallow copy: arrays and nested objects are shared with the original,
     * not duplicated.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Place(Place place) {
        applyPlace(place);
    }

    /**
     * Overwrites this place's fields with the given one's, sharing references rather than copying
     * arrays or nested objects. is_saved, num_used and photo are not copied and keep their current
     * values.
     */
    public void applyPlace(Place place) {
        this.id = place.id;
        this.gmap_place_id = place.gmap_place_id;
        this.name = place.name;
        this.rating = place.rating;
        this.loc = place.loc;
        this.viewport = place.viewport;
        this.formatted_address = place.formatted_address;
        this.phone = place.phone;
        this.url = place.url;
        this.country_code = place.country_code;
        this.postal_code = place.postal_code;

        this.self_review = place.self_review;
        this.reviews = place.reviews;

        this.types = place.types;

        this.extras = place.extras;
    }

    /**
     * Converts a Google Play services place. An empty or missing address or phone becomes "", as
     * does a null website URI. Name and LatLng are read without a null check, so the source must
     * provide them.
     */
    public Place(com.google.android.gms.location.places.Place place) {
        this.gmap_place_id = place.getId();
        this.name = place.getName().toString();

        this.loc = new GeoPoint(place.getLatLng().latitude, place.getLatLng().longitude);

        this.formatted_address = TextUtils.isEmpty(place.getAddress()) ? "" :
                place.getAddress().toString();

        this.phone = TextUtils.isEmpty(place.getPhoneNumber()) ? "" :
                place.getPhoneNumber().toString();

        this.url = place.getWebsiteUri() == null ? "" :
                place.getWebsiteUri().toString();

        // The viewport is copied corner by corner into a GeoViewport; without one, viewport stays
        // null.
        if (place.getViewport() != null) {
            viewport = new GeoViewport();
            viewport.northeast = new GeoPoint();
            viewport.northeast.lat = place.getViewport().northeast.latitude;
            viewport.northeast.lng = place.getViewport().northeast.longitude;

            viewport.southwest = new GeoPoint();
            viewport.southwest.lat = place.getViewport().southwest.latitude;
            viewport.southwest.lng = place.getViewport().southwest.longitude;
        }
    }

    /**
     * Reads in writeToParcel's order; rating, types, extras and reviews are not in the Parcel and
     * stay at their defaults.
     */
    public Place(Parcel in) {
        id = in.readString();
        gmap_place_id = in.readString();

        name = in.readString();

        // Java evaluates arguments left to right, so the first double read is lat and the second
        // lng, matching the write order.
        loc = new GeoPoint(in.readDouble(), in.readDouble());
        formatted_address = in.readString();

        phone = in.readString();
        url = in.readString();

        country_code = in.readString();
        postal_code = in.readString();

        viewport = in.readParcelable(LatLngBounds.class.getClassLoader());
    }

    /**
     * Exact, case-sensitive match against each entry of types; a null types array or an empty type
     * returns false. Example: types {"cafe","food"} with "food" gives true, with "Food" gives
     * false.
     */
    public boolean isTypeOf(String type) {

        if (types == null || TextUtils.isEmpty(type)) return false;

        for (String s : types) {
            if (type.equals(s)) return true;
        }

        return false;
    }

    /**
     * Reads one place row. loc is always created from the two coordinate columns, and types is
     * split from a single key string by DatabaseUtils.splitKeys.
     */
    public static Place fromCursor(Cursor c) {

        Place place = new Place();
        place.id = c.getString(c.getColumnIndex("place_id"));
        place.name = c.getString(c.getColumnIndex("place_name"));

        place.types = DatabaseUtils.splitKeys(c.getString(c.getColumnIndex("place_types")));

        place.rating = c.getFloat(c.getColumnIndex("place_rating"));

        place.loc = new GeoPoint();
        place.loc.lat = c.getDouble(c.getColumnIndex("place_loc_lat"));
        place.loc.lng = c.getDouble(c.getColumnIndex("place_loc_lng"));

        place.phone = c.getString(c.getColumnIndex("place_phone"));
        place.url = c.getString(c.getColumnIndex("place_url"));
        place.postal_code = c.getString(c.getColumnIndex("place_postal_code"));
        place.country_code = c.getString(c.getColumnIndex("place_country_code"));
        place.formatted_address = c.getString(c.getColumnIndex("place_formatted_address"));
        place.gmap_place_id = c.getString(c.getColumnIndex("place_gmap_place_id"));
        String extras = c.getString(c.getColumnIndex("place_extras"));

        // extras is stored as GooglePlace JSON and parsed with Gson only when the column is
        // non-empty; otherwise it stays null.
        if (!TextUtils.isEmpty(extras)) {
            Gson gson = new Gson();
            place.extras = gson.fromJson(extras, GooglePlace.class);
        }
        return place;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(gmap_place_id);
        dest.writeString(name);

        // A null loc is replaced by a new GeoPoint on this object, so the Parcel always holds the
        // two doubles the reader expects.
        if (loc == null) loc = new GeoPoint();

        dest.writeDouble(loc.lat);
        dest.writeDouble(loc.lng);
        dest.writeString(formatted_address);
        dest.writeString(phone);
        dest.writeString(url);

        dest.writeString(country_code);
        dest.writeString(postal_code);

        // viewport is written last, matching the readParcelable call at the end of the Parcel
        // constructor.
        dest.writeParcelable(viewport, 0);
    }
}
