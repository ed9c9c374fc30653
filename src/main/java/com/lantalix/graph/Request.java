/*
 * Builds calls to the app's REST API and turns their JSON replies into model objects with Gson.
 * Each Request holds a session, a path filled in with String.format, an HTTP method, an optional
 * JSON body and query parameters, and getUrlForSingleRequest joins these with a base URL. Blocking
 * helpers call executeConnectionAndWait and return the parsed model at once. Async helpers wrap a
 * typed LantalixCallback in a raw Callback and start the request with executeAsync.
 * executeConnectionAndWait always passes its response to runCallbacks, which posts the outcome to
 * the main thread, and several readers unescape journey, post and comment text before handing
 * results on.
 */
package com.lantalix.graph;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantalix.model.Comment;
import com.lantalix.model.CommentResult;
import com.lantalix.model.CommentsBundle;
import com.lantalix.model.GooglePlace;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.JourneysBundle;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.Journey;
import com.lantalix.model.LikeResult;
import com.lantalix.model.ListItemResult;
import com.lantalix.model.MessagesBundle;
import com.lantalix.model.Photo;
import com.lantalix.model.PlaceReview;
import com.lantalix.model.PlaceReviewsResult;
import com.lantalix.model.PlacesBundle;
import com.lantalix.model.PlacesResult;
import com.lantalix.model.Post;
import com.lantalix.model.PostsBundle;
import com.lantalix.model.SyncJourneyResult;
import com.lantalix.model.SyncJourneysResult;
import com.lantalix.model.User;
import com.lantalix.model.UsersAutocompleteResult;
import com.lantalix.model.UsersBundle;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DatabaseUtils;
import com.turbomanage.httpclient.HttpMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one call to the lantalix API: a path under mBaseUrl, an HTTP method, an optional JSON body
 * and a callback. The static helpers either block and return a parsed model, or run in the
 * background and report through a LantalixCallback.
 */
public class Request {

    /**
     * Paths are relative to the base URL. In templates with %s, String.format fills the slots in
     * order, so JOURNEY_DAY_PLACE_ID with "j1", "d2" and "p3" gives "journey/j1/day/d2/place/p3".
     * The values are inserted as they are, and no code here URL-encodes them.
     */
    public static final String ME = "me";
    public static final String ME_FIND_EMAIL_FRIENDS = "me/friends/email";
    public static final String ME_FIND_FB_FRIENDS = "me/friends/fb";
    public static final String MY_FRIENDS = "me/friends";
    public static final String MY_FRIENDS_SUGGESTION = "me/suggested/users";
    public static final String MY_FOLLOWING = "me/following";
    public static final String MY_FOLLOWERS = "me/followers";
    public static final String MY_MESSAGES = "me/messages";

    public static final String USER_ID = "user/%s";
    public static final String USERS_AUTOCOMPLETE = "users/autocomplete";

    public static final String USER = "user";
    public static final String JOURNEY = "journey";
    public static final String FEED = "feed";
    public static final String JOURNEYS = "journeys";
    public static final String COMMENTS = "comments/%s";
    public static final String COMMENT_ID = "comment/%s";

    public static final String PHOTO_UPLOAD = "upload/photo/%s";
    public static final String PHOTO_ID = "photo/%s";

    public static final String JOURNEY_ID = "journey/%s";
    public static final String USER_POSTS = "user/%s/posts";
    public static final String JOURNEY_DAY_PLACE = "journey/%s/day/%s/place";
    public static final String JOURNEY_DAY_PLACE_ID = "journey/%s/day/%s/place/%s";
    public static final String JOURNEY_DAY = "journey/%s/day";
    public static final String JOURNEY_DAY_ID = "journey/%s/day/%s";
    public static final String JOURNEY_VIEWS = "journey/%s/view";
    public static final String JOURNEY_PLACE_REVIEWS = "journey/%s/place/%s/reviews";
    public static final String JOURNEY_PHOTOS = "journey/%s/photos";
    public static final String JOURNEY_PHOTOS_ID = "journey/%s/photos/%s";
    public static final String JOURNEY_PHOTOS_DELETE = "journey/%s/photos/delete";
    public static final String JOURNEY_PHOTOS_UPDATE = "journey/%s/photos/update";
    public static final String JOURNEY_PHOTOS_PLACE = "journey/%s/photos/place";
    public static final String JOURNEY_LEAVE = "journey/%s/leave";

    public static final String LIKE = "likes/%s";

    public static final String PLACES = "places";
    public static final String PLACES_NEARBY = "places/nearby";
    public static final String PLACES_TEXT_SEARCH = "places/textsearch";
    public static final String PLACE_ID = "place/%s";
    public static final String PLACE_SAVE = "place/%s/save";
    public static final String PLACE_REVIEWS = "place/%s/reviews";
    public static final String PLACE_REVIEW = "place/%s/review";
    public static final String PLACE_ITINERARY = "place/%s/itinerary";
    public static final String PLACE_SUGGESTION = "place/%s/suggestion";

    public static final String USER_FOLLOWING = "user/%s/following";
    public static final String USER_FOLLOWERS = "user/%s/followers";
    public static final String USER_FOLLOW = "user/%s/follow";
    public static final String USER_FRIENDS = "user/%s/friends";

    public static final String FEEDBACK = "feedback";
    public static final String BUGREPORT = "bugreport";
    public static final String GCM_REGISTER = "gcm/register";

    /**
     * The graph path is appended to this root. syncJourney and syncJourneys replace it with
     * Settings.SYNC_API, and that change only counts if it is made before the URL is built.
     */
    private String mBaseUrl = Settings.API_URL;
    private Session mSession = null;
    private HttpMethod mMethod = HttpMethod.GET;
    /**
     * This path may already carry a query string, as in "journey/x?cursor=y". Any entries in
     * mParameters are then appended after that existing query.
     */
    private String mGraphPath = null;
    /**
     * Request body, or null for none. Several helpers assign it directly after the request is
     * constructed, and they have to do so before executeAsync is called.
     */
    private JSONObject mData = null;

    /**
     * One handler is shared by all requests and bound to the main looper. Callbacks therefore run
     * on the main thread, whichever thread finished the network call.
     */
    static private Handler sCallbackHandler =  new Handler(Looper.getMainLooper());

    /**
     * When this is null the response is not reported; runCallbacks checks for that before calling
     * anything.
     */
    private Callback mCallback = null;
    /**
     * Each key keeps one value, so adding the same key twice keeps only the last value. A HashMap
     * has no fixed order, so the order of parameters in the URL can differ from the order in which
     * they were added.
     */
    private HashMap<String, String> mParameters = new HashMap<String, String>();

