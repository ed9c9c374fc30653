/*
 * A retained fragment with no view loads one journey for its host activity, keeps it in mJourney
 * and applies the host's edits to it through JourneyHelper. On each attach it reads the activity's
 * intent to view, copy or open a journey. Loading tries the local store first and the server
 * second, and the successful paths end in onLoaded, which derives a few fields and reports to the
 * host through JourneyTaskCallbacks. Once a journey has been loaded, a ContentObserver on the
 * journeys content URI reloads it from the store when it changes, waiting until the fragment is
 * resumed. Edit methods change mJourney in place, persist through the helper, and recompute day
 * dates and per-place arrival times and directions; the host activity must implement
 * JourneyTaskCallbacks.
 */
package com.lantalix.journey;

import static com.lantalix.util.LogUtils.LOGD;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.graph.Session;
import com.lantalix.model.DirectionDetail;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.model.User;
import com.lantalix.provider.JourneyContract;
import com.lantalix.sync.SyncHelper;
import com.lantalix.ui.widget.JourneyDataProvider;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.JourneyHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also serves as the JourneyDataProvider for the host, exposing the held journey and whether the
 * current account may edit it.
 */
public class JourneyTaskFragment extends Fragment implements JourneyDataProvider {

    private static final String ARG_INTENT = "arg_intent";
    private static final String TAG =
            JourneyTaskFragment.class.getSimpleName();
    /**
     * The journey the host shows; onLoaded replaces it, while edit methods mutate the same object,
     * so object identity decides what onLoaded later sees as unchanged.
     */
    protected Journey mJourney;
    /**
     * The host activity, set in onAttach and nulled in onDetach; every call through it is guarded
     * because async results can arrive while detached.
     */
    protected JourneyTaskCallbacks mCallbacks;
    /**
     * At most one observer exists: registerObserver creates it only while this is null, and
     * onDetach unregisters it and resets it so a later attach can register a fresh one.
     */
    private ContentObserver mJourneyObserver;
    private JourneyHelper mHelper;
    private static final int EXPECTED_PHOTO_COUNT_PER_ROW = 3;
    /**
     * Set by the observer when a change arrives while not resumed; onResume clears it and runs the
     * deferred reload once.
     */
    private boolean mIsDataChanged = false;
    /**
     * Read once per attach; isEditable uses it, while onLoaded reads the account again on its own.
     */
    private User mCurrentUser;
    /**
     * Lives as long as the retained instance, so a host recreated with the same copy intent does
     * not start a second server copy.
     */
    private boolean mCopied;

