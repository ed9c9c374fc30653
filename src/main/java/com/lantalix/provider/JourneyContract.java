package com.lantalix.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLngBounds;

public class JourneyContract {

    /**
     * Sync bookkeeping columns. All six table classes implement this interface, so each table
     * carries synced, sync_timestamp and deleted.
     */
    private interface SyncableColumns {
        String SYNCED = "synced";
        String SYNC_TIMESTAMP = "sync_timestamp";
        String DELETED = "deleted";
    }

    /**
     * Adds the creation and update timestamps to the _ID and _COUNT inherited from BaseColumns.
     * Photos and Users implement BaseColumns directly instead, so they have no created_time or
     * updated_time constants.
     */
    private interface CommonColumns extends BaseColumns {
        String CREATED_TIME = "created_time";
        String UPDATED_TIME = "updated_time";
    }

    interface JourneyColumns {

        String JOURNEY_ENDING_TIME = "journey_ending_time";

        String JOURNEY_STARTING_TIME = "journey_starting_time";

        String JOURNEY_NUM_DAYS = "journey_num_days";

        String JOURNEY_TRACKING = "journey_tracking";

        String JOURNEY_HIGHLIGHTS = "journey_highlights";

        String JOURNEY_PARTICIPANTS = "journey_participants";

        String JOURNEY_PERMISSION = "journey_permission";

        String JOURNEY_OWNER = "journey_owner";

        String JOURNEY_POINTS = "journey_points";

        String JOURNEY_TITLE = "journey_title";
        String JOURNEY_DESCRIPTION = "journey_description";

        /**
         * The value is "last_updated_time", which has no journey_ prefix and is distinct from
         * CommonColumns.UPDATED_TIME ("updated_time").
         */
        String JOURNEY_LAST_UPDATED_TIME = "last_updated_time";

        String JOURNEY_ID = "journey_id";

    }

    interface JourneyDayColumns {

        String DAY_TIMEZONE = "day_timezone";

        String DAY_DATE = "day_date";

        String DAY_ORDER = "day_order";

        String DAY_DESCRIPTION = "day_description";

        String DAY_ID = "day_id";

        /**
         * Same string as JourneyColumns.JOURNEY_ID, so day rows and journey rows share the column
         * name "journey_id".
         */
        String JOURNEY_ID = "journey_id";
    }

    interface JourneyPlaceColumns {
        String TRAVEL_MODE = "travel_mode";
        String ROUTE = "route";
        String DURATION = "duration";
        String ARRIVAL_TIME_HOUR = "arrival_time_hour";
        String ARRIVAL_TIME_MINUTE = "arrival_time_min";
        String PLACE_PHOTOS = "place_photos";

        String LAT = "lat";
        String LNG = "lng";

        String PLACE_ORDER = "place_order";

        String PLACE_DESCRIPTION  = "place_description";
        String CUSTOM_NAME  = "custom_name";

        String GMAP_PLACE_ID = "gmap_place_id";
        /**
         * Same strings as PlaceColumns.PLACE_ID and PlaceColumns.PLACE_NAME, so a join on places
         * needs qualified column names to avoid ambiguity.
         */
        String PLACE_ID = "place_id";
        String JOURNEY_ID = "journey_id";
        String PLACE_NAME = "place_name";
        /* day this place belongs to */
        String DAY_ID = "day_id";
        String JOURNEY_PLACE_ID = "journey_place_id";

    }

    interface PhotoColumns {

        String PHOTO_HIGHLIGHT = "photo_highlight";
        String PHOTO_DESCRIPTION = "photo_description";
        String PHOTO_TIMEZONE = "photo_timezone";
        String PHOTO_TAKEN_TIME = "photo_taken_time";
        String PHOTO_REMOTE_URI = "photo_remote_uri";
        String PARENT_ID = "parent_id";
        String PHOTO_LOC_LAT = "photo_loc_lat";
        String PHOTO_LOC_LNG = "photo_loc_lng";
        String PHOTO_ORIGINAL_TIME = "photo_original_time";
        String PHOTO_LOCAL_URI = "photo_local_uri";
        String PHOTO_ID = "photo_id";
        String PHOTO_PLACE_ID = "photo_place_id";

    }

    interface PlaceColumns {

        String PLACE_TYPES = "place_types";

        String PLACE_PHONE = "place_phone";

        String PLACE_FORMATTED_ADDRESS = "place_formatted_address";

        String PLACE_POSTAL_CODE = "place_postal_code";

        String PLACE_COUNTRY_CODE = "place_country_code";

        String PLACE_URL = "place_url";

        String PLACE_EXTRAS = "place_extras";

        String PLACE_RATING = "place_rating";