    /**
     * Low-level listener that runCallbacks feeds. onCompleted receives the raw Response of a 200.
     * onError receives a non-200 body that has already been parsed into a LantalixDataResult.
     */
    public interface Callback {
        void onCompleted(Response response);
        void onError(LantalixDataResult result);
    }

    /**
     * Typed listener used by the static helpers, which parse the raw body into T before calling
     * onCompleted. Only findEmailFriendAsync, getJourneyAsync and copyJourneyAsync forward errors
     * to onError; every other helper leaves its inner onError empty. The response argument can be
     * null: queryPlacesByText and registerGcm pass null.
     */
    public interface LantalixCallback<T> {
        void onCompleted(T result, Response response);
        void onError(LantalixDataResult errResult);
    }

    /**
     * Defaults to GET with no body.
     */
    Request(Session session, String graphPath, Callback callback) {
        this(session, graphPath, HttpMethod.GET, callback);
    }

    Request(Session session, String graphPath, HttpMethod method, Callback callback) {
        this(session, graphPath, method, null, callback);
    }

    /**
     * Both shorter constructors end here, with null data and GET unless a method is given. The
     * fields are stored exactly as passed in.
     */
    Request(Session session, String graphPath, HttpMethod method, JSONObject data, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mCallback = callback;
        mMethod = method;
        mData = data;
    }

    public Session getSession() {
        return mSession;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public JSONObject getData() {
        return mData;
    }

    /**
     * Null values and empty strings are dropped, so a blank cursor never adds "cursor=" to the
     * URL. Any other object is stored through toString, so Boolean.TRUE becomes "true", and a
     * false flag is still sent as "false".
     */
    public void addQueryParameter(String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof CharSequence && TextUtils.isEmpty((CharSequence) value)) {
            return;
        }

        mParameters.put(key, value.toString());
    }

    /**
     * Creates and starts a new RequestAsyncTask that wraps this request, then returns at once.
     * Each call creates another task.
     */
    public void executeAsync() {
        new RequestAsyncTask(this).execute();
    }

    /**
     * The base URL and the graph path are joined with one slash and parsed. Each stored parameter
     * is then appended through Uri.Builder, which percent-encodes keys and values, while text
     * already in the path is not re-encoded. For example, path "users/autocomplete" with q set to
     * "ann lee" ends in "users/autocomplete?q=ann%20lee".
     */
    final String getUrlForSingleRequest() {
        Uri uri = Uri.parse(String.format("%s/%s", mBaseUrl, mGraphPath));

        Uri.Builder uriBuilder = uri.buildUpon();

        for (Map.Entry<String, String> stringObjectEntry : mParameters.entrySet()) {
            uriBuilder.appendQueryParameter(stringObjectEntry.getKey(), stringObjectEntry.getValue());
        }

        addCommonParameters();

        return uriBuilder.build().toString();
    }

    private void addCommonParameters() {
    }

    //
    // Static methods
    //

    public static Request newGraphPathRequest(Session session, String path, Callback callback) {
        // Makes a GET with no body. The caller can still add query parameters and must then run
        // the request, either blocking or with executeAsync.
        return new Request(session, path, callback);
    }

    /**
     * Makes a POST with no body. Helpers such as feedbackAsync, updateMeAsync and
     * postBugreportAsync fill mData afterwards, before they start the request.
     */
    public static Request newPostRequest(Session session, String path, Callback callback) {
        return new Request(session, path, HttpMethod.POST, callback);
    }

    public static Request newPostRequest(Session session, String path, JSONObject data, Callback callback) {
        return new Request(session, path, HttpMethod.POST, data, callback);
    }

    /**
     * Makes a DELETE with no body. The follow, friend, like, save and comment helpers use it to
     * undo what the matching POST did.
     */
    public static Request newDeleteRequest(Session session, String path, Callback callback) {
        return new Request(session, path, HttpMethod.DELETE, callback);
    }

    /**
     * Blocking path. If building the connection throws, the stack trace is printed and the
     * still-null connection is passed on anyway, so Response.fromHttpConnection receives null in
     * that case.
     */
    public static Response executeConnectionAndWait(Request request) {
        HttpURLConnection connection = null;

        try {
            connection = toHttpConnection(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return executeConnectionAndWait(connection, request);
    }

    /**
     * The Response is built first and runCallbacks is called with it afterwards. Even a blocking
     * call therefore reports to its Callback, but later and on the main thread, and this method
     * returns without waiting for that report.
     */
    public static Response executeConnectionAndWait(HttpURLConnection connection, Request request) {
        Response response = Response.fromHttpConnection(connection, request);
        runCallbacks(request, response);
        return response;
    }

    /**
     * Builds a new Session on every call from three values: the app's client id, the current
     * Firebase instance token, and an auth token read for the active account. Nothing is cached
     * here.
     */
    public static Session getSession(Context context) {
        AccessToken accessToken = new AccessToken(AccountUtils.getAuthToken(context, AccountUtils.getActiveAccount(context), ""));
        return new Session(ContextUtils.INSTANCE.getClientId(context), FirebaseInstanceId.getInstance().getToken(), accessToken);
    }

    /**
     * Only a 200 status reaches onCompleted. Any other status reaches onError only if the body is
     * non-empty, and that body is parsed as a LantalixDataResult. A non-200 response with an empty
     * body calls neither method. A request with no callback is still executed, but nothing is
     * reported.
     */
    static void runCallbacks(final Request request, final Response response) {
        // The report is posted rather than run directly. The callback therefore runs after the
        // current main-thread work, even when this method is itself called on the main thread.
        sCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.getCallback() != null) {
                    try {
                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            request.getCallback().onCompleted(response);
                        } else {
                            if (!TextUtils.isEmpty(response.getRawResponse())) {
                                // Two kinds of failure are only printed by the catch below: Gson
                                // failing on an error body that is not JSON, and an exception
                                // thrown by the callback itself.
                                LantalixDataResult errResult = new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class);
                                request.getCallback().onError(errResult);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Helper method for creating an HttpURLConnection from a Request.
     *
     * @param request
     *          The Request to bind to the URLConnection.
     *
     * @return the URLConnection to use.
     */
    public static HttpURLConnection toHttpConnection(Request request) {
        // Both failures are swallowed here. A malformed URL leaves url null, and openConnection on
        // null then throws a NullPointerException. That exception is not an IOException, so it
        // leaves this method and is caught in executeConnectionAndWait(Request).
        URL url = null;
        try {
            url = new URL(request.getUrlForSingleRequest());
        } catch (MalformedURLException e) {}

        HttpURLConnection connection = null;
        try {
            connection = createConnection(url);
        } catch (IOException e) {}

        return connection;
    }

    /**
     * setChunkedStreamingMode(0) selects the default chunk length, so a request body is streamed
     * in chunks without a Content-Length header instead of being buffered first. This method does
     * not open the connection or send anything.
     */
    static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        connection.setChunkedStreamingMode(0);

        return connection;
    }

    /**
     * Blocking GET of "me". The body is parsed as a User whatever the status code, so an error
     * body becomes a User in which only fields with matching names are filled.
     */
    public static User me(Session session) {
        Response response = Request.executeConnectionAndWait(Request.newGraphPathRequest(session, ME, null));
        return new Gson().fromJson(response.getRawResponse(), User.class);
    }

    /**
     * Blocking. A POST to an existing journey id updates that journey. Returns null for any
     * status other than 200, so an error body never becomes a journey without an id.
     */
    public static Journey updateJourney(Session session, String journeyId, JSONObject params) {
        Response response = Request.executeConnectionAndWait(Request.newPostRequest(session, String.format(JOURNEY_ID, journeyId), params, null));
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) return null;
        return new Gson().fromJson(response.getRawResponse(), Journey.class);
    }

    public static void addJourneyAsync(Session session, JSONObject params, final LantalixCallback<Journey> callback) {
        // The add_first_day flag is written into the path string rather than into mParameters, so
        // it is sent unencoded ahead of any added parameters. Failures are dropped, because
        // onError is empty.
        Request request = Request.newPostRequest(session, String.format("%s?add_first_day=true", JOURNEY), params, new Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (callback != null) {
                        callback.onCompleted(new Gson().fromJson(response.getRawResponse(), Journey.class), response);
                    }
                }

                @Override
                public void onError(LantalixDataResult errResult) {

                }
            });
        request.executeAsync();
    }

