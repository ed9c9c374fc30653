/*
 * Shows one journey: a header with title, status, starting time and place and participants, then a
 * RecyclerView of days and their places built by JourneyRecyclerAdapter, plus a toolbar menu and a
 * footer with share, comments and like buttons. The host activity must be a JourneyActivity that
 * also implements JourneyFragmentListener and JourneyRecyclerAdapter.EventListener, and onAttach
 * must run before onCreateView because the adapter is built from mListener.getDataProvider(). Most
 * user actions are forwarded to mListener. Data changes come back through the notify* methods,
 * which turn day/place coordinates into adapter positions. Scrolling sets the toolbar elevation,
 * posts a debounced focused-day callback through mHandler and slides the footer via
 * ScrollDetector. Dragging a place reports a move on each step and a final move when the drag
 * ends.
 */
package com.lantalix.journey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.graph.Session;
import com.lantalix.model.DirectionDetail;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.LikeResult;
import com.lantalix.model.Photo;
import com.lantalix.model.Place;
import com.lantalix.model.User;
import com.lantalix.ui.BaseFragment;
import com.lantalix.ui.ParticipantsActivity;
import com.lantalix.ui.TravelModeDialog;
import com.lantalix.ui.widget.DateTimeTextView;
import com.lantalix.ui.widget.JourneyDataProvider;
import com.lantalix.ui.widget.OnJourneyEventListener;
import com.lantalix.ui.widget.ParticipantsView;
import com.lantalix.ui.widget.RadioDialogFragment;
import com.lantalix.ui.widget.ScrollDetector;
import com.lantalix.ui.widget.TextEditorFragment;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.ViewFxUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.makeLogTag;

/**
 * Acts as the adapter's click listener (OnJourneyEventListener), as the data observer that maps
 * section/row changes to adapter notifications (AdapterDataObservable), and as the receiver of
 * date-time and scroll-direction events from the header and ScrollDetector.
 */