        String PLACE_LOC_LNG = "place_loc_lng";

        String PLACE_LOC_LAT = "place_loc_lat";

        String PLACE_NAME = "place_name";

        String PLACE_SAVED = "place_saved";

        String PLACE_GMAP_PLACE_ID = "place_gmap_place_id";

        String PLACE_ID = "place_id";

    }

    interface UserColumns {

        String USER_NAME = "user_name";
        String USER_ID = "user_id";
        String USER_PROFILE_PICTURE = "user_profile_picture";
        String USER_PROFILE_PICTURE_L = "user_profile_picture_l";

    }

    /**
     * Latitudes lie in -90..90 and longitudes in -180..180, so -10000 cannot collide with a real
     * coordinate.
     */
    public static final int INVALID_LOCATION = -10000;

    public static final String PARAMETER_NOTIFY = "notify";

    public static final String CONTENT_AUTHORITY = "com.lantalix.provider";

    /**
     * Appends caller_is_syncadapter=true, reusing the parameter name constant from
     * ContactsContract. It pairs with hasCallerIsSyncAdapterParameter below.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        // TextUtils.equals accepts null, so a URI without the parameter returns false. Only the
        // exact string "true" matches; "TRUE" or "1" return false.
        return TextUtils.equals("true",
                uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    public static final String[] TOP_LEVEL_PATHS = {
            JourneyContract.PATH_PLACES
    };

    /**
     * Root for every CONTENT_URI below; each table appends exactly one path segment to it.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    static final String PATH_JOURNEYS = "journeys";
    /**
     * "days" is a sub-path under a journey URI (journeys/{id}/days). "journeydays" below is the
     * top-level path of JourneyDays.CONTENT_URI.
     */
    static final String PATH_JOURNEYS_DAYS = "days";
    static final String PATH_JOURNEY_PLACES = "journeyplaces";

    static final String PATH_PLACES = "places";

    static final String PATH_PHOTOS = "photos";

    static final String PATH_JOURNEY_DAYS = "journeydays";
    static final String PATH_USERS = "users";

    static final String PATH_PLAN_DAYS = "plandays";