    /**
     * An empty or null day id creates a day at journey/{id}/day; any other id updates
     * journey/{id}/day/{dayId}. For example, ids "j" and "" give "journey/j/day". The body is
     * parsed without checking the status code.
     */
    public static JourneyDay addOrUpdateJourneyDay(Session session, String journeyId, String journeyDayId, JSONObject params) {
        Response response = Request.executeConnectionAndWait(Request.newPostRequest(session,
                (TextUtils.isEmpty(journeyDayId) ? String.format(JOURNEY_DAY, journeyId) : String.format(JOURNEY_DAY_ID, journeyId, journeyDayId)),
                params, null));
        return new Gson().fromJson(response.getRawResponse(), JourneyDay.class);
    }

    public static boolean deleteJourneyDay(Session session, String journeyId, String journeyDayId) {
        // Success requires the parsed body's status to equal RESULT_OK. A 200 reply with any other
        // status still returns false.
        Response response = Request.executeConnectionAndWait(
                Request.newDeleteRequest(session, String.format(JOURNEY_DAY_ID, journeyId, journeyDayId), null));
        LantalixDataResult journeyResult = new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class);
        // An empty body (no connection) parses to null and counts as a failure.
        return journeyResult != null && LantalixDataResult.RESULT_OK.equals(journeyResult.status);
    }

    public static JourneyPlace createOrUpdateJourneyPlace(Session session, String journeyId, String journeyDayId, String journeyPlaceId, JSONObject params) {
        // A create goes to journey/{j}/day/{d}/place and an update goes to .../place/{placeId}.
        // "?jplace=true" is appended in both cases, so an update of place p gives
        // "journey/j/day/d/place/p?jplace=true". Only a 200 body is parsed; any other status
        // returns null.
        String placePath = String.format(JOURNEY_DAY_PLACE, journeyId, journeyDayId);
        Response response = Request.executeConnectionAndWait(Request.newPostRequest(session,
                (TextUtils.isEmpty(journeyPlaceId) ? placePath : String.format(JOURNEY_DAY_PLACE_ID, journeyId, journeyDayId, journeyPlaceId)) + "?jplace=true", params, null));
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return new Gson().fromJson(response.getRawResponse(), JourneyPlace.class);
        }
        return null;
    }

    public static boolean deleteJourneyPlace(Session session, String journeyId, String journeyPlaceId) {
        // This delete path has no day segment: it is journey/{journeyId}/place/{journeyPlaceId},
        // unlike the create and update paths. It uses the same success test as deleteJourneyDay.
        Response response = Request.executeConnectionAndWait(Request.newDeleteRequest(session, String.format("journey/%s/place/%s", journeyId, journeyPlaceId), null));
        LantalixDataResult journeyResult = new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class);
        return journeyResult != null && LantalixDataResult.RESULT_OK.equals(journeyResult.status);
    }

    public static void deleteJourneyAsync(Session session, String journeyId, final LantalixCallback<LantalixDataResult> callback) {
        // Sends DELETE journey/{id}. The callback hears only about a 200 reply, with the body
        // parsed as a LantalixDataResult.
        Request request = Request.newDeleteRequest(session, String.format(JOURNEY_ID, journeyId), new Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (callback != null) {
                        callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                    }
                }

                @Override
                public void onError(LantalixDataResult errResult) {

                }
            });
        request.executeAsync();
    }

    public static void feedbackAsync(Session session, String desc, int version, final LantalixCallback<LantalixDataResult> callback) {
        Request request = Request.newPostRequest(session, FEEDBACK, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        });
        // The body is built after the request object exists. The version is sent as a string, so
        // 42 becomes "42", and platform is always "android". A null desc is left out, because
        // JSONObject.put with a null value removes the key.
        JSONObject params = new JSONObject();
        try {
            params.put("desc", desc);
            params.put("platform", "android");
            params.put("version", Integer.toString(version));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // mData is assigned directly because this class owns the field. It must be in place before
        // executeAsync hands the request off.
        request.mData = params;
        request.executeAsync();
    }

    public static void findFbFriendsAsync(Session session, String accessToken, final LantalixCallback<UsersAutocompleteResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersAutocompleteResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // The caller's token is sent in the JSON body under access_token, not in the URL.
        Request request = Request.newPostRequest(session, ME_FIND_FB_FRIENDS, requestCallback);
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.mData = params;
        request.executeAsync();
    }

    public static void findEmailFriendAsync(Session session, String email, final LantalixCallback<User> callback) {
        // This is one of the three helpers whose onError forwards the parsed error body. The
        // caller therefore gets the server's error result for a non-200 reply that has a body.
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), User.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
                if (callback != null) {
                    callback.onError(errResult);
                }
            }
        };
        Request request = Request.newPostRequest(session, ME_FIND_EMAIL_FRIENDS, requestCallback);
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.mData = params;
        request.executeAsync();
    }

    public static void updateMeAsync(Session session, String displayName, final LantalixCallback<User> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), User.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // POSTs to "me" with only name in the body. The reply is parsed as a User.
        Request request = Request.newPostRequest(session, ME, requestCallback);
        JSONObject params = new JSONObject();
        try {
            params.put("name", displayName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.mData = params;
        request.executeAsync();
    }

    public static void updateProfilePictureAsync(Session session, Context context, Uri picUri, RectF bounds, final LantalixCallback<User> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), User.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };

        // The crop rectangle is sent as a nested bounds object with left, top, right and bottom as
        // numbers. A NaN or infinite coordinate makes JSONObject.put throw, and the catch then
        // leaves params without bounds.
        JSONObject params = new JSONObject();
        try {
            JSONObject rectObj = new JSONObject();
            rectObj.put("left", bounds.left);
            rectObj.put("top", bounds.top);
            rectObj.put("right", bounds.right);
            rectObj.put("bottom", bounds.bottom);
            params.put("bounds", rectObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A MultipartRequest sends the JSON params together with the one picture Uri. It is a
        // Request, so it starts with executeAsync and reports through runCallbacks like any other
        // request.
        MultipartRequest request = new MultipartRequest(session, context, ME, HttpMethod.POST, params, new Uri[] { picUri }, requestCallback);
        request.executeAsync();
    }

    public static void getJourneyAsync(Session session, String journeyId, boolean showAllDays, final LantalixCallback<Journey> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    // Text fields are unescaped before the caller sees the journey;
                    // unescapeJourney lists which fields.
                    Journey journey = new Gson().fromJson(response.getRawResponse(), Journey.class);
                    unescapeJourney(journey);
                    callback.onCompleted(journey, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
                if (callback != null) {
                    callback.onError(errResult);
                }
            }
        };
        // With showAllDays true the path is "journey/{id}?days=true&jplace=true". With false it is
        // just "journey/{id}", so neither days nor jplace is sent.
        Request request = Request.newGraphPathRequest(session, String.format("%s/%s%s", JOURNEY, journeyId, showAllDays ? ("?days=" + showAllDays + "&jplace=true") : ""), requestCallback);
        request.executeAsync();
    }

    public static void copyJourneyAsync(Session session, String journeyId, final LantalixCallback<Journey> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    Journey journey = new Gson().fromJson(response.getRawResponse(), Journey.class);
                    unescapeJourney(journey);
                    callback.onCompleted(journey, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
                if (callback != null) {
                    callback.onError(errResult);
                }
            }
        };
        // POSTs to journey/{id}/copy with no body. The reply is parsed as a Journey and unescaped
        // the same way as in getJourneyAsync.
        Request request = Request.newPostRequest(session, String.format("journey/%s/copy", journeyId), requestCallback);
        request.executeAsync();
    }

    public static SyncJourneyResult syncJourney(Session session, String journeyId, double lastUpdated) {
        // Blocking GET against the sync base. The double is joined into the path by string
        // concatenation, so Double.toString applies: 1500000000.0 appears as "1.5E9", while 1234.5
        // stays "1234.5".
        Request request = Request.newGraphPathRequest(session, String.format("journey2/%s", journeyId) + "?last_updated_time=" + lastUpdated + "&jplace=true", null);
        // This must come before executeConnectionAndWait, because the URL is built from mBaseUrl
        // only when the connection is made.
        request.mBaseUrl = Settings.SYNC_API;
        Response response = Request.executeConnectionAndWait(request);
        SyncJourneyResult jResult = new Gson().fromJson(response.getRawResponse(), SyncJourneyResult.class);
        unescapeJourney(jResult.journey);
        return jResult;
    }

    public static SyncJourneysResult syncJourneys(Session session, double from, double to, String cursor) {
        // since and to are written with Double.toString, the same format syncJourney uses. A
        // cursor is added only when it is non-empty, so from 1, to 2 and cursor "c" give
        // "journeys2?since=1.0&to=2.0&cursor=c".
        String query = "journeys2?since=" + Double.toString(from) + "&to=" + Double.toString(to);
        if (!TextUtils.isEmpty(cursor)) {
            query += "&cursor=" + cursor;
        }
        Request request = Request.newGraphPathRequest(session, query, null);
        request.mBaseUrl = Settings.SYNC_API;
        Response response = Request.executeConnectionAndWait(request);
        SyncJourneysResult jsResult = new Gson().fromJson(response.getRawResponse(), SyncJourneysResult.class);
        // Each journey in the returned page is unescaped in place before the result is returned.
        for (Journey journey : jsResult.results) {
            unescapeJourney(journey);
        }
        return jsResult;
    }

    public static void journeyLoadMore(Session session, String journeyId, String cursor, final LantalixCallback<Journey> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    Journey journey = new Gson().fromJson(response.getRawResponse(), Journey.class);
                    unescapeJourney(journey);
                    callback.onCompleted(journey, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // The cursor goes into the path unencoded, and a null cursor is written as the text "null"
        // by String.format.
        Request request = Request.newGraphPathRequest(session, String.format("%s/%s?cursor=%s", JOURNEY, journeyId, cursor), requestCallback);
        request.executeAsync();
    }

    public static void viewJourneyAsync(Session session, String journeyId) {
        // Fire-and-forget. With no callback, runCallbacks reports nothing, whatever the outcome.
        Request request = Request.newPostRequest(session, String.format(JOURNEY_VIEWS, journeyId), null);
        request.executeAsync();
    }

    public static void updateJourneyDayDescriptionAsync(Session session, String journeyId, String journeyDayId, int dayNumber, String desc, final LantalixCallback<JourneyDay> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), JourneyDay.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // POSTs to journey/{j}/day/{d} with only desc in the body. This is the same day path
        // addOrUpdateJourneyDay uses for an update.
        Request request = Request.newPostRequest(session, String.format(JOURNEY_DAY_ID, journeyId, journeyDayId), params, requestCallback);
        request.executeAsync();
    }

    public static void journeys(Session session, String userId, String cursor, final LantalixCallback<JourneysBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    JourneysBundle journeysBundle = new Gson().fromJson(response.getRawResponse(), JourneysBundle.class);
                    unescapeJourneyBundle(journeysBundle);
                    callback.onCompleted(journeysBundle, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // The path "user/{userId}/journeys?cursor=..." is built from USER and JOURNEYS. A null
        // cursor is sent as the text "null".
        Request request = Request.newGraphPathRequest(session, String.format("%s/%s/%s?cursor=%s", USER, userId, JOURNEYS, cursor), requestCallback);
        request.executeAsync();
    }

    public static void queryPosts(Session session, String userId, String cursor, final LantalixCallback<PostsBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PostsBundle postsBundle = new Gson().fromJson(response.getRawResponse(), PostsBundle.class);
                    unescapePostsBundle(postsBundle);
                    callback.onCompleted(postsBundle, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // USER_POSTS is formatted first with the user id, and a second format then appends the
        // cursor.
        Request request = Request.newGraphPathRequest(session, String.format("%s?cursor=%s", String.format(USER_POSTS, userId), cursor), requestCallback);
        request.executeAsync();
    }

    public static void queryNewerPosts(Session session, String userId, double lastUpdated, final LantalixCallback<PostsBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PostsBundle postsBundle = new Gson().fromJson(response.getRawResponse(), PostsBundle.class);
                    unescapePostsBundle(postsBundle);
                    callback.onCompleted(postsBundle, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // %f writes six decimals with a decimal point in any locale, e.g. 1.5 becomes "1.500000".
        Request request = Request.newGraphPathRequest(session, String.format(Locale.US, "%s?last_updated=%f", String.format(USER_POSTS, userId), lastUpdated), requestCallback);
        request.executeAsync();
    }

    /**
     * The unescape helpers rewrite text fields of parsed models in place with
     * DatabaseUtils.unescape. The bundle helpers walk their lists and delegate each item, so
     * callers see unescaped text without copying any model.
     */
    private static void unescapeJourneyBundle(JourneysBundle bundle) {
        for (Journey j : bundle.journeys) {
            unescapeJourney(j);
        }
    }

    private static void unescapePostsBundle(PostsBundle bundle) {
        for (Post p : bundle.results) {
            unescapePost(p);
        }
    }

    /**
     * A post's attached journey is unescaped as well. A null attachment is handled, because
     * unescapeJourney returns early on null.
     */
    private static void unescapePost(Post post) {
        if (post == null) {
            return;
        }
        post.description = DatabaseUtils.unescape(post.description);
        if (post.last_comment != null) {
            post.last_comment.content = DatabaseUtils.unescape(post.last_comment.content);
        }
        unescapeJourney(post.attachment);
    }

    /**
     * Covers the title, the description, the last comment, each day's desc and that day's places,
     * and the journey's own top-level places list. Null lists and a null last comment are skipped,
     * and places are handled both under days and at the top level.
     */
    private static void unescapeJourney(Journey j) {
        if (j == null) {
            return;
        }
        j.title = DatabaseUtils.unescape(j.title);
        j.description = DatabaseUtils.unescape(j.description);
        if (j.last_comment != null) {
            j.last_comment.content = DatabaseUtils.unescape(j.last_comment.content);
        }
        if (j.days != null) {
            for (JourneyDay day : j.days) {
                day.desc = DatabaseUtils.unescape(day.desc);
                if (day.places != null) {
                    for (JourneyPlace jp : day.places) {
                        jp.desc = DatabaseUtils.unescape(jp.desc);
                    }
                }
            }
        }
        if (j.places != null) {
            for (JourneyPlace jp : j.places) {
                jp.desc = DatabaseUtils.unescape(jp.desc);
            }
        }
    }

    /**
     * Blocking GET of photo/{id}, parsed without a status check.
     */
    public static Photo getPhoto(Session session, String photoId) {
        Response response = Request.executeConnectionAndWait(Request.newGraphPathRequest(session, String.format(PHOTO_ID, photoId), null));
        return new Gson().fromJson(response.getRawResponse(), Photo.class);
    }

    public static void getMessages(Session session, String cursor, final LantalixCallback<MessagesBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), MessagesBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {

            }
        };
        // The cursor is joined by concatenation, so a null cursor gives "me/messages?cursor=null".
        Request request = Request.newGraphPathRequest(session, MY_MESSAGES + "?cursor=" + cursor, requestCallback);
        request.executeAsync();
    }

    public static void updateJourneyPermission(Session session, String journeyId, int permission, final LantalixCallback<Journey> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), Journey.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("permission", permission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Permission, participant and title updates all POST to journey/{id}, the path
        // updateJourney also uses. Each sends only its own field in the body.
        Request request = Request.newPostRequest(session, String.format(JOURNEY_ID, journeyId), params, requestCallback);
        request.executeAsync();
    }

    public static void updateJourneyParticipants(Session session, String journeyId, User[] participants, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Only user ids are sent: users with ids "a" and "b" give {"participants":["a","b"]}. An
        // empty array sends an empty list.
        JSONArray participantsArr = new JSONArray();
        for (int i = 0; i < participants.length; ++i) {
            participantsArr.put(participants[i].id);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("participants", participantsArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = Request.newPostRequest(session, String.format(JOURNEY_ID, journeyId), params, requestCallback);
        request.executeAsync();
    }

    public static void updatePlaceOfPhotos(Session session, String journeyId, Photo[] photos, String placeId, final LantalixCallback<com.lantalix.model.Place> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), com.lantalix.model.Place.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Photo ids are sent under ids and the target place under place_id. A null placeId is left
        // out of the body by JSONObject.put.
        JSONArray photosArray = new JSONArray();
        for (int i = 0; i < photos.length; ++i) {
            photosArray.put(photos[i].id);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("ids", photosArray);
            params.put("place_id", placeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = Request.newPostRequest(session, String.format(JOURNEY_PHOTOS_PLACE, journeyId), params, requestCallback);
        request.executeAsync();
    }

    public static void removePhotosAsync(Session session, String journeyId, Photo[] photos, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        JSONArray photosArray = new JSONArray();
        for (int i = 0; i < photos.length; ++i) {
            photosArray.put(photos[i].id);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("ids", photosArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Async counterpart of deletePhotos, using the same path and body shape. The reply is
        // parsed as a LantalixDataResult instead of a boolean, and an empty array still sends a
        // request.
        Request request = Request.newPostRequest(session, String.format(JOURNEY_PHOTOS_DELETE, journeyId), params, requestCallback);
        request.executeAsync();
    }

    public static void updateJourneyTitle(Session session, String journeyId, String title, final LantalixCallback<Journey> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), Journey.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = Request.newPostRequest(session, String.format(JOURNEY_ID, journeyId), params, requestCallback);
        request.executeAsync();
    }

    public static void leaveJourney(Session session, String journeyId, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // POSTs to journey/{id}/leave with no body.
        Request request = Request.newPostRequest(session, String.format(JOURNEY_LEAVE, journeyId), requestCallback);
        request.executeAsync();
    }

    public static void getMyFriends(Session session, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // The four helpers for the user's own lists append the cursor by concatenation, so a null
        // cursor is sent as the text "null".
        Request request = Request.newGraphPathRequest(session, MY_FRIENDS + "?cursor=" + cursor, requestCallback);
        request.executeAsync();
    }

    public static void getMyFollowing(Session session, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newGraphPathRequest(session, MY_FOLLOWING + "?cursor=" + cursor, requestCallback);
        request.executeAsync();
    }

    public static void getMyFollowers(Session session, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newGraphPathRequest(session, MY_FOLLOWERS + "?cursor=" + cursor, requestCallback);
        request.executeAsync();
    }

    public static void friendsSuggestion(Session session, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newGraphPathRequest(session, MY_FRIENDS_SUGGESTION + "?cursor=" + cursor, requestCallback);
        request.executeAsync();
    }

    public static void getUserFriends(Session session, String userId, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // The cursor is joined into the format pattern before formatting, so it must not contain a
        // percent sign. Only the %s from USER_FRIENDS is filled, with userId.
        Request request = Request.newGraphPathRequest(session, String.format(USER_FRIENDS + "?cursor=" + cursor, userId), requestCallback);
        request.executeAsync();
    }

    public static void getUserFollowing(Session session, String userId, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Same rule as getUserFriends: the cursor becomes part of the format pattern.
        Request request = Request.newGraphPathRequest(session, String.format(USER_FOLLOWING + "?cursor=" + cursor, userId), requestCallback);
        request.executeAsync();
    }

    public static void getUserFollowers(Session session, String userId, String cursor, final LantalixCallback<UsersBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), UsersBundle.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Same rule as getUserFriends: the cursor becomes part of the format pattern.
        Request request = Request.newGraphPathRequest(session, String.format(USER_FOLLOWERS + "?cursor=" + cursor, userId), requestCallback);
        request.executeAsync();
    }

    public static UsersAutocompleteResult queryUsersByNameOrEmail(Session session, String query) {
        // Null or empty input returns null without a request. A query of only spaces passes this
        // check, is trimmed to "", and is then dropped by addQueryParameter, so that request goes
        // out with no q parameter.
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        Request request = Request.newGraphPathRequest(session, USERS_AUTOCOMPLETE, null);
        request.addQueryParameter("q", query.trim());
        Response response = Request.executeConnectionAndWait(request);
        // A non-200 reply returns null, the same result as an empty query.
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return new Gson().fromJson(response.getRawResponse(), UsersAutocompleteResult.class);
        }
        return null;
    }

    public static void getUser(Session session, String userId, final LantalixCallback<User> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), User.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newGraphPathRequest(session, String.format(USER_ID, userId), requestCallback);
        request.executeAsync();
    }

    public static void deleteCommentAsync(Session session, String commentId, final LantalixCallback<CommentResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), CommentResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        // Sends DELETE comment/{id}; the reply is parsed as a CommentResult.
        Request request = Request.newDeleteRequest(session, String.format(COMMENT_ID, commentId), requestCallback);
        request.executeAsync();
    }

    public static void addCommentAsync(Session session, String postId, String content, final LantalixCallback<CommentResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    CommentResult result = new Gson().fromJson(response.getRawResponse(), CommentResult.class);
                    // The returned last comment's content is unescaped before the caller sees it.
                    // Any exception raised here is caught and printed by runCallbacks.
                    result.last_comment.content = DatabaseUtils.unescape(result.last_comment.content);
                    callback.onCompleted(result, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        JSONObject params = new JSONObject();
        try {
            params.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // POSTs to comments/{postId} with the text under content.
        Request request = Request.newPostRequest(session, String.format(COMMENTS, postId), params, requestCallback);
        request.executeAsync();
    }

    public static void getCommentsAsync(Session session, String postId, String cursor, final LantalixCallback<CommentsBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    CommentsBundle bundle = new Gson().fromJson(response.getRawResponse(), CommentsBundle.class);
                    // Each comment's content is unescaped in place before the bundle is passed on.
                    for (Comment c : bundle.comments) {
                        c.content = DatabaseUtils.unescape(c.content);
                    }
                    callback.onCompleted(bundle, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        // COMMENTS is extended with "?cursor=%s", so one format fills postId and then the cursor,
        // as in "comments/p1?cursor=c2".
        Request request = Request.newGraphPathRequest(session, String.format(COMMENTS + "?cursor=%s", postId, cursor), requestCallback);
        request.executeAsync();
    }

    public static void follow(Session session, User user, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Follow and unfollow share user/{id}/follow and differ only in POST versus DELETE.
        // addFriend and unfriend work the same way on user/{id}/friends.
        Request request = Request.newPostRequest(session, String.format(USER_FOLLOW, user.id), requestCallback);
        request.executeAsync();
    }

    public static void unfollow(Session session, User user, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newDeleteRequest(session, String.format(USER_FOLLOW, user.id), requestCallback);
        request.executeAsync();
    }

    public static void addFriend(Session session, User user, final LantalixCallback<User> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), User.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newPostRequest(session, String.format(USER_FRIENDS, user.id), requestCallback);
        request.executeAsync();
    }

    public static void unfriend(Session session, User user, final LantalixCallback<User> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), User.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newDeleteRequest(session, String.format(USER_FRIENDS, user.id), requestCallback);
        request.executeAsync();
    }

    /**
     * The visible map area is sent as its south-west and north-east corners, with its centre as
     * location. For example, corners (1,2) and (3,4) give sw=1.000000,2.000000,
     * ne=3.000000,4.000000 and a centre of 2.000000,3.000000. The numbers use %f in Locale.US, so
     * the decimal separator is always a point.
     */
    public static void queryNearbyPlacesAsync(Session session, LatLngBounds bounds, int radius, String[] types, String pageToken, final LantalixCallback<PlacesResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PlacesResult results = new Gson().fromJson(response.getRawResponse(), PlacesResult.class);
                    callback.onCompleted(results, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        String query = String.format(Locale.US, PLACES_NEARBY + "?sw=%f,%f&ne=%f,%f&radius=%d&location=%f,%f", bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, radius, bounds.getCenter().latitude, bounds.getCenter().longitude);
        // Types are joined with "|", so {"cafe","bar"} adds "&types=cafe|bar". A null or empty
        // array adds nothing, and an empty page token adds no cursor.
        if (types != null && types.length > 0) {
            query +=  "&types=" + TextUtils.join("|", types);
        }

        if (!TextUtils.isEmpty(pageToken)) {
            query +=  "&cursor=" + pageToken;
        }

        Request request = Request.newGraphPathRequest(session, query, requestCallback);
        request.executeAsync();
    }

    public static void queryPlacesByText(Session session, String query, String pageToken, final LantalixCallback<PlacesResult> callback) {
        // Null or blank text never reaches the network. The callback gets an INVALID_REQUEST
        // result with an empty array and a null response, called directly on the caller's thread
        // rather than through the main-thread handler.
        if (query == null || TextUtils.isEmpty(query.trim())) {
            if (callback != null) {
                PlacesResult results = new PlacesResult();
                results.status = "INVALID_REQUEST";
                results.results = new GooglePlace[0];
                callback.onCompleted(results, null);
            }
            return;
        }
        String encodedText;
        try {
            // URLEncoder applies form encoding, so "new york" becomes "new+york". Encoding happens
            // here because the text goes into the path string, which getUrlForSingleRequest does
            // not encode.
            encodedText = URLEncoder.encode(query.trim(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A failure to encode is reported to the callback the same way as blank text.
            if (callback != null) {
                PlacesResult results = new PlacesResult();
                results.status = "INVALID_REQUEST";
                results.results = new GooglePlace[0];
                callback.onCompleted(results, null);
            }
            return;
        }

        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PlacesResult results = new Gson().fromJson(response.getRawResponse(), PlacesResult.class);
                    callback.onCompleted(results, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        String path = String.format(PLACES_TEXT_SEARCH + "?query=%s", encodedText);
        if (!TextUtils.isEmpty(pageToken)) {
            path += "&cursor=" + pageToken;
        }
        Request request = Request.newGraphPathRequest(session, path, requestCallback);
        request.executeAsync();
    }

    /**
     * Blocking GET of place/{id}; the body is parsed without checking the status.
     */
    public static com.lantalix.model.Place getPlace(Session session, String placeId) {
        Response response = Request.executeConnectionAndWait(Request.newGraphPathRequest(session, String.format(PLACE_ID, placeId), null));
        return new Gson().fromJson(response.getRawResponse(), com.lantalix.model.Place.class);
    }

    public static void getPlaceSuggestion(Session session, String placeId, String cursor, final LantalixCallback<PlacesBundle> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PlacesBundle results = new Gson().fromJson(response.getRawResponse(), PlacesBundle.class);
                    callback.onCompleted(results, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        Request request = Request.newGraphPathRequest(session, String.format(PLACE_SUGGESTION, placeId), requestCallback);
        // The cursor goes through addQueryParameter, so it is percent-encoded, unlike the cursors
        // joined by concatenation above.
        if (!TextUtils.isEmpty(cursor)) {
            request.addQueryParameter("cursor", cursor);
        }
        request.executeAsync();
    }

    public static void getPlaceItinerary(Session session, String placeId, String cursor, final LantalixCallback<ListItemResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    ListItemResult result = new Gson().fromJson(response.getRawResponse(), ListItemResult.class);
                    callback.onCompleted(result, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };

        Request request = Request.newGraphPathRequest(session, String.format(PLACE_ITINERARY, placeId), requestCallback);
        if (!TextUtils.isEmpty(cursor)) {
            request.addQueryParameter("cursor", cursor);
        }
        request.executeAsync();
    }

    public static com.lantalix.model.Place[] getPlaces(Session session, String[] placeIds) {
        // Empty input returns an empty array without a request.
        if (placeIds.length == 0) {
            return new com.lantalix.model.Place[0];
        }
        // Ids are joined with "|" into the path, so ["a","b"] requests "places?ids=a|b". The body
        // is parsed as a JSON array of places, with no status check.
        Response response = Request.executeConnectionAndWait(Request.newGraphPathRequest(session, PLACES + "?ids=" + TextUtils.join("|", placeIds), null));
        return new Gson().fromJson(response.getRawResponse(), com.lantalix.model.Place[].class);
    }

    public static void savePlaceAsync(Session session, String placeId, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Saving is a POST and unsaving a DELETE on the same place/{id}/save path.
        Request request = Request.newPostRequest(session, String.format(PLACE_SAVE, placeId), requestCallback);
        request.executeAsync();
    }

    public static void postPlaceReview(Session session, String placeId, int rating, String desc, final LantalixCallback<PlaceReview> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), PlaceReview.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // rating is sent as a JSON number and desc as a string; a null desc is omitted.
        JSONObject params = new JSONObject();
        try {
            params.put("rating", rating);
            params.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = Request.newPostRequest(session, String.format(PLACE_REVIEW, placeId), params, requestCallback);
        request.executeAsync();
    }

    public static void getJourneyPlaceReviewsAsync(Session session, String journeyId, String placeId, final LantalixCallback<PlaceReviewsResult> callback) {
        // An empty placeId returns without a request and without calling the callback, so the
        // caller gets no answer in that case.
        if (TextUtils.isEmpty(placeId)) {
            return;
        }
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PlaceReviewsResult reviews = new Gson().fromJson(response.getRawResponse(), PlaceReviewsResult.class);
                    callback.onCompleted(reviews, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newGraphPathRequest(session, String.format(JOURNEY_PLACE_REVIEWS, journeyId, placeId), requestCallback);
        request.executeAsync();
    }

    public static void getPlaceReviewsAsync(Session session, String placeId, boolean selfReview, boolean reference, final LantalixCallback<PlaceReviewsResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    PlaceReviewsResult reviews = new Gson().fromJson(response.getRawResponse(), PlaceReviewsResult.class);
                    callback.onCompleted(reviews, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newGraphPathRequest(session, String.format(PLACE_REVIEWS, placeId), requestCallback);
        // Both flags are always sent, as "true" or "false", because a Boolean is neither null nor
        // a CharSequence.
        request.addQueryParameter("self_review", selfReview);
        request.addQueryParameter("reference", reference);
        request.executeAsync();
    }

    public static void unsavePlaceAsync(Session session, String placeId, final LantalixCallback<LantalixDataResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = Request.newDeleteRequest(session, String.format(PLACE_SAVE, placeId), requestCallback);
        request.executeAsync();
    }

    public static void postBugreportAsync(Session session, String desc) {
        // There is no callback, so the outcome is never reported. The report text goes in the body
        // under report.
        Request request = newPostRequest(session, BUGREPORT, null);
        JSONObject params = new JSONObject();
        try {
            params.put("report", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.mData = params;
        request.executeAsync();
    }

    public static void likeAsync(Session session, String targetId, final LantalixCallback<LikeResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LikeResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Like and unlike share likes/{id} and differ only in POST versus DELETE.
        Request request = newPostRequest(session, String.format(LIKE, targetId), requestCallback);
        request.executeAsync();
    }

    public static void unlikeAsync(Session session, String targetId, final LantalixCallback<LikeResult> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), LikeResult.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        Request request = newDeleteRequest(session, String.format(LIKE, targetId), requestCallback);
        request.executeAsync();
    }

    public static void registerGcm(Session session, String regId, final LantalixCallback<Boolean> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    // The caller gets only a Boolean and a null response; the Boolean is true when
                    // status equals RESULT_OK. A Gson failure here happens later on the main
                    // thread and is caught in runCallbacks, not by the catch blocks below.
                    LantalixDataResult result = new Gson().fromJson(response.getRawResponse(), LantalixDataResult.class);
                    callback.onCompleted(LantalixDataResult.RESULT_OK.equals(result.status), null);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // type=json is part of the path, and the registration id goes in the body.
        Request request = newPostRequest(session, GCM_REGISTER + "?type=json", requestCallback);
        JSONObject params = new JSONObject();
        try {
            params.put("regid", regId);
            // Sending happens inside the try block, so if building the body throws, no request is
            // made.
            request.mData = params;
            request.executeAsync();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public static Photo uploadPhoto(Session session, Context context, String photoId, Photo photo) {
        // Blocking multipart upload of the file at photo.local_url to upload/photo/{photoId}, with
        // an empty JSON part and no callback. The reply is parsed as a Photo without a status
        // check.
        Uri uri = Uri.parse(photo.local_url);
        JSONObject params = new JSONObject();
        MultipartRequest request = new MultipartRequest(session, context, String.format(PHOTO_UPLOAD, photoId), HttpMethod.POST, params, new Uri[] { uri }, null);
        Response response = Request.executeConnectionAndWait(request);
        return new Gson().fromJson(response.getRawResponse(), Photo.class);
    }

    public static Photo createOrUpdatePhoto(Session session, String journeyId, Photo photo) {
        JSONObject params = new JSONObject();
        try {
            // Null fields are left out of the body by JSONObject.put.
            params.put("place_id", photo.place_key);
            params.put("desc", photo.description);
            params.put("highlight", photo.highlight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A photo with an empty id is created at journey/{j}/photos; one with an id is updated at
        // journey/{j}/photos/{id}. Any status other than 200 returns null.
        String path = String.format(JOURNEY_PHOTOS, journeyId);
        Response response = Request.executeConnectionAndWait(Request.newPostRequest(session,
                (TextUtils.isEmpty(photo.id) ? path : String.format(JOURNEY_PHOTOS_ID, journeyId, photo.id)),
                params, null));
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return new Gson().fromJson(response.getRawResponse(), Photo.class);
        }
        return null;
    }

    public static boolean updatePhotos(Session session, String journeyId, Photo[] photos) {
        // An empty array returns true without a request.
        if (photos.length == 0) {
            return true;
        }
        JSONObject params = new JSONObject();
        try {
            JSONArray photosArr = new JSONArray();
            // Each photo becomes an object with id, place_id, desc and highlight inside one photos
            // array, so a single request updates every photo passed in.
            for (Photo photo : photos) {
                JSONObject photoObj = new JSONObject();
                photoObj.put("id", photo.id);
                photoObj.put("place_id", photo.place_key);
                photoObj.put("desc", photo.description);
                photoObj.put("highlight", photo.highlight);
                photosArr.put(photoObj);
            }
            params.put("photos", photosArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response response = Request.executeConnectionAndWait(Request.newPostRequest(session, String.format(JOURNEY_PHOTOS_UPDATE, journeyId), params, null));
        // The body is read as a JSON boolean without a status check, unlike deletePhotos, which
        // returns false for any non-200 reply.
        return new Gson().fromJson(response.getRawResponse(), Boolean.class);
    }

    /**
     * An empty array returns true without a request. A failed request returns false; otherwise the
     * result is read as a JSON boolean from the body.
     */
    public static boolean deletePhotos(Session session, String journeyId, Photo[] photos) {
        if (photos.length == 0) {
            return true;
        }
        JSONArray photoArr = new JSONArray();
        // Only ids are sent, for example {"ids":["p1","p2"]}. This is the same path and body that
        // removePhotosAsync uses.
        for (int i = 0; i < photos.length; ++i) {
            photoArr.put(photos[i].id);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("ids", photoArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response response = Request.executeConnectionAndWait(Request.newPostRequest(session, String.format(JOURNEY_PHOTOS_DELETE, journeyId), params, null));
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        return new Gson().fromJson(response.getRawResponse(), Boolean.class);
    }

    public static void addGooglePlaceAsync(Session session, final com.lantalix.model.Place place, final LantalixCallback<com.lantalix.model.Place> callback) {
        Callback requestCallback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(new Gson().fromJson(response.getRawResponse(), com.lantalix.model.Place.class), response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        };
        // Place fields are copied into the body, with loc nested as lat and lng. Null string
        // fields are omitted by JSONObject.put.
        JSONObject params = new JSONObject();
        try {
            params.put("name", place.name);
            JSONObject loc = new JSONObject();
            loc.put("lat", place.loc.lat);
            loc.put("lng", place.loc.lng);
            params.put("loc", loc);
            params.put("formatted_address", place.formatted_address);
            params.put("country_code", place.country_code);
            params.put("url", place.url);
            params.put("phone", place.phone);
            params.put("postal_code", place.postal_code);
            params.put("gmap_place_id", place.gmap_place_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // POSTs to the places path; the reply is parsed as a Place.
        Request request = Request.newPostRequest(session, PLACES, params, requestCallback);
        request.executeAsync();
    }

    public static void queryFeed(Session session, String cursor, final LantalixCallback<PostsBundle> callback) {
        Request request = Request.newGraphPathRequest(session, FEED, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    // Each post and its attached journey are unescaped before the caller sees
                    // them.
                    PostsBundle postsBundle = new Gson().fromJson(response.getRawResponse(), PostsBundle.class);
                    unescapePostsBundle(postsBundle);
                    callback.onCompleted(postsBundle, response);
                }
            }

            @Override
            public void onError(LantalixDataResult errResult) {
            }
        });
        // GET of feed with an optional cursor. types is always "journey|ad", and because it goes
        // through addQueryParameter its "|" is percent-encoded as %7C. getPlaces, by contrast,
        // puts a raw "|" into its path.
        if (!TextUtils.isEmpty(cursor)) {
            request.addQueryParameter("cursor", cursor);
        }
        request.addQueryParameter("types", "journey|ad");
        request.executeAsync();
    }

}