public class JourneyFragment extends BaseFragment implements ParticipantsView.OnParticipantsUpdatedListener,
        OnJourneyEventListener, JourneyRecyclerAdapter.AdapterDataObservable, DateTimeTextView.OnDateTimeChangedListener,
        ScrollDetector.ScrollMotionListener {
    private static final String TAG = makeLogTag(JourneyFragment.class);

    public static final String ARG_PLAN = "arg_plan";

    /**
     * Request codes checked in onActivityResult: a REQUEST_ADD_PLACE result carries a Place under
     * "extra_place", a REQUEST_PARTICIPANTS result carries a User array under "extra_users"; both
     * are acted on only with RESULT_OK.
     */
    public static final int REQUEST_ADD_PLACE = 1000;
    public static final int REQUEST_PARTICIPANTS = 1001;
    private static final int REQUEST_EDIT_TITLE = 1000;
    private static final int REQUEST_VIEW_NOTE = 1002;
    public static final int REQUEST_PIN_PLACE = 1001;

    /**
     * Message code that mHandler handles by reporting the day at the first visible position; the
     * scroll listener posts it with a 200 ms delay.
     */
    private static final int MSG_FOCUSED_PLACE_CHANGED = 1000;

    private static final String OPTION_EDIT = "option_edit";
    private static final String OPTION_COPY = "option_copy";
    private static final String OPTION_VIEW = "option_view";

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private JourneyRecyclerAdapter mAdapter;
    private ScrollDetector mScrollDetector;

    private View mHeader;
    private TextView mTextViewTitle;
    private TextView mTextViewCreatedTime;
    private DateTimeTextView mTextViewStartingTime;
    private TextView mTextViewStartingPlace;
    private ParticipantsView mParticipantsView;

    private View mButtonFooter;
    private AppCompatButton mButtonComments;
    private AppCompatButton mButtonLike;

    private Toolbar mToolbar;
    private MenuItem mItemEditTitle;
    private MenuItem mItemMap;
    private MenuItem mItemItinerary;
    private MenuItem mItemLeave;
    private MenuItem mItemDelete;
    private MenuItem mItemCopyTextPlan;
    private MenuItem mItemPermission;
    private MenuItem mItemParticipants;

    private JourneyFragmentListener mListener;
    private JourneyRecyclerAdapter.EventListener mEventHandler;

    private Handler mHandler;

    /**
     * When true, initJourney hides the map menu item, and in landscape onCreateView gives the list
     * a background colour.
     */
    private boolean mHasMapView = false;

    /**
     * Place returned by the add-place screen; it is held here because onActivityResult runs before
     * onResume, and onResume schedules the actual add and clears it.
     */
    private Place mPendingPlace;
    /**
     * Day that a pending place will be added to; set by onAddPlaceToDay and by onPlaceClick, and
     * read only when the delayed add in onResume runs.
     */
    private JourneyDay mPendingAddPlaceToDay;
    /**
     * Last first-visible adapter position seen by the scroll listener; starting at -1 means the
     * first scroll that finds a visible item posts a focus message.
     */
    private int mFirstVisibleItemPosition = -1;

    // helper for temporary storing day moving from
    private JourneyDay mMovedFromJourneyDay = null;

    /**
     * Callbacks the host activity must implement. onAttach casts the activity to this type, and
     * nearly every click in the fragment is forwarded here rather than handled locally.
     */
    public interface JourneyFragmentListener {
        void onParticipantsUpdated(User[] users);

        void onClickHowToUse();

        void onLoadMore();

        void onDeleted();

        void onPermissionUpdated(int permission);

        void onClickMap();

        void onClickItinerary();

        void onDaySuggestion(JourneyDay day);

        void onPlaceClicked(Place place);

        void onFocusedPositionChanged(JourneyDay day, JourneyPlace place);

        void onCommentsClicked();

        void onShareClicked();

        void onTitleUpdated(String title);

        void onPlaceClicked(JourneyPlace place);

        void onPhotoClicked(JourneyPlace place, Photo photo);

        void onDirectionsChanged(JourneyPlace place, DirectionDetail directions);

        void onDayMore(View view, JourneyDay day);

        void onPlaceMore(View view, JourneyPlace place);

        void onAddNote(JourneyDay day);

        void onViewNote(JourneyDay day);

        void onAddNote(JourneyPlace place);

        void onViewNote(JourneyPlace place);

        void onAddClicked(JourneyDay day);

        void onCopyTextPlan();

        /**
         * Called once in onCreateView to build the adapter, so it must already return a usable
         * provider at that point.
         */
        JourneyDataProvider getDataProvider();
    }

    /**
     * Drives toolbar elevation and the debounced focused-day report from the list's scroll
     * position.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The detector is fed before the listener check, so footer hide and show keep working
            // even when mListener is null.
            mScrollDetector.onScrolled(dx, dy);

            if (mListener == null) {
                return;
            }

            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

            // elevation to handle shadow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The toolbar is flat only when item 0 is visible with its top edge at 0, i.e. the
                // list is scrolled fully to the top; a scroll of even 1 px gives a top of -1 and
                // raises it to the action-bar elevation.
                if (firstVisibleItemPosition == 0) {
                    View view = mLayoutManager.findViewByPosition(firstVisibleItemPosition);

                    if (view.getTop() == 0) {
                        mToolbar.setElevation(0.0F);
                    } else {
                        mToolbar.setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.elevation_actionbar));
                    }
                } else {
                    mToolbar.setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.elevation_actionbar));
                }
            }

            // notify only when the first visible item changes
            if (mFirstVisibleItemPosition == firstVisibleItemPosition) {
                return;
            }

            mFirstVisibleItemPosition = firstVisibleItemPosition;
            // Debounce: any pending focus message is dropped and a new one is posted for 200 ms
            // later, so only a position the list stays on for 200 ms is reported. Example: if the
            // first visible item goes 3, 4, 5 within 200 ms, only 5 reaches the handler.
            mHandler.removeMessages(MSG_FOCUSED_PLACE_CHANGED);

            Message msg = mHandler.obtainMessage(MSG_FOCUSED_PLACE_CHANGED);
            msg.arg1 = mFirstVisibleItemPosition;
            mHandler.sendMessageDelayed(msg, 200);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the toolbar, adapter, header, footer and drag helper, then either fills the views
     * from the activity's journey or shows the loading state until updateJourney is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_journey, container, false);
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.WHITE);

        mToolbar.inflateMenu(R.menu.menu_journey);
        Menu menu = mToolbar.getMenu();

        // Role-dependent menu items start hidden; initJourney shows them once the journey and the
        // user's role are known. The participants item is never hidden here.
        mItemPermission = menu.findItem(R.id.action_permission);
        mItemPermission.setVisible(false);

        mItemCopyTextPlan = menu.findItem(R.id.action_copy_text_plan);
        mItemCopyTextPlan.setVisible(false);

        mItemEditTitle = menu.findItem(R.id.action_edit_title);
        mItemEditTitle.setVisible(false);

        mItemMap = menu.findItem(R.id.action_map);
        mItemMap.setVisible(false);

        mItemItinerary = menu.findItem(R.id.action_itinerary);
        mItemItinerary.setVisible(false);

        mItemLeave = menu.findItem(R.id.action_leave);
        mItemLeave.setVisible(false);

        mItemDelete = menu.findItem(R.id.action_delete);
        mItemDelete.setVisible(false);

        mItemParticipants = menu.findItem(R.id.action_participants);

        // The icons are tinted with the active colour here; updatePermissionIcon tints again after
        // each icon swap because setIcon replaces the drawable.
        int activeColor = ContextCompat.getColor(getContext(), R.color.icon_active);
        ViewFxUtils.tintDrawable(mItemPermission.getIcon(), activeColor);
        ViewFxUtils.tintDrawable(mItemMap.getIcon(), activeColor);
        ViewFxUtils.tintDrawable(mItemItinerary.getIcon(), activeColor);
        ViewFxUtils.tintDrawable(mItemParticipants.getIcon(), activeColor);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        mListener.onDeleted();
                        return true;

                    case R.id.action_leave:
                        // Leaving is reported through the same onDeleted callback as deleting.
                        mListener.onDeleted();
                        return true;

                    case R.id.action_permission:
                        final ArrayList<RadioDialogFragment.Option> options = new ArrayList<>();
                        // Private is the preselected option unless the activity is a
                        // JourneyActivity, in which case the journey's current permission is
                        // preselected.
                        int permission = Journey.PERMISSION_PRIVATE;

                        if (activity instanceof JourneyActivity) {
                            Journey journey = ((JourneyActivity) activity).getJourney();
                            permission = journey.permission;
                        }

                        // Each option's value is the decimal string of its permission constant, so
                        // onValueChanged can recover the constant with Integer.parseInt.
                        options.add(new RadioDialogFragment.Option(Integer.toString(Journey.PERMISSION_PUBLIC), getString(R.string.title_journey_public), getString(R.string.desc_journey_public)));
                        options.add(new RadioDialogFragment.Option(Integer.toString(Journey.PERMISSION_PRIVATE), getString(R.string.title_journey_private), getString(R.string.desc_journey_private)));

                        RadioDialogFragment fragment = RadioDialogFragment.newInstance(getString(R.string.title_publish_as), options, Integer.toString(permission),
                                new RadioDialogFragment.RadioDialogListener() {
                                    @Override
                                    public void onValueChanged(DialogInterface dialog, String value) {
                                        int permission = Integer.parseInt(value);
                                        mListener.onPermissionUpdated(permission);
                                        // The icon is switched right away, without waiting for the
                                        // listener to finish saving the new permission.
                                        updatePermissionIcon(permission);
                                    }
                                });
                        fragment.show(getFragmentManager(), RadioDialogFragment.class.getSimpleName());
                        return true;

                    case R.id.action_copy_text_plan:
                        mListener.onCopyTextPlan();
                        return true;

                    case R.id.action_map:
                        mListener.onClickMap();
                        return true;

                    case R.id.action_itinerary:
                        mListener.onClickItinerary();
                        return true;

                    case R.id.action_participants:
                        launchParticipantView();
                        return true;

                    case R.id.action_edit_title:
                        editTitle();
                        return true;

                    case R.id.action_how_to_use:
                        mListener.onClickHowToUse();
                        return true;

                    default:
                        break;
                }

                // Item ids not matched above are still reported as consumed.
                return true;
            }
        });

        mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        mScrollDetector = new ScrollDetector(activity, this);

        // Reads the data provider from mListener, which onAttach has already set.
        mAdapter = new JourneyRecyclerAdapter(activity, mListener.getDataProvider());

        // handle adapter events which affect data structure
        mAdapter.setEventListener(new JourneyRecyclerAdapter.EventListener() {
            @Override
            public void onLoadMore() {
                // Load-more requests from the adapter go straight to the activity.
                mListener.onLoadMore();
            }

            // Left empty: drag moves reach the activity through mEventHandler in the
            // ItemTouchHelper callbacks below instead.
            @Override
            public void onItemMove(JourneyDay from, JourneyPlace place, JourneyDay to, int toPosition) {
            }

            @Override
            public void onItemMoved(JourneyDay from, JourneyPlace place, JourneyDay to, int toPosition) {
            }
        });

        // handle on item clicked events
        mAdapter.setOnJourneyEventListener(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(mOnScrollListener);


        // Inflated without a parent and later handed to the adapter as its header view, so it
        // scrolls with the list.
        mHeader = inflater.inflate(R.layout.list_item_journey_detail, null, false);

        mTextViewTitle = (TextView) mHeader.findViewById(R.id.text_title);
        mTextViewCreatedTime = (TextView) mHeader.findViewById(R.id.text_created_time);
        mTextViewStartingPlace = (TextView) mHeader.findViewById(R.id.text_starting_point);
        // Stays hidden until updateStartingPlace receives a non-null place.
        mTextViewStartingPlace.setVisibility(View.GONE);
        mTextViewStartingTime = (DateTimeTextView) mHeader.findViewById(R.id.text_starting_time);
        // Edits of the starting time come back through onDateTimeChanged.
        mTextViewStartingTime.setListener(this);

        mButtonFooter = rootView.findViewById(R.id.button_footer);
        mButtonFooter.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShareClicked();
                AnalyticsHelper.send("journey", "click", "share");
            }
        });
        mButtonComments = (AppCompatButton) mButtonFooter.findViewById(R.id.button_comments);
        mButtonComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommentsClicked();
                AnalyticsHelper.send("journey", "click", "comments");
            }
        });
        // The like button's click handler is set in initJourney, because it needs the journey id.
        mButtonLike = (AppCompatButton) mButtonFooter.findViewById(R.id.button_like);


        mParticipantsView = (ParticipantsView) mHeader.findViewById(R.id.participants);
        mParticipantsView.setListener(this);

        if (mHasMapView && getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.bg_color));
        }

        // The header is given to the adapter before the adapter is attached to the list.
        mAdapter.setHeaderView(mHeader);
        mRecyclerView.setAdapter(mAdapter);

        // for drag and drop
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // only place items can be moved, vertically
                if (viewHolder instanceof JourneyRecyclerAdapter.PlaceViewHolder) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Called on each step of a drag; it reports a move to the activity through
                // mEventHandler and animates the swap. Returning true tells ItemTouchHelper the
                // move was accepted, including for non-place holders.
                if (source instanceof JourneyRecyclerAdapter.PlaceViewHolder) {
                    // place item is draggable
                    JourneyRecyclerAdapter.PlaceViewHolder sourceViewHolder = (JourneyRecyclerAdapter.PlaceViewHolder) source;

                    int from = source.getAdapterPosition();
                    int to = target.getAdapterPosition();

                    // Dropping onto its own position needs no data change.
                    if (from == to) {
                        return true;
                    }

                    // Adapter positions are converted to data positions, which getIndexPath and
                    // getDay take.
                    int fromDataPosition = mAdapter.getDataPosition(from);
                    int toDataPosition = mAdapter.getDataPosition(to);

                    // getIndexPath returns one shared object, so the source section is read first.
                    int fromSection = mAdapter.getIndexPath(fromDataPosition).section;
                    JourneyRecyclerAdapter.IndexPath toIndexPath = mAdapter.getIndexPath(toDataPosition);

                    // Row -1 is a day header. Dropping onto another day's header puts the place
                    // first in that day; for example, dragging a place down onto day 3's header
                    // gives row -1, so toPosition is 0.
                    int toPosition = toIndexPath.row == -1 ? 0 : toIndexPath.row;

                    // within the same day, the place moves up past its day's header: it lands after
                    // the row before that header (the previous day's last place, or its header)
                    if (fromSection == toIndexPath.section
                            && toIndexPath.row == -1) {
                        // Example: day 1 holds rows 0 and 1, and a place at row 0 of day 2 is
                        // dragged up over day 2's header. The target row is -1 in the same
                        // section, so the row at to - 1 (day 1, row 1) is used and the place goes
                        // to day 1 at position 2.
                        toDataPosition = mAdapter.getDataPosition(to - 1);
                        toPosition = mAdapter.getIndexPath(toDataPosition).row + 1;
                    }

                    // mEventHandler is null after onDetach, so moves made then are not reported.
                    if (mEventHandler != null) {
                        mEventHandler.onItemMove(mAdapter.getDay(fromDataPosition), sourceViewHolder.place,
                                mAdapter.getDay(toDataPosition), toPosition);
                    }

                    // Uses adapter positions, not data positions, so the RecyclerView animates the
                    // rows it shows.
                    mAdapter.notifyItemMoved(from, to);
                }

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // do nothing
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off while the journey has not loaded, and for users who
                // are neither owner nor participant.
                Journey journey = ((JourneyActivity) getActivity()).getJourney();

                // only journey owner or participant can reorder places
                return journey != null && (journey.is_owner || journey.is_participant);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // At drag start the place's day is stored before any onMove reorders rows, so
                // clearView can report where the place came from.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // save original day
                    int itemPosition = mAdapter.getDataPosition(viewHolder.getAdapterPosition());
                    mMovedFromJourneyDay = mAdapter.getDay(itemPosition);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // Reports the finished move only when a drag set mMovedFromJourneyDay and the
                // holder still has an adapter position (-1 means none). It passes the original
                // day, the place, and the day and row where the place ended up.
                if (viewHolder instanceof JourneyRecyclerAdapter.PlaceViewHolder
                        && mMovedFromJourneyDay != null && viewHolder.getAdapterPosition() != -1) {
                    JourneyRecyclerAdapter.PlaceViewHolder holder = (JourneyRecyclerAdapter.PlaceViewHolder) viewHolder;
                    int toDataPosition = mAdapter.getDataPosition(viewHolder.getAdapterPosition());

                    if (mEventHandler != null) {
                        mEventHandler.onItemMoved(mMovedFromJourneyDay, holder.place,
                                mAdapter.getDay(toDataPosition),
                                mAdapter.getIndexPath(toDataPosition).row);
                    }

                    // reset moved from
                    mMovedFromJourneyDay = null;
                }
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                // Example: with 10 items, drops are allowed only on positions 2 through 8.
                int position = target.getAdapterPosition();

                // no drop on the first two items or the last item
                return position > 1 && position < mAdapter.getItemCount() - 1;
            }
        });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // If the journey has not arrived yet, the loading state stays on until updateJourney
        // supplies it.
        Journey journey = ((JourneyActivity) activity).getJourney();
        LOGD(TAG, "onCreateView journey=" + journey);
        if (journey != null) {
            initJourney(journey);
        } else {
            // waiting for journey remote object
            setLoading(rootView, true);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Parcelable[] parcelableUsers;

        // For an added place, only the Place is stored here; onResume schedules the add.
        if (requestCode == REQUEST_ADD_PLACE && resultCode == Activity.RESULT_OK) {
            mPendingPlace = data.getParcelableExtra("extra_place");
        } else if (requestCode == REQUEST_PARTICIPANTS && resultCode == Activity.RESULT_OK) {
            parcelableUsers = data.getParcelableArrayExtra("extra_users");
            // getParcelableArrayExtra returns a Parcelable[], which cannot be cast to User[] as a
            // whole, so each element is cast into a new array.
            User[] users = new User[parcelableUsers.length];
            for (int i = 0; i < parcelableUsers.length; i++) {
                users[i] = ((User) parcelableUsers[i]);
            }

            // Goes through onParticipantsUpdated so the header is rebuilt and the activity is
            // notified in one path.
            onParticipantsUpdated(users);
        }
    }

    /**
     * The activity must implement both JourneyFragmentListener and
     * JourneyRecyclerAdapter.EventListener; if either cast fails, a ClassCastException naming the
     * activity is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // configure listeners
        try {
            mListener = (JourneyFragmentListener) activity;
            mEventHandler = (JourneyRecyclerAdapter.EventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

        // Created at attach, before onCreateView adds the scroll listener that posts to it, and
        // bound to the looper of the thread running onAttach.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FOCUSED_PLACE_CHANGED:
                        int firstVisibleItemPosition = msg.arg1;

                        if (mListener != null) {
                            // Converts the posted adapter position to a day. If there is no day at
                            // that position nothing is reported, and the focused place is always
                            // passed as null.
                            int dataPosition = mAdapter.getDataPosition(firstVisibleItemPosition);
                            JourneyDay day = mAdapter.getDay(dataPosition);

                            if (day == null) {
                                return true;
                            }

                            mListener.onFocusedPositionChanged(day, null);
                        }
                        break;

                    default:
                        break;
                }

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The add is delayed 500 ms after resume and goes to mPendingAddPlaceToDay, the day last
        // chosen through onAddPlaceToDay or onPlaceClick. p and the activity are copied first
        // because mPendingPlace is cleared right away and the screen may be left before the add.
        if (mPendingPlace != null) {
            final Place p = mPendingPlace;
            final JourneyActivity activity = (JourneyActivity) getActivity();
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads mPendingAddPlaceToDay when the runnable runs, not when it was posted,
                    // so a day chosen in the meantime is the one used.
                    activity.addPlace(mPendingAddPlaceToDay, p);
                }
            }, 500);

            // Cleared so a later resume does not add the same place again.
            mPendingPlace = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, callbacks that null-check mListener (scroll, handler, onDirectionsChange)
        // do nothing.
        mListener = null;
        mEventHandler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called when the journey arrives or changes. Before onCreateView has built the views the call
     * is ignored, and onCreateView then reads the journey from the activity itself.
     */
    public void updateJourney(Journey journey) {
        if (mRecyclerView == null || journey == null) {
            // fragment view hasn't been initialized
            return;
        }

        initJourney(journey);
    }

    /**
     * Opens the participants screen with the owner flag, the owner and the current participants;
     * the result returns through onActivityResult with REQUEST_PARTICIPANTS. The context is cast
     * to JourneyActivity.
     */
    private void launchParticipantView() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Journey journey = ((JourneyActivity) context).getJourney();
        if (journey == null) {
            return;
        }

        Intent i = new Intent();
        i.setClass(context, ParticipantsActivity.class);
        i.putExtra("extra_is_owner", journey.is_owner);
        i.putExtra("extra_owner", journey.owner);
        i.putExtra("extra_users", journey.participants);

        startActivityForResult(i, REQUEST_PARTICIPANTS);
    }

    /**
     * Opens a text editor filled with the current title. On confirm the header shows the new title
     * at once and the listener is told to save it; the images argument is ignored.
     */
    private void editTitle() {
        TextEditorFragment fragment = TextEditorFragment.newInstance(getString(R.string.action_rename_title),
                mTextViewTitle.getText(), true, new TextEditorFragment.TextEditorDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog, CharSequence title, Photo[] images) {
                        mTextViewTitle.setText(title.toString());
                        mListener.onTitleUpdated(title.toString());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                });
        fragment.show(getFragmentManager(), TextEditorFragment.class.getSimpleName());
    }

    /**
     * Can run more than once, from onCreateView and from updateJourney, so participants are
     * cleared before being added and click listeners are set again each time.
     */
    private void initJourney(Journey journey) {
        LOGD(TAG, "initJourney");

        mTextViewTitle.setText(journey.title);

        updateStatus(journey.created_time, journey.permission);

        mParticipantsView.clearUsers();
        mParticipantsView.addUser(journey.owner);
        mParticipantsView.addUsers(journey.participants);
        mParticipantsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchParticipantView();
            }
        });


        mButtonLike.setActivated(journey.is_like);
        // Zero likes shows an empty label rather than "0"; for example, 3 likes shows "3".
        mButtonLike.setText(journey.num_likes > 0 ? Integer.toString(journey.num_likes) : "");
        mButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Session session = Request.getSession(view.getContext());
                Request.LantalixCallback<LikeResult> callback = new Request.LantalixCallback<LikeResult>() {
                    @Override
                    public void onCompleted(LikeResult object, Response response) {
                        mButtonLike.setActivated(object.is_like);
                        mButtonLike.setText(object.num_likes > 0 ? Integer.toString(object.num_likes) : "");
                    }

                    @Override
                    public void onError(LantalixDataResult error) {
                    }
                };

                // The button's activated state mirrors is_like: an activated button sends an
                // unlike and an inactive one sends a like. The label and state then take the
                // server's LikeResult, and on error the button is left as it was.
                if (view.isActivated()) {
                    Request.unlikeAsync(session, journey.id, callback);
                } else {
                    Request.likeAsync(session, journey.id, callback);
                }
            }
        });

        // As with likes, zero comments shows an empty label.
        mButtonComments.setText(journey.num_comments > 0 ? Integer.toString(journey.num_comments) : "");

        // Visibility by role: itinerary for everyone, map unless a map view is present,
        // copy-text-plan for owner or participant, permission, delete, title editing and time
        // editing for the owner, and leave for participants.
        mItemMap.setVisible(!mHasMapView);
        mItemItinerary.setVisible(true);
        mItemCopyTextPlan.setVisible(journey.is_owner || journey.is_participant);

        mItemPermission.setVisible(journey.is_owner);
        updatePermissionIcon(journey.permission);

        mItemDelete.setVisible(journey.is_owner);
        mItemLeave.setVisible(journey.is_participant);

        mTextViewStartingTime.setEditable(journey.is_owner);

        mItemEditTitle.setVisible(journey.is_owner);
        if (journey.is_owner) {
            mTextViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTitle();
                }
            });
        }

        updateStartingTime(journey.startingTime);
        updateStartingPlace(journey.departurePlace);

        // turn off loading as soon as the basic info of journey is loaded
        setLoading(false);

        if (journey.is_owner || journey.is_participant) {
            // The add-day button is turned on once for owners and participants, with a full
            // refresh because the adapter's row set changes.
            if (!mAdapter.isAddDayButtonEnabled()) {
                mAdapter.setAddDayButtonEnabled(true);
                mAdapter.notifyDataSetChanged();
            }
        }

        mHeader.setTag(journey);
    }

    /**
     * Parses createdTime with the GMT formatter and shows it as "<private or public> - <formatted
     * time>". A null createdTime, or one that fails to parse, leaves the label as it was; the
     * parse error is only printed.
     */
    public void updateStatus(String createdTime, int permission) {
        if (createdTime != null) {
            try {
                Date d = DateTimeUtils.sDateTimeFormatGmt.parse(createdTime);
                String strTime = DateTimeUtils.getFormattedTimeString(getActivity(), d);
                String strPermission = permission == Journey.PERMISSION_PRIVATE ? getString(R.string.common_private) : getString(R.string.common_public);
                mTextViewCreatedTime.setText(String.format("%s - %s", strPermission, strTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Private gets the closed-lock icon and public the open-lock icon; any other value keeps the
     * current icon. Either way the icon is tinted again because setIcon replaces the drawable.
     */
    private void updatePermissionIcon(int permission) {
        if (mItemPermission == null) {
            return;
        }

        if (permission == Journey.PERMISSION_PRIVATE) {
            mItemPermission.setIcon(R.drawable.ic_lock_black_24dp);
        } else if (permission == Journey.PERMISSION_PUBLIC) {
            mItemPermission.setIcon(R.drawable.ic_lock_open_black_24dp);
        }

        int activeColor = ContextCompat.getColor(getContext(), R.color.icon_active);
        ViewFxUtils.tintDrawable(mItemPermission.getIcon(), activeColor);
    }

    public void updateStartingTime(Date time) {
        mTextViewStartingTime.setTime(time);
    }

    /**
     * The label shows the place name, or is hidden when there is no starting place.
     */
    public void updateStartingPlace(JourneyPlace place) {
        if (place != null) {
            mTextViewStartingPlace.setText(place.place_name);
        }

        mTextViewStartingPlace.setVisibility(place == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onParticipantsUpdated(User[] users) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Journey journey = ((JourneyActivity) context).getJourney();
        if (journey == null) {
            return;
        }

        mParticipantsView.clearUsers();
        mParticipantsView.addUser(journey.owner);
        mParticipantsView.addUsers(users);

        mListener.onParticipantsUpdated(users);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onDayMore(View view, JourneyDay day) {
        mListener.onDayMore(view, day);
    }

    @Override
    public void onPlaceMore(View view, JourneyPlace place) {
        mListener.onPlaceMore(view, place);
    }

    @Override
    public void onAddNote(JourneyDay day) {
        mListener.onAddNote(day);
    }

    @Override
    public void onViewNote(JourneyDay day) {
        mListener.onViewNote(day);
    }

    @Override
    public void onAddNote(JourneyPlace place) {
        mListener.onAddNote(place);
    }

    @Override
    public void onViewNote(JourneyPlace place) {
        mListener.onViewNote(place);
    }

    /**
     * Records the clicked place's day as the target for a pending add, so a place picked next goes
     * into that same day when onResume runs.
     */
    @Override
    public void onPlaceClick(JourneyPlace place) {
        JourneyActivity activity = (JourneyActivity) getActivity();
        mPendingAddPlaceToDay = activity.getDayByPlace(place);

        mListener.onPlaceClicked(place);
    }

    @Override
    public void onPhotoClick(View view, JourneyPlace place, Photo image) {
        mListener.onPhotoClicked(place, image);
    }

    @Override
    public void onTravelModeClick(View view, final JourneyPlace place) {
        TravelModeDialog.newInstance(place, place.directions.destination,
                place.directions.mode, new TravelModeDialog.TravelModeDialogListener() {
                    @Override
                    public void onTravelModeChanged(DirectionDetail d) {
                        mListener.onDirectionsChanged(place, d);
                    }
                }).show(getFragmentManager(), TravelModeDialog.class.getSimpleName());
    }

    @Override
    public void onAddDay() {
        ((JourneyActivity) getActivity()).addDay();
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
    }

    @Override
    public void onAddPlaceToDay(JourneyDay day) {
        // Stored before forwarding so the place picked on the add screen goes into this day once
        // onResume processes the result.
        mPendingAddPlaceToDay = day;
        mListener.onAddClicked(day);
    }

    @Override
    public void onDaySuggestion(JourneyDay day) {
        mListener.onDaySuggestion(day);
    }

    @Override
    public void onDirectionsChange(JourneyPlace place, DirectionDetail directions) {
        // Null-checked so direction changes arriving after onDetach are dropped.
        if (mListener != null) {
            mListener.onDirectionsChanged(place, directions);
        }
    }

    @Override
    public void notifyRowChanged(int section, int row) {
        if (mAdapter == null) {
            return;
        }

        int dataPosition = mAdapter.getItemPosition(section, row);
        mAdapter.notifyItemChanged(dataPosition);
    }

    @Override
    public void notifyRowInserted(int section, int row) {
        if (mAdapter == null) {
            return;
        }

        int dataPosition = mAdapter.getItemPosition(section, row);
        mAdapter.notifyItemInserted(dataPosition);
    }

    @Override
    public void notifySectionInserted(int section) {
        if (mAdapter == null) {
            return;
        }

        // Row -1 addresses the day's header, which is the item inserted for a new section.
        int dataPosition = mAdapter.getItemPosition(section, -1);
        mAdapter.notifyItemInserted(dataPosition);
        // The footer acts on the last day, which may have changed.
        mAdapter.notifyItemChanged(mAdapter.getItemCount() - 1);
    }

    @Override
    public void notifyChanged() {
        if (mAdapter == null) {
            return;
        }

        LOGD(TAG, "notifyChanged");
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyRowRemoved(int section, int row) {
        if (mAdapter == null) {
            return;
        }

        int dataPosition = mAdapter.getItemPosition(section, row);
        mAdapter.notifyItemRemoved(dataPosition);
    }

    @Override
    public void notifySectionRemoved(int section, int numPlaces) {
        if (mAdapter == null) {
            return;
        }

        int dataPosition = mAdapter.getItemPosition(section, -1);
        mAdapter.notifyItemRangeRemoved(dataPosition, 1 + numPlaces);
        mAdapter.notifyItemChanged(mAdapter.getItemCount() - 1);
    }

    @Override
    public void notifyChangeRowsInViewport() {
        if (mAdapter == null) {
            return;
        }

        int startIndex = Math.max(mLayoutManager.findFirstVisibleItemPosition(), 1);
        int count = mLayoutManager.findLastVisibleItemPosition() - mLayoutManager.findFirstVisibleItemPosition() + 1;
        mAdapter.notifyItemRangeChanged(startIndex, count);
    }

    @Override
    public void notifyLoadMoreComplete() {
        if (mAdapter == null) {
            return;
        }

        // Clears the adapter's loading flag once the activity has finished loading more.
        mAdapter.setLoading(false);
    }

    /**
     * Scrolls so the section's day header sits 10 px below the top of the list; it does nothing
     * before the view exists.
     */
    public void scrollToSection(int section) {
        if (mRecyclerView == null) {
            return;
        }

        int dataPosition = mAdapter.getItemPosition(section, -1);
        mLayoutManager.scrollToPositionWithOffset(dataPosition, 10);
    }

    @Override
    public void onDateTimeChanged(Date datetime) {
        ((JourneyActivity) getActivity()).updateDepartureTime(datetime);
    }

    @Override
    public void onScrollUp() {
        mButtonFooter.animate().translationY(mButtonFooter.getMeasuredHeight());
    }

    @Override
    public void onScrollDown() {
        mButtonFooter.animate().translationY(0);
    }
}