    /**
     * Stores the intent in the arguments bundle; loading itself is driven by the attaching
     * activity's own intent in onAttach.
     */
    public static JourneyTaskFragment newInstance(Intent intent) {
        JourneyTaskFragment f = new JourneyTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_INTENT, intent);
        f.setArguments(args);
        return f;
    }

    /**
     * Runs on every attach, including after a configuration change of the retained instance, so
     * each attach reloads the journey. The host type is checked before the cast so a wrong host
     * fails with a clear message; the helper is built from the application context, which outlives
     * any single activity.
     */
    @Override
    public void onAttach(Activity activity) {
        LOGD(TAG, "onAttach(Activity)");
        super.onAttach(activity);
        if (!(activity instanceof JourneyTaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        mCurrentUser = AccountUtils.getCurrentUser(activity);
        mCallbacks = (JourneyTaskCallbacks) activity;
        mHelper = new JourneyHelper(activity.getApplicationContext());
        handleIntent(activity, activity.getIntent());
    }

    /**
     * Because the instance is retained, mJourney, mCopied and the other fields survive a recreated
     * activity, and onAttach runs again with the new one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate(Bundle)");
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);


    }

    @Override
    public void onResume() {
        // Runs any reload that the observer deferred while the fragment was not resumed, clearing
        // the flag first so it runs once.
        super.onResume();
        LOGD(TAG, "onPostResume mIsDataChanged=" + mIsDataChanged);
        if (mIsDataChanged) {
            mIsDataChanged = false;
            notifyDataChanged();
        }
    }

    /**
     * Nulling the callbacks makes late async results skip the host; the observer is unregistered
     * so it cannot fire into a detached fragment.
     */
    @Override
    public void onDetach() {
        LOGD(TAG, "onDetach");
        super.onDetach();

        mCallbacks = null;
        if (mJourneyObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mJourneyObserver);
            mJourneyObserver = null;
        }
    }

    @Override
    public void onDestroy() {
        LOGD(TAG, "onDestroy()");
        super.onDestroy();

    }


    /**
     * Chooses how to load by intent action: a view URI, a copy request, or a plain journey id
     * extra for any other action.
     */
    private void handleIntent(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        String action = intent.getAction();
        LOGD(TAG, "handleIntent action=" + action);
        if (Intent.ACTION_VIEW.equals(action)) {
            // The id is the second path segment, for example a path of /journeys/abc gives
            // segments [journeys, abc] and the id abc; a URI with fewer than two segments would
            // throw here.
            List<String> pathSegments = intent.getData().getPathSegments();
            final String journeyId = pathSegments.get(1);
            loadJourneyById(journeyId);

        } else if (JourneyActivity.ACTION_COPY_JOURNEY.equals(action)) {
            String journey_id = intent.getStringExtra(JourneyActivity.EXTRA_COPY_JOURNEY_ID);
            // A retained fragment attached again (the screen recreated) reloads the copy it made
            // instead of copying again.
            if (!mCopied) {
                mCopied = true;
                copyJourney(context, journey_id);
            } else if (mJourney != null) {
                loadJourneyById(mJourney.id);
            }
        } else {
            String journey_id = intent.getStringExtra(JourneyActivity.EXTRA_JOURNEY_ID);
            loadJourneyById(journey_id);
        }
    }

    /**
     * Local-first load: a stored journey is shown at once and a pull sync is requested to refresh
     * it; otherwise the server decides whether the journey is synced locally or only shown.
     */
    private void loadJourneyById(final String journeyId) {
        // First searches local database for cached journey.
        mHelper.getJourneyAsync(journeyId, new JourneyHelper.JourneyCallback() {
            @Override
            public void onCompleted(final Journey journey) {
                final Context context = getContext();
                if (context == null) {
                    return;
                }
                if (journey != null) {
                    // Returns local content of the journey.
                    registerObserver(getActivity(), journey);
                    // A positive timestamp means the stored copy has been synced and is shown as
                    // is.
                    if (journey.last_updated_timestamp > 0) {
                        onLoaded(journey);
                    } else {
                        // The journey's updated time is not synchronized, so it is
                        // only shown when it already has at least one day.
                        mJourney = journey;
                        // With no days it is held in mJourney but not reported, so the host waits
                        // for the sync; a later onLoaded then sees it as the old journey.
                        if (mJourney.days.length > 0) {
                            onLoaded(journey);
                        }
                    }

                    // Also starts a request to update its content.
                    SyncHelper.requestPullJourneyData(context, journeyId);
                } else {
                    // Get journey from remote server.
                    Request.getJourneyAsync(Request.getSession(context),
                            journeyId, false, new Request.LantalixCallback<Journey>() {
                                // For an owner or participant nothing is shown yet: the observer
                                // is registered and the sync requested, and when the observer
                                // fires while mJourney is still null it calls loadJourneyById
                                // again, which now finds the stored copy.
                                @Override
                                public void onCompleted(Journey journey, Response response) {
                                    if (journey == null) {
                                        // journey is null here, so the host is told the load
                                        // failed.
                                        onLoaded(journey);
                                    } else if (journey.is_owner || journey.is_participant) {
                                        // If user is owner or participant, sync it locally.
                                        registerObserver(getContext(), journey);
                                        SyncHelper.requestPullJourneyData(context, journeyId);
                                    } else {
                                        // Otherwise loads it from the server.
                                        pullJourneyFromServer(journeyId);
                                    }
                                }

                                @Override
                                public void onError(LantalixDataResult error) {
                                    // Any request error is reported to the host as a null journey.
                                    onLoaded(null);
                                }
                            });
                }
            }
        });
    }

    /**
     * Asks the server to copy the journey, then loads the new copy through pullJourneyFromServer
     * using the id the server returned. The analytics event is sent when the request starts,
     * whatever its outcome.
     */
    private void copyJourney(Context context, String journey_id) {
        Request.copyJourneyAsync(Request.getSession(context), journey_id,
                new Request.LantalixCallback<Journey>() {
                    @Override
                    public void onCompleted(Journey journey, Response response) {
                        pullJourneyFromServer(journey.id);
                    }

                    @Override
                    public void onError(LantalixDataResult error) {
                        onLoaded(null);
                    }
                });
        AnalyticsHelper.send("journey", "click",
                "convert to journey");
    }

    /**
     * Fetches the full journey, passing true unlike the first remote lookup in loadJourneyById,
     * and branches on access: owners and participants get it saved and reloaded from the store,
     * others see it in memory only.
     */
    private void pullJourneyFromServer(final String journeyId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final Session session = Request.getSession(context);
        Request.getJourneyAsync(session,
                journeyId, true, new Request.LantalixCallback<Journey>() {
                    @Override
                    public void onCompleted(Journey journey, Response response) {
                        if (journey == null) {
                            onLoaded(null);
                        } else if (journey.is_owner || journey.is_participant) {
                            // If user is owner of the journey,
                            // save it locally.
                            mHelper.saveJourney(journey,
                                    new JourneyHelper.JourneyCallback() {
                                @Override
                                public void onCompleted(Journey journey) {
                                    // Re-reading after the save hands onLoaded the journey as the
                                    // store returns it, so later observer reloads start from the
                                    // same form.
                                    mHelper.getJourneyAsync(journey.id,
                                            new JourneyHelper.JourneyCallback() {
                                        @Override
                                        public void onCompleted(Journey savedJourney) {
                                            onLoaded(savedJourney);
                                        }
                                    });
                                }
                            });
                            // This broadcast goes out as soon as the save has been started, not
                            // from its completion callback, and is skipped when detached.
                            if (getContext() != null) {
                                Intent intent = new Intent(
                                        ContextUtils.ACTION_NEWER_DATA);
                                getContext().sendBroadcast(intent);
                            }
                        } else {
                            // If user does not have access to journey,
                            // it is shown without persisting in local database.
                            onLoaded(journey);

                            // Reports the view of the journey.
                            Request.viewJourneyAsync(session, journey.id);
                        }

                    }

                    @Override
                    public void onError(LantalixDataResult error) {
                        onLoaded(null);
                    }
                });
    }

    /**
     * Central sink for every load: null means the load failed or the journey is gone, and the host
     * still receives onJourneyLoaded(null). A non-null journey gets its parsed starting time, its
     * departure place and its access flags filled before the host sees it.
     */
    protected void onLoaded(Journey journey) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // The previous journey is kept only to decide whether the itinerary changed.
        Journey oldJourney = mJourney;
        mJourney = journey;

        if (mJourney != null) {
            if (!TextUtils.isEmpty(journey.starting_time)) {
                try {
                    // On a parse failure startingTime keeps whatever value the journey object
                    // already held.
                    journey.startingTime =
                            DateTimeUtils.sDateTimeFormat.parse(journey.starting_time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (journey.days.length > 0 && journey.days[0].places.length > 0) {
                // The departure place is the first place of the first day; a journey whose first
                // day has no places gets null even if later days have places.
                journey.departurePlace = journey.days[0].places[0];
            } else {
                journey.departurePlace = null;
            }

            User user = AccountUtils.getCurrentUser(getContext());
            // Access flags are recomputed from the current account, overriding whatever the server
            // or store set.
            journey.is_owner = journey.owner.id.equals(user.id);
            journey.is_participant = DatabaseUtils.containsUser(journey.participants, user);
        }
        if (mCallbacks != null) {
            mCallbacks.onJourneyLoaded(journey);
        }

        // Check whether journey itinerary is changed and
        // notify parent activity to update dependent UI elements such as map.
        if (journey != null
                && (oldJourney == null || checkIfChanged(journey, oldJourney))) {
            fillJourneyDetail(journey);
            if (mCallbacks != null) {
                mCallbacks.onItineraryChanged();
            }
        }

        if (context == null) {
            return;
        }

        if (journey != null) {
            // Does nothing when an observer is already registered, so repeated loads keep the
            // first one.
            registerObserver(getActivity(), journey);

            // Fetch additional information like likes or comments.
            Request.getJourneyAsync(Request.getSession(context),
                    journey.id, false, new Request.LantalixCallback<Journey>() {
                        @Override
                        public void onCompleted(Journey journey, Response response) {
                            if (mJourney != null && journey != null) {
                                mJourney.is_like = journey.is_like;
                                mJourney.num_likes = journey.num_likes;
                                mJourney.num_comments = journey.num_comments;
                                mJourney.last_comment = journey.last_comment;
                                mJourney.photos = journey.photos;
                                mJourney.map_preview_url = journey.map_preview_url;
                                if (mCallbacks != null) {
                                    mCallbacks.onJourneyLoaded(mJourney);
                                }
                            }
                        }

                        @Override
                        public void onError(LantalixDataResult error) {

                        }
                    });

        }

    }

    /**
     * Reloads the held journey from the store by its id; dates and directions are filled before
     * onLoaded, so the host receives a complete journey.
     */
    private void notifyDataChanged() {
        LOGD(TAG, "notifyDataChanged");
        if (mJourney == null) {
            return;
        }
        mHelper.getJourneyAsync(mJourney.id, new JourneyHelper.JourneyCallback() {
            @Override
            public void onCompleted(Journey journey) {
                if (getContext() == null) {
                    return;
                }
                // A journey gone from the store is reported as null, so the host says so and closes.
                if (journey == null) {
                    onLoaded(null);
                    return;
                }
                fillJourneyDetail(journey);
                onLoaded(journey);
                // The reloaded journey is new objects: the list is redrawn from them even when the
                // itinerary is unchanged, or it keeps showing the old ones.
                if (mCallbacks != null) {
                    mCallbacks.onItineraryChanged();
                }
            }
        });
    }

    /**
     * Registers one observer for the whole journeys URI and its descendants. The Handler binds to
     * the looper of the registering thread, where onChange is then delivered; the journey captured
     * here is the one from the first registration and is used only while nothing is loaded.
     */
    private void registerObserver(Context context, final Journey journey) {
        if (context == null || journey == null) {
            return;
        }
        if (mJourneyObserver == null && !isDetached()) {
            // Register an observer to listen to any modification to the journey
            // so that it could refresh UI automatically.
            mJourneyObserver = new ContentObserver(
                    new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // The older single-argument callback is routed to the URI version with a null
                    // URI.
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    LOGD(TAG, "onChange uri=" + uri);
                    // When nothing is loaded the observed journey is loaded and control falls
                    // through, where notifyDataChanged returns at once while mJourney is still
                    // null. When a journey is loaded, only a URI whose journey id equals its
                    // client_id goes on to the reload.
                    if (mJourney == null) {
                        // No journey is loaded yet, so loads the observed one.
                        loadJourneyById(journey.id);
                    } else if (TextUtils.isEmpty(mJourney.client_id)
                            || !mJourney.client_id.equals(
                            JourneyContract.Journeys.getJourneyId(uri))) {
                        // This change is not related to this journey.
                        return;
                    }
                    // Reloads now while resumed; otherwise only the flag is set, and several
                    // changes before resume collapse into one reload.
                    if (isResumed()) {
                        notifyDataChanged();
                    } else {
                        // Wait until activity is resumed.
                        mIsDataChanged = true;
                    }
                }
            };

            context.getContentResolver().registerContentObserver(
                    JourneyContract.Journeys.CONTENT_URI, true, mJourneyObserver);
        }
    }

    /**
     * Counts days inclusively: if diffDays reports 2 between the two dates, the result is 3.
     */
    private static int calculateDayCount(Date from, Date to) {
        int diffInDays = DateTimeUtils.diffDays(from, to);
        return diffInDays + 1;
    }

    /**
     * This and the update methods below need a loaded journey, since they dereference mJourney
     * directly.
     */
    public void removeJourney() {
        mHelper.removeJourney(mJourney);
    }

    public void updateTitle(String title) {
        // The held journey is changed first so the host sees the new value before the store
        // finishes.
        mJourney.title = title;
        mHelper.updateTitle(mJourney, title);
    }

    public void updateParticipants(User[] participants) {
        mJourney.participants = participants;
        mHelper.updateParticipants(mJourney, participants);
    }

    public void updatePermission(int privacy) {
        mJourney.permission = privacy;
        mHelper.updatePermission(mJourney);
    }

    /**
     * A null date clears startingTime but leaves the starting_time text as it was. Day dates are
     * recomputed and the host is told before the starting time is persisted.
     */
    protected void updateDepartureTime(Date date) {
        mJourney.startingTime = date;
        if (mJourney.startingTime != null) {
            mJourney.starting_time =
                    DateTimeUtils.sDateTimeFormat.format(mJourney.startingTime);
        }
        updateDayDates(mJourney);

        if (mCallbacks != null) {
            mCallbacks.onItineraryChanged();
        }

        // Save the starting date.
        mHelper.updateStartingTime(mJourney);

    }

    /**
     * Passes true for a single day and false for several; it needs at least one day, since an
     * empty call reads days[0].
     */
    protected void saveDay(JourneyDay... days) {
        if (days.length > 1) {
            mHelper.saveDays(mJourney, false, days);
        } else {
            mHelper.saveDays(mJourney, true, days[0]);
        }
    }

    /**
     * Persists only the order values; swapDays has already swapped them in memory.
     */
    protected void onSwappedDays(JourneyDay day1, JourneyDay day2) {
        mHelper.updateDayOrders(day1, day2);
    }

    protected void saveDayDescription(JourneyDay day) {
        mHelper.updateDayDescription(mJourney, day, day.desc);
    }

    public void savePlace(JourneyPlace place) {
        mHelper.savePlace(mJourney, place);
    }

    protected void savePlaces(JourneyPlace[] places) {
        mHelper.savePlaces(mJourney, places);
    }

    /**
     * Collects photos day by day in day order, skipping days without photos; photos held on the
     * journey itself are not included.
     */
    public ArrayList<Photo> getAllPhotos() {
        ArrayList<Photo> photoList = new ArrayList<>();
        for (JourneyDay day : mJourney.days) {
            if (day.photos != null) {
                photoList.addAll(Arrays.asList(day.photos));
            }
        }
        return photoList;
    }

    /**
     * Fetches the next page using the held cursor and stores the returned cursor and more flag for
     * the following page.
     */
    public void loadMore() {
        Request.journeyLoadMore(Request.getSession(getActivity()),
                mJourney.id, mJourney.cursor,
                new Request.LantalixCallback<Journey>() {
                    @Override
                    public void onCompleted(Journey data, Response response) {
                        mJourney.more = data.more;
                        mJourney.cursor = data.cursor;
                        // New days go after the held ones, for example 5 held days plus 3 returned
                        // gives an array of 8 with the new days at indexes 5 to 7.
                        JourneyDay[] newDays = new JourneyDay[mJourney.days.length
                                + data.days.length];
                        System.arraycopy(mJourney.days, 0, newDays, 0, mJourney.days.length);
                        System.arraycopy(data.days, 0, newDays,
                                mJourney.days.length, data.days.length);
                        mJourney.days = newDays;

                        if (mCallbacks != null) {
                            mCallbacks.onLoadMoreComplete();
                        }
                        // The days were appended to the held journey itself, so onLoaded sees no
                        // change: the dates and directions are recomputed and the host told here.
                        fillJourneyDetail(mJourney);
                        onLoaded(mJourney);
                        if (mCallbacks != null) {
                            mCallbacks.onItineraryChanged();
                        }
                    }

                    @Override
                    public void onError(LantalixDataResult error) {

                    }
                });
    }

    /**
     * Called to report journey detail is loaded.
     */
    public interface JourneyTaskCallbacks {
        /**
         * Receives the journey after each load or merge, or null when loading failed or the
         * journey is gone.
         */
        void onJourneyLoaded(Journey journey);

        /**
         * Told when dates, times or directions have been recomputed, so views that depend on the
         * itinerary can redraw.
         */
        void onItineraryChanged();

        /**
         * Called once a page from loadMore has been appended, before the itinerary is recomputed.
         */
        void onLoadMoreComplete();
    }

    /**
     * Check whether itinerary is changed.
     */
    private boolean checkIfChanged(Journey newJourney, Journey oldJourney) {
        // Walks days and places pairwise by index and returns true at the first difference: a day
        // or place count, a day or place by equals, a place description, or a photo count. For
        // example, same days and places but one edited description gives true.
        if (newJourney == null || oldJourney == null) {
            return true;
        }
        if (newJourney.days.length != oldJourney.days.length) {
            return true;
        }

        for (int i = 0; i < newJourney.days.length; i++) {
            JourneyDay oldDay = oldJourney.days[i];
            JourneyDay newDay = newJourney.days[i];
            if (!oldDay.equals(newDay)) {
                return true;
            }
            if (oldDay.places.length != newDay.places.length) {
                return true;
            }
            for (int j = 0; j < oldDay.places.length; j++) {
                JourneyPlace newPlace = newDay.places[j];
                JourneyPlace oldPlace = oldDay.places[j];

                if (!newPlace.equals(oldPlace)) {
                    return true;
                }

                // The length test only short-cuts; equals alone decides, and a null desc on either
                // place would throw.
                if (newPlace.desc.length() != oldPlace.desc.length()
                        || !newPlace.desc.equals(oldPlace.desc)) {
                    return true;
                }

                // Photo counts are compared only when both places have a photo array; one null and
                // one not is not a change.
                if (newPlace.photos != null && oldPlace.photos != null
                        && newPlace.photos.length != oldPlace.photos.length) {
                    return true;
                }


            }
        }

        return false;
    }

    /**
     * Dates come first, then times and directions, which do not depend on the dates.
     */
    protected void fillJourneyDetail(Journey journey) {
        // Updates the date.
        updateDayDates(journey);

        // Calculates starting times and directions.
        updateDirections(journey);
    }

    /**
     * Day titles come from getDateString, which reads mJourney's starting time rather than the
     * passed journey's, so both must be the same object for the dates to match it. Day 1 gets the
     * start date, day 2 the next date, and so on.
     */
    public void updateDayDates(Journey journey) {
        final Date today = new Date();
        // Sets the date title for each day.
        for (int i = 0; i < journey.days.length; i++) {
            JourneyDay day = journey.days[i];
            day.dateString = getDateString(i + 1);
            if (TextUtils.isEmpty(day.dateString)) {
                // If date string is not set, set title from day order.
                day.dateString = String.format(getString(R.string.title_number_of_days), i + 1);
            }

            if (!TextUtils.isEmpty(journey.starting_time)) {
                Date startingDate = DateTimeUtils.parse(
                        mJourney.starting_time, DateTimeUtils.sDateFormat);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startingDate);
                calendar.add(Calendar.DATE, i + 1);
                Date nextDay = calendar.getTime();
                int compare = today.getTime() > nextDay.getTime() ? 1 :
                        (today.getTime() < nextDay.getTime() ? -1 : 0);

            }

        }
    }

    /**
     * Fills out calendar times and direction intervals.
     */
    public void updateDirections(Journey journey) {

        // Times run per day from 8:00 on the current date: a place with its own arrival resets the
        // clock, others get the running clock as their auto arrival, and each place then adds its
        // duration in minutes and its route duration in seconds. For example, 8:00 plus 60 minutes
        // and a 1800 second route gives the next place 9:30.
        JourneyPlace previousPlace = null;
        // Always use 8:00 as an automatic starting time for rendering timeframe.
        Calendar timeCalendar = null;

        // previousPlace is not reset per day, so the last place of one day is given directions
        // toward the first place of the next.
        for (int i = 0; i < journey.days.length; i++) {
            JourneyDay day = journey.days[i];
            timeCalendar = Calendar.getInstance();
            timeCalendar.set(Calendar.HOUR_OF_DAY, 8);
            timeCalendar.set(Calendar.MINUTE, 0);
            timeCalendar.set(Calendar.SECOND, 0);   // not the clock's seconds, which would shift times

            // Calculate auto timeframe if it is first place of the day or previous place has valid directions.
            boolean canCalculate = true;
            for (JourneyPlace place : day.places) {
                // An hour above -1 marks an arrival the user set; it resets the clock and makes
                // later auto times valid again.
                if (place.time_frame.arrival_hour > -1) {
                    timeCalendar.set(Calendar.HOUR_OF_DAY, place.time_frame.arrival_hour);
                    timeCalendar.set(Calendar.MINUTE, place.time_frame.arrival_minute);
                    timeCalendar.set(Calendar.SECOND, 0);
                    canCalculate = true;
                } else if (canCalculate) {
                    // Try to update timeframe.
                    place.time_frame.timeFrameText = "";
                    place.time_frame.auto_arrival_hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
                    place.time_frame.auto_arrival_minute = timeCalendar.get(Calendar.MINUTE);

                } else {
                    // Clear off timeframe as to no display.
                    place.time_frame.timeFrameText = null;
                    place.time_frame.auto_arrival_hour = -1;
                    place.time_frame.auto_arrival_minute = -1;
                }

                // Add duration time.
                timeCalendar.add(Calendar.SECOND, place.time_frame.duration * 60);


                // Without a known route the travel time is missing, so later places of the day get
                // no auto time until one with a set arrival.
                if (place.directions.route == null
                        || place.directions.route.not_found) {
                    // Route is missing or not found, so no travel time is known.
                    canCalculate = false;
                } else {
                    timeCalendar.add(Calendar.SECOND,
                            place.directions.route.duration.value);
                }
                if (previousPlace != null) {
                    // Check if place is movable.
                    updateDirection(previousPlace, place);
                }

                previousPlace = place;
            }
        }
        // The journey's last place leads nowhere, whatever it led to before a delete or a move.
        if (previousPlace != null) {
            previousPlace.directions.isAbleToCalculate = false;
        }
    }

    /**
     * Assigns directions to be displayed with its origin place.
     */
    private void updateDirection(JourneyPlace from, JourneyPlace to) {
        // Decides whether a route can be shown from one place to the next and keeps a held route
        // only when it still leads to the same destination.
        if (from == null) {
            return;
        }

        LOGD("joey", String.format("updateDirection from=%s, to=%s", from.place_name, to.place_name));

        // If location is set, it can create direction between two places.
        // Reset the directions destination and route if needed.
        if (from.loc == null
                || to.loc == null
                || from.place_id.equals(to.place_id)) {
            from.directions.isAbleToCalculate = false;
        } else {

            from.directions.isAbleToCalculate = true;
            // A route is kept if its destination id, or the previously assigned destination, is
            // the new next place; any other route is cleared.
            if (from.directions.route != null
                    && to.place_id.equals(from.directions.route.dest_place_id)) {
                // The destination matches destination id in route.
            } else if (from.directions.destination != null
                    && from.directions.destination.place_id.equals(to.place_id)) {
                // The destination matches previously queried.
            } else {
                from.directions.route = null;
            }

            // The destination is always updated, so the next call can compare against it.
            from.directions.destination = to;
        }

    }

    /**
     * Day 1 is the start date and day N the start plus N-1 days; for example dayOrder 3 gives two
     * days after the start. The parsed startingTime is preferred, falling back to parsing the
     * text, and an empty starting time gives null.
     */
    public Date getDate(int dayOrder) {
        if (TextUtils.isEmpty(mJourney.starting_time)) {
            return null;
        }
        Date date;
        if (mJourney.startingTime != null) {
            date = mJourney.startingTime;
        } else {
            date = DateTimeUtils.parse(
                    mJourney.starting_time, DateTimeUtils.sDateFormat);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Add date offset for the day order.
        calendar.add(Calendar.DATE, dayOrder - 1);
        return calendar.getTime();
    }

    protected String getDateString(int dayOrder) {
        Date date = getDate(dayOrder);
        // The empty string for a journey without a start date is what makes updateDayDates fall
        // back to the day number.
        return date == null ? "" : DateTimeUtils.sFullDateFormatted.format(date);
    }


    /**
     * Expects the place to already be in day.places at its new position; its order is computed
     * from its neighbours there and then saved with the new day id.
     */
    public void movePlaceToDay(JourneyPlace place, JourneyDay day) {

        place.day_client_id = day.client_id;
        ArrayList<JourneyPlace> list = new ArrayList<>(Arrays.asList(day.places));
        int index = list.indexOf(place);
        // A single place is both first and last; the first branch catches it and gives no
        // neighbours.
        if (index == 0) {
            if (list.size() > 1) {
                mHelper.calculateJourneyPlaceOrder(place, null, list.get(1));
            } else {
                mHelper.calculateJourneyPlaceOrder(place, null, null);
            }
        } else if (index == list.size() - 1) {
            mHelper.calculateJourneyPlaceOrder(place, list.get(index - 1), null);
        } else {
            mHelper.calculateJourneyPlaceOrder(place, list.get(index - 1), list.get(index + 1));
        }
        mHelper.savePlace(mJourney, place);
    }

    /**
     * The new place starts with fresh driving directions, is appended in memory and directions are
     * recomputed for the whole journey, so the previous last place gets a route toward it before
     * its order and row are stored.
     */
    public void addPlace(JourneyDay day, JourneyPlace place) {

        place.day_client_id = day.client_id;
        // Sets driving as the default travel mode.
        place.directions = new DirectionDetail();
        place.directions.mode = "driving";

        // Finds the order of last place in the same day.
        JourneyPlace lastPlace =
                day.places.length > 0 ? day.places[day.places.length - 1] : null;

        ArrayList<JourneyPlace> places = new ArrayList<>(Arrays.asList(day.places));
        places.add(place);
        day.places = places.toArray(new JourneyPlace[0]);
        updateDirections(mJourney);

        mHelper.calculateJourneyPlaceOrder(place, lastPlace, null);
        mHelper.addJourneyPlace(mJourney, day, place);
    }

    /**
     * Adds a new day next to the given day. If the journey has no days, a new day will be created.
     */
    public int addDay(JourneyDay anchorDay, boolean isAfter) {
        // Rebuilds the day list, asking the helper for a new day between the anchor and its
        // neighbour, and returns the new index. For example days [A, B, C] with anchor B after
        // gives helper.addDay(B, C), the list [A, B, N, C] and 2; if no day equals the anchor,
        // nothing is added and -1 is returned.
        ArrayList<JourneyDay> days = new ArrayList<>();
        int insertedIndex = -1;
        // Goes over existing days and inserts the new day next to the matching one.
        for (int i = 0; i < mJourney.days.length; i++) {
            JourneyDay day = mJourney.days[i];
            if (day.equals(anchorDay)) {
                if (isAfter) {
                    // Adds a day after existing day.
                    days.add(day);
                    if (mJourney.days.length - 1 >= i + 1) {
                        days.add(mHelper.addDay(mJourney, day, mJourney.days[i + 1]));
                    } else {
                        days.add(mHelper.addDay(mJourney, day, null));
                    }
                    insertedIndex = i + 1;

                } else {
                    // Adds a day before existing day.
                    JourneyDay newDay;
                    if (i == 0) {
                        newDay = mHelper.addDay(mJourney, null, day);
                    } else {
                        newDay = mHelper.addDay(mJourney, mJourney.days[i - 1], day);
                    }
                    days.add(newDay);
                    days.add(day);
                    insertedIndex = i;
                }
            } else {
                days.add(day);
            }
        }

        // Only an empty journey reaches this, giving a single new day at index 0.
        if (days.size() == 0) {
            days.add(mHelper.addDay(mJourney, null, null));
            insertedIndex = 0;
        }
        mJourney.days = days.toArray(new JourneyDay[0]);
        // num_days is kept equal to the array length after every insert.
        mJourney.num_days = mJourney.days.length;

        // Only dates are recomputed here; directions and the host are left to the caller.
        updateDayDates(mJourney);

        return insertedIndex;
    }

    /**
     * Appends after the current last day; if the helper returns null the held journey is left
     * unchanged and null is returned.
     */
    public JourneyDay addDayToTheEnd() {
        JourneyDay day;
        if (mJourney.days.length > 0) {
            day = mHelper.addDay(mJourney, mJourney.days[mJourney.days.length - 1], null);
        } else {
            day = mHelper.addDay(mJourney, null, null);
        }
        if (day == null) {
            return null;
        }
        JourneyDay[] days = new JourneyDay[mJourney.days.length + 1];
        System.arraycopy(mJourney.days, 0, days, 0, mJourney.days.length);
        days[days.length - 1] = day;
        mJourney.days = days;
        mJourney.num_days = mJourney.days.length;
        return day;
    }

    /**
     * Only the store is changed; mJourney is left unchanged here.
     */
    public void removeDay(JourneyDay day) {
        mHelper.removeDay(mJourney, day);
    }

    public void removeJourneyPlace(JourneyPlace place) {
        // Removes by client_id alone; the held journey's day arrays are not changed here.
        mHelper.removeJourneyPlace(place.client_id);
    }

    /**
     * Swaps both the order values and the array positions, for example orders 1.0 and 2.0 become
     * 2.0 and 1.0, so the store and memory agree. Either day being null makes this do nothing.
     */
    public void swapDays(JourneyDay day1, JourneyDay day2) {
        if (day1 == null || day2 == null) {
            return;
        }
        // Swaps order.
        double order = day1.order;
        day1.order = day2.order;
        day2.order = order;

        for (int i = 0; i < mJourney.days.length; i++) {
            JourneyDay day = mJourney.days[i];
            if (day.equals(day1)) {
                mJourney.days[i] = day2;
            } else if (day.equals(day2)) {
                mJourney.days[i] = day1;
            }
        }

        onSwappedDays(day1, day2);
        // Reloading compares the swapped itinerary with itself, because mJourney is the same
        // object: so dates and routes are recomputed and the list redrawn here.
        onLoaded(mJourney);
        fillJourneyDetail(mJourney);
        if (mCallbacks != null) {
            mCallbacks.onItineraryChanged();
        }
    }


    /**
     * Sets the mode on the passed day's places and clears routes on the held day equal to it, then
     * saves the passed day's places; nothing is saved if no held day matches.
     */
    public void updateDayTravelMode(JourneyDay day, String mode) {

        // Sets the new mode and clears all previous routes.
        for (JourneyPlace place : day.places) {
            place.directions.mode = mode;
        }
        for (JourneyDay heldDay : mJourney.days) {
            if (heldDay.equals(day)) {
                for (JourneyPlace place : heldDay.places) {
                    place.directions.route = null;
                }

                savePlaces(day.places);
                break;
            }
        }
    }

    public void setPhotoHighlight(Photo photo, boolean highlight) {
        JourneyHelper.setPhotoHighlight(getContext(), mJourney, photo, highlight);
    }

    ///---------------------------------------------------------------------------------------------
    /// JourneyDataProvider
    ///---------------------------------------------------------------------------------------------

    @Override
    public Journey getJourney() {
        return mJourney;
    }

    @Override
    public boolean isEditable() {
        // Uses the account read at attach and checks ownership or participation directly, rather
        // than the is_owner and is_participant flags onLoaded sets.
        Journey journey = getJourney();
        if (journey == null) {
            return false;
        } else {
            return journey.owner.id.equals(mCurrentUser.id)
                    || DatabaseUtils.containsUser(journey.participants, mCurrentUser);
        }
    }

    /**
     * Returns this fragment itself, which serves the host as its data provider.
     */
    public JourneyDataProvider getDataProvider() {
        return this;
    }
}