    static final String PATH_PLANS = "plans";
    /**
     * Journeys contain metadata such as title, description, highlights and tracking state.
     */
    public static class Journeys implements JourneyColumns, CommonColumns, SyncableColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOURNEYS).build();

        /**
         * Sort order for query of all journeys by journey id, descending.
         */
        public static final String SORT_BY_CREATED_TIME = JOURNEY_ID + " DESC";

        /**
         * Directory MIME type, vnd.android.cursor.dir/vnd.lantalix.journey. CONTENT_ITEM_TYPE
         * below uses the vnd.android.cursor.item prefix instead.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lantalix.journey";

        /**
         * MIME type for individual journey.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lantalix.journey";

        public static final String BLOCK_TYPE_KEYNOTE = "keynote";
        public static final String BLOCK_TYPE_FREE = "free";
        public static final String BLOCK_TYPE_BREAK = "break";

        public static final String QUERY_PARAMETER_ON_GOING = "ongoing";
        public static final String QUERY_PARAMETER_BOUNDS_NORTH_EAST = "ne";
        public static final String QUERY_PARAMETER_BOUNDS_SOUTH_WEST = "sw";

        /**
         * Six columns: the BaseColumns _id, the journey id, and four descriptive fields.
         */
        public static final String[] DEFAULT_PROJECTIONS = {
                Journeys._ID,
                Journeys.JOURNEY_ID,
                Journeys.JOURNEY_TITLE,
                Journeys.JOURNEY_DESCRIPTION,
                Journeys.JOURNEY_HIGHLIGHTS,
                Journeys.JOURNEY_TRACKING,

        };

        /**
         * Filters to rows whose deleted flag is 0, so rows only marked deleted are hidden from
         * default queries.
         */
        public static final String DEFAULT_SELECTION = Journeys.DELETED  + "=0";

        public static final boolean isValidBlockType(final String blockType) {
            // The constants are the receivers of equals, so a null blockType returns false instead
            // of throwing.
            return BLOCK_TYPE_FREE.equals(blockType) || BLOCK_TYPE_BREAK.equals(blockType) ||
                    BLOCK_TYPE_KEYNOTE.equals(blockType);
        }

        public static Uri buildOngoingUri() {
            return CONTENT_URI.buildUpon()
                    .appendQueryParameter(QUERY_PARAMETER_ON_GOING, "true")
                    .build();
        }

        public static Uri buildPhotosUri(String journeyId) {
            // Produces journeys/{journeyId}/photos. For this URI, getJourneyId still reads the
            // journey id from index 1.
            return CONTENT_URI.buildUpon()
                    .appendPath(journeyId)
                    .appendPath(PATH_PHOTOS).build();
        }

        /**
         * Build {@link Uri} for requested {@link #JOURNEY_ID}.
         */
        public static Uri buildJourneyUri(String journeyId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(journeyId).build();
        }

        public static Uri buildEventsLocationUri(LatLngBounds box) {
            // Each corner is encoded as "lat,lng" using Double.toString, for example ne=48.9,2.4
            // and sw=48.8,2.2. getQueryParameter on the built URI returns the decoded pair.
            return CONTENT_URI.buildUpon()
                    .appendQueryParameter(QUERY_PARAMETER_BOUNDS_NORTH_EAST, String.format("%s,%s", box.northeast.latitude, box.northeast.longitude))
                    .appendQueryParameter(QUERY_PARAMETER_BOUNDS_SOUTH_WEST, String.format("%s,%s", box.southwest.latitude, box.southwest.longitude))
                    .build();
        }

        /**
         * Returns the {@link #JOURNEY_ID} from the given {@link Uri}.
         */
        public static String getJourneyId(Uri uri) {
            String journey = null;
            // Segment 0 is "journeys", so the collection URI (size 1) yields null. Both
            // journeys/42 and journeys/42/days yield "42".
            if (uri.getPathSegments().size() > 1) {
                journey = uri.getPathSegments().get(1);
            }
            return journey;
        }

    }

    /**
     * Days of a journey.
     */
    public static class JourneyDays implements JourneyDayColumns, CommonColumns, SyncableColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOURNEY_DAYS).build();

        /**
         * Build {@link Uri} for the days of the requested {@link #JOURNEY_ID}.
         */
        public static Uri buildDays(String journeyId) {
            // Built from Journeys.CONTENT_URI, not from this class's CONTENT_URI. Index 1 of the
            // result therefore holds the journey id, not a day id.
            return Journeys.CONTENT_URI.buildUpon()
                    .appendPath(journeyId)
                    .appendPath(PATH_JOURNEYS_DAYS).build();
        }

        public static Uri buildJourneyDays(String journeyDayId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(journeyDayId).build();
        }

        /**
         * Returns the journey day id from the given {@link Uri}.
         */
        public static String getJourneyDayId(Uri uri) {
            // No size check, so a URI with only one segment throws IndexOutOfBoundsException. The
            // same holds for getJourneyPlaceId, getPhotoId, getPlaceId and getUserId.
            return uri.getPathSegments().get(1);
        }

    }

    /**
     * Places visited during a journey.
     */
    public static class JourneyPlaces implements JourneyPlaceColumns, CommonColumns, SyncableColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOURNEY_PLACES).build();

        /**
         * Build {@link Uri} for requested {@link #JOURNEY_PLACE_ID}.
         */
        public static Uri buildJourneyPlaceUri(String journeyPlaceId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(journeyPlaceId).build();
        }

        public static String getJourneyPlaceId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class Photos implements PhotoColumns, BaseColumns, SyncableColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PHOTOS).build();

        /**
         * CommonColumns._ID and BaseColumns._ID are the same "_id" constant, so this projection
         * matches the BaseColumns this class implements.
         */
        public static final String[] DEFAULT_PROJECTIONS = {
                CommonColumns._ID,
                PhotoColumns.PHOTO_ID,
                PhotoColumns.PHOTO_REMOTE_URI,
                PhotoColumns.PHOTO_TAKEN_TIME
        };
        /**
         * Sorts photos from the oldest taken time to the newest.
         */
        public static final String DEFAULT_ORDER = PhotoColumns.PHOTO_TAKEN_TIME + " ASC";

        /**
         * Build {@link Uri} for requested {@link #PHOTO_ID}.
         */
        public static Uri buildPhotoUri(String photoId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(photoId).build();
        }

        /**
         * Returns the {@link #PHOTO_ID} from the given {@link Uri}.
         */
        public static String getPhotoId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class Places implements PlaceColumns,  CommonColumns, SyncableColumns  {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PLACES).build();
        public static final String QUERY_PARAMETER_SAVED = "saved";
        public static final Uri SAVED_PLACES_CONTENT_URI = CONTENT_URI.buildUpon().appendQueryParameter(QUERY_PARAMETER_SAVED, "true").build();

        public static String getPlaceId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildPlaceUri(String placeId) {
            // Produces places/{placeId}, which getPlaceId reads back from index 1.
            return CONTENT_URI.buildUpon().appendPath(placeId).build();
        }
    }

    public static class Users implements UserColumns, BaseColumns, SyncableColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();

        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(userId).build();
        }
        /**
         * Returns the {user_id} from the given {@link Uri}.
         */
        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

}
