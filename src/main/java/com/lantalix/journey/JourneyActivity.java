/*
 * Hosts the screen for viewing and editing one journey plan, made up of days that hold places. A
 * headless JourneyTaskFragment holds the Journey, and every read in this class goes through
 * getJourney() to that fragment. The JourneyFragment list, its adapter and the task fragment
 * report user actions and load events here through callbacks. Most edits follow the same order:
 * change the day or place arrays on the shared Journey, pass the change to the task fragment, then
 * tell the list fragment which section or row changed, and refresh the map fragment if it is
 * showing. The map and photo fragments are pushed over android.R.id.content onto the back stack,
 * and the Up button pops them.
 */
package com.lantalix.journey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.model.CommentResult;
import com.lantalix.model.DirectionDetail;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.model.Place;
import com.lantalix.model.TimeFrame;
import com.lantalix.model.User;
import com.lantalix.places.PlacesActivity;
import com.lantalix.sync.SyncHelper;
import com.lantalix.ui.BaseActivity;
import com.lantalix.ui.CommentsDialog;
import com.lantalix.ui.CopyJourneyAsTextDialog;
import com.lantalix.ui.widget.JourneyDataProvider;
import com.lantalix.ui.widget.ListDialogFragment;
import com.lantalix.ui.widget.NoticeDialogFragment;
import com.lantalix.ui.widget.TextDialog;
import com.lantalix.ui.widget.TextEditorFragment;
import com.lantalix.ui.widget.TimeFrameDialog;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.BookingUtils;
import com.lantalix.util.BulletTextUtil;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.LogUtils;
import com.lantalix.util.PlanHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the three callback interfaces that the list fragment, its recycler adapter and the
 * task fragment call. This lets one class coordinate all three.
 */
public class JourneyActivity extends BaseActivity
    implements JourneyFragment.JourneyFragmentListener, JourneyRecyclerAdapter.EventListener, JourneyTaskFragment.JourneyTaskCallbacks {

  private static final String TAG = LogUtils.makeLogTag(JourneyActivity.class);

  public static final String EXTRA_COPY_JOURNEY_ID = "extra_copy_journey_id";
  /**
   * Holds the id of the day to scroll to when the screen opens. onCreate reads it into
   * mAutoScrollToDayId, and onItineraryChanged uses it once.
   */
  public static final String EXTRA_DAY_ID = "extra_day_id";

  public static final String EXTRA_JOURNEY_ON_GOING = "extra_journey_on_going";

  public static final String ACTION_COPY_JOURNEY =
      "com.lantalix.intent.action.ACTION_COPY_JOURNEY";

  /**
   * Carries the journey id to PlacesActivity when a place or an add action is opened from this
   * screen.
   */
  public static final String EXTRA_JOURNEY_ID = "extra_journey_id";

  private JourneyFragment mMainFragment;
  /**
   * Stays null until onClickMap first opens the map. Until then, every "refresh the map if
   * visible" check in this class skips the map.
   */
  private JourneyMapFragment mMapFragment;
  private JourneyTaskFragment mTaskFragment;

  private static final String TAG_MAIN_FRAGMENT = "MAIN_FRAGMENT";
  /**
   * The task fragment is added with no container. This tag is the only way to find it again after
   * the activity is recreated.
   */
  private static final String FRAGMENT_TAG_DATA_PROVIDER = "DATA_PROVIDER";

  private Toolbar mToolbar;

  private boolean mIsLargeScreen;
  private Snackbar mSnackBar;

  private boolean mMapOpened = false;

  /**
   * Day id taken from EXTRA_DAY_ID. When it is set, it wins over the date-based auto-scroll in
   * onItineraryChanged.
   */
  private String mAutoScrollToDayId;

  /**
   * Starts true and is cleared the first time onItineraryChanged runs with a main fragment. This
   * caps auto-scroll at one attempt per activity instance, so later itinerary changes do not move
   * the user's scroll position.
   */
  private boolean mCheckIfAutoScroll = true;
  /**
   * Set once the comments dialog has opened from a view link. onJourneyLoaded can run more than
   * once, and this flag stops the dialog from reopening each time.
   */
  private boolean mShownComments = false;

  /**
   * The last day the list reported as focused. onClickMap uses it to focus a newly opened map on
   * the same day.
   */
  private JourneyDay mLastFocusedDay;


  /**
   * Created and registered once in onCreate and unregistered in onDestroy, so its lifetime matches
   * the activity.
   */
  private BroadcastReceiver mReceiverPullJourneys;

  private Uri mUri;

  /**
   * A view intent whose data URI has the query parameter "action" set to this value opens the
   * comments dialog once the journey loads.
   */
  public static final String ACTION_SHOW_COMMENTS = "comments";
  public static final String QUERY_ACTION = "action";

  /**
   * Key of the cancel row in the list dialogs. Both option handlers treat it as a no-op.
   */
  private static final String OPTION_CANCEL = "cancel";
  private static final String OPTION_CALIBRATE_TIME_ZONE = "calibrate";

  private static final String KEY_CURRENT_JOURNEY = "key_current_journey";
  private static final int REQUEST_ADD_PHOTOS = 10000;

  /**
   * Reads the launch extras, then finds or creates the task fragment and the list fragment, then
   * registers the sync receiver. The task fragment is set up first because the list fragment and
   * every callback read the journey through it.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_journey_base);

    Bundle extras = getIntent().getExtras();
    // Extras can be absent, for example when the activity is opened from a data URI alone. In that
    // case no auto-scroll day is set.
    if (extras != null) {
      mAutoScrollToDayId = extras.getString(EXTRA_DAY_ID);

      LogUtils.LOGD(TAG, "mAutoScrollToDayId=" + mAutoScrollToDayId);
    }

    FragmentManager fm = getSupportFragmentManager();

    // Task Fragment
    mTaskFragment = (JourneyTaskFragment) fm.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);
    // Reuses the task fragment the fragment manager restored after recreation. Adding a second one
    // would leave two copies of the journey data.
    if (mTaskFragment == null) {
      mTaskFragment = new JourneyTaskFragment();
      fm.beginTransaction()
          .add(mTaskFragment, FRAGMENT_TAG_DATA_PROVIDER)
          .commit();
    }

    // The main fragment is looked up by the tag the replace below adds it with, so the restored
    // one is kept after recreation.
    mMainFragment = (JourneyFragment) fm.findFragmentByTag(TAG_MAIN_FRAGMENT);
    if (mMainFragment == null) {
      mMainFragment = new JourneyFragment();
      fm.beginTransaction()
          .replace(R.id.fragment_main, mMainFragment, TAG_MAIN_FRAGMENT)
          .commit();
    }

    mIsLargeScreen = mMapFragment != null;
    LogUtils.LOGD(TAG, "mIsLargeScreen=" + mIsLargeScreen);
    enableGoogleApiClient();

    // On a journey sync broadcast, the receiver asks SyncHelper to pull data for the journey
    // currently on screen. If the journey has not loaded yet, the broadcast is ignored.
    if (mReceiverPullJourneys == null) {
      mReceiverPullJourneys = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          Journey journey = getJourney();
          if (journey != null) {
            SyncHelper.requestPullJourneyData(context, journey.id);
          }
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction(ContextUtils.ACTION_SYNC_JOURNEYS);
      registerReceiver(mReceiverPullJourneys, filter);
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    LogUtils.LOGD(TAG, "onRestoreInstanceState=" + savedInstanceState);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override protected void onPostResume() {
    super.onPostResume();
  }

  /**
   * Up pops the back stack when the map or photo fragment has been pushed over the content. With
   * an empty stack, the event falls through to the base activity.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Respond to the action bar's Up/Home button
    if (item.getItemId() == android.R.id.home) {
      if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
        getSupportFragmentManager().popBackStack();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    // The unregister matches the single registration in onCreate. Without it the receiver would
    // leak past the activity.
    super.onDestroy();

    if (mReceiverPullJourneys != null) {
      unregisterReceiver(mReceiverPullJourneys);
    }
  }

  @Override public void onLoadMoreComplete() {
    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment != null) {
      journeyFragment.notifyLoadMoreComplete();
    }
  }

  /**
   * Owners are asked to confirm deleting the journey, and everyone else is asked to confirm
   * leaving it. Either way, the screen closes only when the server reports status "OK". Any other
   * status, or an error, leaves the screen open with nothing changed.
   */
  @Override public void onDeleted() {
    final Journey journey = getJourney();
    // A journey with an empty id has nothing on the server to delete or leave, so no dialog is
    // shown.
    if (TextUtils.isEmpty(journey.id)) {
      return;
    }

    DialogFragment dialogFragment;
    // Ownership is decided by comparing the journey owner's id with the signed-in user's id, not
    // by the is_owner flag.
    if (journey.owner.id.equals(AccountUtils.getCurrentUser(this).id)) {
      dialogFragment = NoticeDialogFragment.newInstance(getString(R.string.title_delete_journey),
          getString(R.string.title_delete_journey_desc), false,
          new NoticeDialogFragment.NoticeDialogListener() {
            @Override public void onDialogPositiveClick(DialogFragment dialog, int which) {
              Request.deleteJourneyAsync(Request.getSession(
                  JourneyActivity.this), journey.id, new Request.LantalixCallback<LantalixDataResult>() {
                @Override public void onCompleted(LantalixDataResult result, Response response) {
                  // Comparing with the literal on the left means a null status counts as a failure
                  // instead of throwing.
                  if ("OK".equals(result.status)) {
                    getTaskFragment().removeJourney();
                    Toast.makeText(JourneyActivity.this, getString(R.string.msg_journey_has_deleted),
                        Toast.LENGTH_LONG).show();
                    // Broadcasts the removed journey's id so other screens listening for
                    // ACTION_REMOVE_DATA can drop it. Leaving a journey sends no broadcast.
                    Intent updateIntent = new Intent(ContextUtils.ACTION_REMOVE_DATA);
                    updateIntent.putExtra(ContextUtils.EXTRA_TARGET_ID, journey.id);
                    sendBroadcast(updateIntent);
                    finish();

                    AnalyticsHelper.send("journey", "click", "delete");
                  }
                }

                @Override public void onError(LantalixDataResult response) {

                }
              });
            }

            @Override public void onDialogNegativeClick(DialogFragment dialog) {
            }
          });
    } else {
      dialogFragment = NoticeDialogFragment.newInstance(getString(R.string.title_leave_journey),
          getString(R.string.title_leave_journey_desc), false,
          new NoticeDialogFragment.NoticeDialogListener() {
            @Override public void onDialogPositiveClick(DialogFragment dialog, int which) {
              Request.leaveJourney(Request.getSession(
                  JourneyActivity.this), journey.id, new Request.LantalixCallback<LantalixDataResult>() {
                @Override public void onCompleted(LantalixDataResult result, Response response) {
                  if ("OK".equals(result.status)) {
                    getTaskFragment().removeJourney();
                    Toast.makeText(JourneyActivity.this, getString(R.string.msg_leave_journey),
                        Toast.LENGTH_LONG).show();
                    finish();
                  }
                }

                @Override public void onError(LantalixDataResult result) {

                }
              });
            }

            @Override public void onDialogNegativeClick(DialogFragment dialog) {
            }
          });
    }
    dialogFragment.show(getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
  }

  @Override public void onTitleUpdated(String title) {
    getTaskFragment().updateTitle(title);

    AnalyticsHelper.send("journey", "update", "title");
  }

  @Override public void onParticipantsUpdated(User[] participants) {
    getTaskFragment().updateParticipants(participants);

    AnalyticsHelper.send("journey", "update", "participants");
  }

  /**
   * The status header is refreshed from getJourney() after updatePermission, so it shows the
   * permission as the task fragment now holds it.
   */
  @Override public void onPermissionUpdated(int permission) {
    getTaskFragment().updatePermission(permission);
    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment != null) {
      Journey journey = getJourney();
      journeyFragment.updateStatus(journey.created_time, journey.permission);
    }
  }

  /**
   * Private journeys need the user to confirm before a share link is started. Journeys with any
   * other permission value are shared at once.
   */
  @Override public void onShareClicked() {
    final Journey journey = getJourney();

    if (journey.permission == Journey.PERMISSION_PRIVATE) {
      DialogFragment newFragment =
          NoticeDialogFragment.newInstance(getString(R.string.title_share_private_journey),
              getString(R.string.desc_share_private_journey), false,
              new NoticeDialogFragment.NoticeDialogListener() {
                @Override public void onDialogPositiveClick(DialogFragment dialog, int which) {
                  ContextUtils.INSTANCE.startShareJourney(JourneyActivity.this, journey);
                }

                @Override public void onDialogNegativeClick(DialogFragment dialog) {
                }
              });
      newFragment.show(getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
    } else {
      ContextUtils.INSTANCE.startShareJourney(this, journey);
    }
  }

  /**
   * Opens PlacesActivity to add a place to the given day. The list fragment starts it, so its
   * REQUEST_ADD_PLACE result goes back to the list fragment.
   */
  @Override public void onAddClicked(JourneyDay day) {
    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment == null) {
      return;
    }
    final Journey journey = getJourney();
    if (journey == null) {
      return;
    }

    Intent intent = new Intent();
    intent.setClass(this, PlacesActivity.class);
    // Only the first day equal to the given one is checked. If its last place has a location, the
    // place picker starts centred there at zoom 12 and gets the journey id. Otherwise the intent
    // carries no extras at all, not even the journey id.
    for (int i = 0; i < getJourney().days.length; i++) {
      final JourneyDay currentDay = getJourney().days[i];

      if (day.equals(currentDay)) {
        if (day.places.length > 0) {
          GeoPoint loc = day.places[day.places.length - 1].loc;

          if (loc != null) {
            intent.putExtra("extra_init_position", loc);
            intent.putExtra("extra_init_zoom", 12f);
            intent.putExtra(EXTRA_JOURNEY_ID, journey.id);
            break;
          }
        }
        break;
      }
    }

    // Owners and participants can add the picked place, so they wait for a result. Other viewers
    // only browse places.
    if (journey.is_owner || journey.is_participant) {
      journeyFragment.startActivityForResult(intent, JourneyFragment.REQUEST_ADD_PLACE);
    } else {
      journeyFragment.startActivity(intent);
    }
  }

  /**
   * Converts the journey place to a Place before passing it, and also sends the journey id. The
   * Place overload below sends no journey id.
   */
  @Override public void onPlaceClicked(JourneyPlace place) {
    Journey journey = getJourney();
    if (journey == null) {
      return;
    }

    Intent intent = new Intent();
    intent.setClass(this, PlacesActivity.class);
    intent.putExtra("extra_place", place.toPlace());
    intent.putExtra(EXTRA_JOURNEY_ID, journey.id);
    if (journey.is_owner || journey.is_participant) {
      getMainFragment().startActivityForResult(intent, JourneyFragment.REQUEST_ADD_PLACE);
    } else {
      getMainFragment().startActivity(intent);
    }
  }

  @Override public void onPlaceClicked(Place place) {
    Journey journey = getJourney();
    if (journey == null) {
      return;
    }

    Intent intent = new Intent();
    intent.setClass(this, PlacesActivity.class);
    intent.putExtra("extra_place", place);
    if (journey.is_owner || journey.is_participant) {
      getMainFragment().startActivityForResult(intent, JourneyFragment.REQUEST_ADD_PLACE);
    } else {
      getMainFragment().startActivity(intent);
    }
  }

  @Override public void onLoadMore() {
    getTaskFragment().loadMore();
  }

  protected JourneyMapFragment getMapFragment() {
    return mMapFragment;
  }

  protected JourneyFragment getMainFragment() {
    return mMainFragment;
  }

  protected JourneyTaskFragment getTaskFragment() {
    return mTaskFragment;
  }

  /**
   * A null journey means it could not be found, so the screen shows a message and closes.
   * Otherwise the list gets the journey, and indexing starts under the journey's web path. onStop
   * ends that indexing.
   */
  @Override public void onJourneyLoaded(Journey journey) {
    LogUtils.LOGD(TAG, "onJourneyLoaded journey=" + journey);

    if (journey == null) {
      Toast.makeText(this, getString(R.string.msg_journey_not_exist), Toast.LENGTH_SHORT)
          .show();
      this.finish();
    } else {
      JourneyFragment journeyFragment = getMainFragment();
      if (journeyFragment != null) {
        journeyFragment.updateJourney(journey);
      }

      startIndexApp(journey.title,
          ContextUtils.WEB_PATH_JOURNEY + "/" + journey.id);
    }

    // Opens the comments dialog only for a view intent whose URI query has action=comments, and
    // only once per activity instance because of mShownComments.
    if (!mShownComments && Intent.ACTION_VIEW.equals(getIntent().getAction())
        && ACTION_SHOW_COMMENTS.equals(getIntent().getData().getQueryParameter(QUERY_ACTION))) {
      mShownComments = true;
      onCommentsClicked();
    }
  }

  @Override protected void onStop() {
    // Ends the indexing started in onJourneyLoaded, using the same title and path, before the base
    // class stops.
    Journey journey = getJourney();
    if (journey != null) {
      endIndexApp(journey.title,
          ContextUtils.WEB_PATH_JOURNEY + "/" + journey.id);
    }

    super.onStop();
  }

  /**
   * Refreshes the whole list. On the first call it also tries one auto-scroll, then refreshes the
   * map if it is visible.
   */
  @Override public void onItineraryChanged() {
    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment != null) {
      journeyFragment.notifyChanged();

      if (mCheckIfAutoScroll) {
        final Journey journey = getJourney();
        if (!TextUtils.isEmpty(mAutoScrollToDayId)) {
          // Builds a stub day that carries the extra as both id and client_id. scrollToDay then
          // finds the loaded day that equals this stub.
          JourneyDay day = new JourneyDay();
          day.id = mAutoScrollToDayId;
          day.client_id = mAutoScrollToDayId;
          scrollToDay(day);
        } else if (journey.startingTime != null) {
          Date now = new Date();
          Date endingDay = PlanHelper.calculateEndingDay(journey);

          // Date-based scrolling applies only while the journey is under way, meaning it started
          // before now and its computed ending day is after now.
          if (journey.startingTime.getTime() < now.getTime()
              && endingDay.getTime() > now.getTime()) {
            Date startDate = new Date(journey.startingTime.getTime());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Date dateStarting0 = calendar.getTime();

            // Counts whole days from midnight of the start day, plus one. For example, a journey
            // that starts at 09:00, checked at 15:00 the next day, gives 39 hours, which is 1
            // whole day, so day 2 at index 1.
            long dayNo = TimeUnit.MILLISECONDS.toDays(now.getTime() - dateStarting0.getTime()) + 1;

            LogUtils.LOGD(TAG, "auto scroll to day " + dayNo);

            int dayIndex = (int) (dayNo - 1);
            // The index is bounds-checked because the count can pass the number of days in the
            // array.
            if (dayIndex >= 0 && dayIndex < journey.days.length) {
              scrollToDay(journey.days[dayIndex]);
            }
          }
        }
        // Cleared whether or not a scroll happened, so a journey that is not under way never gets
        // another auto-scroll attempt.
        mCheckIfAutoScroll = false;
      }
    }

    JourneyMapFragment mapFragment = getMapFragment();
    if (mapFragment != null && mapFragment.isVisible()) {
      mapFragment.update(getJourney());
    }
  }

  @Override public void onClickItinerary() {
    JourneyItineraryDialog.newInstance(getJourney(), new JourneyItineraryDialog.JourneyItineraryDialogListener() {
          @Override public void onDayClick(Journey journey, JourneyDay day) {
            scrollToDay(day);
          }
        })
        .show(getSupportFragmentManager(), JourneyItineraryDialog.class.getSimpleName());
  }

  /**
   * Finds the day by equality and uses its array index as the list's section index. If no day
   * matches, nothing scrolls.
   */
  protected void scrollToDay(JourneyDay day) {
    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment == null) {
      return;
    }
    for (int i = 0; i < getJourney().days.length; i++) {
      if (getJourney().days[i].equals(day)) {
        journeyFragment.scrollToSection(i);
        break;
      }
    }
  }


  /**
   * A null result means the task fragment added no day, so the list is not told about a new
   * section. A new day is always the last section, at index days.length - 1.
   */
  public void addDay() {
    JourneyDay newDay = getTaskFragment().addDayToTheEnd();
    if (newDay != null) {
      final JourneyFragment mainFragment = getMainFragment();
      if (mainFragment != null) {
        mainFragment.notifySectionInserted(getJourney().days.length - 1);
      }
    }
  }

  /**
   * Wraps the suggested place as a journey place and hands it to the task fragment for the first
   * matching day. Then it tells the list that a row was inserted at that day's last index.
   */
  public void addPlace(JourneyDay addToDay, Place suggestedPlace) {
    JourneyPlace newPlace = new JourneyPlace(suggestedPlace);
    for (int i = 0; i < getJourney().days.length; i++) {
      final JourneyDay currentDay = getJourney().days[i];

      if (currentDay.equals(addToDay)) {
        getTaskFragment().addPlace(currentDay, newPlace);
        final JourneyFragment mainFragment = getMainFragment();
        if (mainFragment != null) {
          // The row index is read from currentDay.places after addPlace returns. For example, a
          // day that had 3 places reports row 3.
          mainFragment.notifyRowInserted(i, currentDay.places.length - 1);
          mainFragment.notifyChangeRowsInViewport();
        }

        final JourneyMapFragment mapFragment = getMapFragment();
        if (mapFragment != null && mapFragment.isVisible()) {
          mapFragment.update(getJourney());
        }

        break;
      }
    }
  }

  /**
   * The label lets the inner match leave both loops, so only the first equal place found is
   * removed.
   */
  public void onPlaceRemoved(JourneyPlace place) {
    findPlace:
    for (int i = 0; i < getJourney().days.length; i++) {
      JourneyDay day = getJourney().days[i];
      for (int j = 0; j < day.places.length; j++) {
        JourneyPlace journeyPlace = day.places[j];
        if (journeyPlace.equals(place)) {
          // ArrayList.remove drops the first element equal to the place, which is the one at index
          // j. The shorter array is written back before the task fragment recomputes directions,
          // so the directions see the new place order.
          List<JourneyPlace> arrayList = new ArrayList(Arrays.asList(day.places));
          arrayList.remove(journeyPlace);
          day.places = arrayList.toArray(new JourneyPlace[0]);

          getTaskFragment().updateDirections(getJourney());
          getTaskFragment().removeJourneyPlace(journeyPlace);

          final JourneyFragment mainFragment = getMainFragment();
          if (mainFragment != null) {
            // j is still the removed place's old position, which is the row the list must drop.
            mainFragment.notifyRowRemoved(i, j);
            mainFragment.notifyChangeRowsInViewport();
          }
          JourneyMapFragment mapFragment = getMapFragment();
          if (mapFragment != null && mapFragment.isVisible()) {
            mapFragment.update(getJourney());
          }
          AnalyticsHelper.send("journey", "drag", "remove place");
          break findPlace;
        }
      }
    }
  }

  /**
   * Called while a drag is in progress and changes only the in-memory arrays. onItemMoved does the
   * task fragment work when the drag ends.
   */
  @Override public void onItemMove(JourneyDay srcDay, JourneyPlace movedPlace, JourneyDay targetDay, int toPosition) {
    // When both days are the same object, the target list is built from the array that has already
    // lost the moved place. For example, moving A to position 2 in [A,B,C] gives [B,C,A].
    List<JourneyPlace> srcPlaces = new ArrayList(Arrays.asList(srcDay.places));
    srcPlaces.remove(movedPlace);
    srcDay.places = srcPlaces.toArray(new JourneyPlace[0]);

    List<JourneyPlace> destPlaces = new ArrayList(Arrays.asList(targetDay.places));
    // toPosition must be from 0 to the target list's size after the removal. ArrayList.add throws
    // an exception for any other value.
    destPlaces.add(toPosition, movedPlace);
    targetDay.places = destPlaces.toArray(new JourneyPlace[0]);

    if (mSnackBar != null && mSnackBar.isShown()) {
      mSnackBar.dismiss();
    }
  }

  /**
   * Runs once the drop is done. Directions are recomputed over the final order before the moved
   * place is handed to the task fragment with its new day.
   */
  @Override public void onItemMoved(JourneyDay fromDay, JourneyPlace movedPlace, JourneyDay targetDay, int toPosition) {
    getTaskFragment().updateDirections(getJourney());
    getTaskFragment().movePlaceToDay(movedPlace, targetDay);

    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment != null) {
      journeyFragment.notifyChangeRowsInViewport();
    }

    JourneyMapFragment mapFragment = getMapFragment();
    if (mapFragment != null && mapFragment.isVisible()) {
      mapFragment.update(getJourney());
    }

    AnalyticsHelper.send("journey", "drag", "move place");
  }

  /**
   * Reuses a map fragment that is already in the fragment manager, then replaces the whole content
   * view with it. Adding the transaction to the back stack lets Back or Up return to the list.
   */
  @Override public void onClickMap() {
    JourneyMapFragment mapFragment = (JourneyMapFragment) getSupportFragmentManager().findFragmentByTag(
        JourneyMapFragment.class.getSimpleName());
    if (mapFragment == null) {
      mapFragment = new JourneyMapFragment();
    }
    mMapFragment = mapFragment;
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(android.R.id.content, mapFragment,
        JourneyMapFragment.class.getSimpleName());
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
    // commit only schedules the transaction, so update and updateFocus reach the fragment before
    // the transaction runs.
    mapFragment.update(getJourney());
    // Restores focus to the last day the list reported. The third argument is false here, while
    // onFocusedPositionChanged passes true.
    if (mLastFocusedDay != null) {
      mapFragment.updateFocus(mLastFocusedDay, null, false);
    }
  }

  @Override public void onCommentsClicked() {
    Journey journey = getJourney();
    if (journey == null) {
      return;
    }

    // Passes the owner flag through to the comments dialog.
    CommentsDialog dialog = CommentsDialog.newInstance(journey.id,
        journey.is_owner, new CommentsDialog.CommentsDialogListener() {
          @Override public void onLastCommentChanged(CommentResult lastComment) {
            // no action
          }
        });
    dialog.show(getSupportFragmentManager(), CommentsDialog.class.getSimpleName());
  }

  @Override public void onClickHowToUse() {
    // The margin_l dimension sets the bullet indent for the four tip strings shown in the help
    // dialog.
    int margin = getResources().getDimensionPixelSize(R.dimen.margin_l);
    CharSequence helpContent =
        BulletTextUtil.makeBulletListFromStringResources(margin, this, R.string.tip_journey_2,
            R.string.tip_journey_3,
            R.string.tip_journey_4, R.string.tip_journey_5);

    TextDialog fragmentDialog = TextDialog.newInstance(getString(R.string.title_how_to_use),
        helpContent);

    fragmentDialog.show(getSupportFragmentManager(), TextDialog.class.getSimpleName());

    AnalyticsHelper.send("journey", "click", "how to use");
  }

  /**
   * The task fragment is updated first, then the list header gets the same date.
   */
  public void updateDepartureTime(Date startingTime) {
    getTaskFragment().updateDepartureTime(startingTime);
    JourneyFragment journeyFragment = getMainFragment();
    if (journeyFragment != null) {
      journeyFragment.updateStartingTime(startingTime);
    }
  }

  @Override public void onCopyTextPlan() {
    CopyJourneyAsTextDialog dialog = CopyJourneyAsTextDialog.newInstance(getJourney());
    dialog.show(getSupportFragmentManager(), CopyJourneyAsTextDialog.class.getSimpleName());
  }

  /**
   * Shows the day's note. The editable flag is read again at click time, so the editor opens only
   * if the journey is still editable when the button is pressed.
   */
  @Override public void onViewNote(JourneyDay day) {
    DialogFragment dialog =
        NoticeDialogFragment.newInstance(day.dateString, day.desc, getDataProvider().isEditable(),
            new NoticeDialogFragment.NoticeDialogListener() {
              @Override
              public void onDialogPositiveClick(DialogFragment dialog, int which) {
                if (getDataProvider().isEditable()) {
                  onAddNote(day);
                }
              }

              @Override
              public void onDialogNegativeClick(DialogFragment dialog) {

              }
            });
    dialog.show(getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
  }

  /**
   * Shows the place's note. It checks whether the journey is editable the same way as the day
   * version above.
   */
  @Override public void onViewNote(JourneyPlace place) {
    DialogFragment dialog =
        NoticeDialogFragment.newInstance(place.place_name, place.desc, getDataProvider().isEditable(),
            new NoticeDialogFragment.NoticeDialogListener() {
              @Override
              public void onDialogPositiveClick(DialogFragment dialog, int which) {
                if (getDataProvider().isEditable()) {
                  onAddNote(place);
                }
              }

              @Override
              public void onDialogNegativeClick(DialogFragment dialog) {

              }
            });
    dialog.show(getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
  }

  /**
   * Returns at once when the journey is not editable. On save, the text goes to the first day
   * equal to the given one, and that day's description is handed to the task fragment.
   */
  @Override public void onAddNote(final JourneyDay day) {
    if (!getDataProvider().isEditable()) {
      return;
    }

    final TextEditorFragment textEditorFragment = TextEditorFragment.newInstance(
        day.dateString,
        day.desc,
        false,
        new TextEditorFragment.TextEditorDialogListener() {
          @Override public void onDialogPositiveClick(DialogFragment dialog,
              CharSequence text, Photo[] photos) {

            for (int i = 0; i < getJourney().days.length; i++) {
              final JourneyDay currentDay = getJourney().days[i];

              if (day.equals(currentDay)) {
                currentDay.desc = text.toString();
                mTaskFragment.saveDayDescription(currentDay);
                JourneyFragment journeyFragment = getMainFragment();
                if (journeyFragment != null) {
                  // Passes -1 in the place-row argument, while the place editor passes the place's
                  // index j.
                  journeyFragment.notifyRowChanged(i, -1);
                }
                break;
              }
            }
          }

          @Override public void onDialogNegativeClick(DialogFragment dialog) {
          }
        });
    textEditorFragment.show(getSupportFragmentManager(), TextEditorFragment.class.getSimpleName());
  }

  /**
   * Returns the first day holding a place equal to the argument, or null if no day holds one.
   */
  public JourneyDay getDayByPlace(final JourneyPlace updatedPlace) {
    for (int i = 0; i < getJourney().days.length; i++) {
      final JourneyDay currentDay = getJourney().days[i];
      for (int j = 0; j < currentDay.places.length; j++) {
        JourneyPlace place = currentDay.places[j];
        if (place.equals(updatedPlace)) {
          return currentDay;
        }
      }
    }

    return null;
  }

  /**
   * Gives a 1-based day number, so a place in days[2] returns 3. It returns -1 when no day holds
   * the place.
   */
  private int getDayNumberByPlace(final JourneyPlace updatedPlace) {
    for (int i = 0; i < getJourney().days.length; i++) {
      final JourneyDay currentDay = getJourney().days[i];
      for (int j = 0; j < currentDay.places.length; j++) {
        JourneyPlace place = currentDay.places[j];
        if (place.equals(updatedPlace)) {
          return i + 1;
        }
      }
    }

    return -1;
  }

  @Override
  public void onAddNote(final JourneyPlace updatedPlace) {
    // The date is looked up from the 1-based day number. When the place is not found, the date
    // passed to the editor is null.
    int dayNumber = getDayNumberByPlace(updatedPlace);
    Date date = null;
    if (dayNumber > -1) {
      date = getTaskFragment().getDate(dayNumber);
    }
    TextEditorFragment textEditorFragment = TextEditorFragment.newInstance(
        updatedPlace.place_name,
        updatedPlace.desc,
        false,
        true,
        updatedPlace.photos,
        date,
        new TextEditorFragment.TextEditorDialogListener() {

          @Override public void onDialogPositiveClick(DialogFragment dialog,
              CharSequence text, Photo[] photos) {

            // This loop does not stop at the first match. Every place equal to updatedPlace, in
            // any day, gets the new text and photos and is saved.
            for (int i = 0; i < getJourney().days.length; i++) {
              final JourneyDay currentDay = getJourney().days[i];
              for (int j = 0; j < currentDay.places.length; j++) {
                JourneyPlace place = currentDay.places[j];
                if (place.equals(updatedPlace)) {
                  place.desc = text.toString();
                  place.photos = photos;
                  getTaskFragment().savePlace(place);
                  JourneyFragment journeyFragment = getMainFragment();
                  if (journeyFragment != null) {
                    journeyFragment.notifyRowChanged(i, j);
                  }
                }
              }
            }
          }

          @Override public void onDialogNegativeClick(DialogFragment dialog) {
          }
        });
    textEditorFragment.show(getSupportFragmentManager(), TextEditorFragment.class.getSimpleName());
  }

  /**
   * Applies a new direction to the first place equal to updatedPlace, then returns.
   */
  @Override
  public void onDirectionsChanged(JourneyPlace updatedPlace, DirectionDetail updatedDirection) {
    for (int i = 0; i < getJourney().days.length; i++) {
      final JourneyDay currentDay = getJourney().days[i];
      for (int j = 0; j < currentDay.places.length; j++) {
        JourneyPlace place = currentDay.places[j];
        if (place.equals(updatedPlace)) {

          // When the travel mode changes, the old route is dropped, because it was computed for
          // the previous mode.
          if (!place.directions.mode.equals(updatedDirection.mode)) {
            updatedDirection.route = null;
          }

          place.directions = updatedDirection;

          // The place is saved only when the journey is editable. Directions are recomputed either
          // way, so the screen always shows the change.
          if (getTaskFragment().isEditable()) {
            getTaskFragment().savePlace(place);
          }
          getTaskFragment().updateDirections(getJourney());
          JourneyFragment journeyFragment = getMainFragment();
          if (journeyFragment != null) {
            journeyFragment.notifyChangeRowsInViewport();
          }

          AnalyticsHelper.send("journey", "update", "directions");

          return;
        }
      }
    }
  }

  /**
   * Opens the photo pager at the tapped photo. indexOf gives -1 if the photo is not in the place's
   * array.
   */
  @Override public void onPhotoClicked(JourneyPlace place, Photo curr) {
    List items = Arrays.asList(place.photos);
    int currentPosition = items.indexOf(curr);
    JourneyPhotosFragment photosFragment = (JourneyPhotosFragment) getSupportFragmentManager().findFragmentByTag(
        JourneyPhotosFragment.class.getSimpleName());
    if (photosFragment == null) {
      photosFragment = new JourneyPhotosFragment();
    }
    Bundle args = new Bundle();
    args.putParcelableArray(JourneyPhotosFragment.EXTRA_PHOTOS, place.photos);
    args.putInt(JourneyPhotosFragment.EXTRA_POSITION, currentPosition);
    photosFragment.setArguments(args);
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(android.R.id.content, photosFragment,
        JourneyPhotosFragment.class.getSimpleName());
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  /**
   * Starts a booking search at the day's last place, dated to that day of the journey. Nothing
   * happens if the day has no places or its last place has no location.
   */
  @Override public void onDaySuggestion(JourneyDay day) {
    if (day.places.length > 0) {
      JourneyPlace lastPlace = day.places[day.places.length - 1];
      if (lastPlace.loc == null) {
        return;
      }

      Journey journey = getJourney();
      Date startingTime = null;
      if (!TextUtils.isEmpty(journey.starting_time)) {
        // Matches by reference, not equals. If the day is not found, the date falls back to the
        // journey's first day.
        int iDay = 1;
        for (int i = 0; i < journey.days.length; i++) {
          if (journey.days[i] == day) {
            iDay = i + 1;
            break;
          }
        }

        startingTime = journey.startingTime;
        if (startingTime == null) {
          // Falls back to parsing the starting_time text when no parsed start date is held.
          startingTime = DateTimeUtils.parse(journey.starting_time, DateTimeUtils.sDateFormat);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startingTime);
        // Adds the day offset to the start. For example, the third day gives iDay 3, which is the
        // start date plus 2 days. When starting_time is empty, the booking gets a null date.
        calendar.add(Calendar.DATE, iDay - 1);
        startingTime = calendar.getTime();
      }

      BookingUtils.startBookingActivity(this,
          lastPlace.loc.lat, lastPlace.loc.lng, startingTime);

      AnalyticsHelper.send("journey", "click", "day suggestion");
    }
  }

  /**
   * Each item in the day's popup menu runs one day-level action. Returning true marks every click
   * as handled, including items the switch does not list.
   */
  @Override public void onDayMore(View anchor, final JourneyDay day) {
    PopupMenu popupMenu = new PopupMenu(this, anchor);
    popupMenu.inflate(R.menu.menu_day);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_exchange_itinerary:
            showExchangeList(day);
            break;
          case R.id.action_add_day_above:
            // addDay returns the index of the section it inserted. The false argument inserts
            // above the day, and the true argument below inserts below it.
            int newDayIndex = getTaskFragment().addDay(day, false);
            JourneyFragment journeyFragment = getMainFragment();
            if (journeyFragment != null) {
              journeyFragment.notifySectionInserted(newDayIndex);
              journeyFragment.notifyChangeRowsInViewport();
            }
            break;
          case R.id.action_add_day_below:
            newDayIndex = getTaskFragment().addDay(day, true);
            journeyFragment = getMainFragment();
            if (journeyFragment != null) {
              journeyFragment.notifySectionInserted(newDayIndex);
              journeyFragment.notifyChangeRowsInViewport();
            }
            break;
          case R.id.action_edit_content:
            onAddNote(day);
            break;
          case R.id.action_set_travel_mode:
            showTravelModeList(day);
            break;
          case R.id.action_delete:
            showDeleteConfirm(day);
            break;
          default:
            break;
        }
        return true;
      }
    });
    popupMenu.show();

    AnalyticsHelper.send("journey", "click", "day more");
  }

  /**
   * Each item in the place's popup menu runs one place-level action: set the time, edit the note,
   * or delete the place.
   */
  @Override
  public void onPlaceMore(View anchor, final JourneyPlace updatedPlace) {
    PopupMenu popupMenu = new PopupMenu(this, anchor);
    popupMenu.inflate(R.menu.menu_place_item);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

          case R.id.action_set_time:
            // If the tapped place has no time frame, a new default TimeFrame is attached to it so
            // the dialog has starting values.
            if (updatedPlace.time_frame == null) {
              updatedPlace.time_frame = new TimeFrame();
            }
            TimeFrameDialog timeFrameDialog =
                TimeFrameDialog.newInstance(updatedPlace.time_frame.arrival_hour,
                    updatedPlace.time_frame.arrival_minute, updatedPlace.time_frame.duration,
                    new TimeFrameDialog.TimeFrameDialogCallback() {
                      @Override public void onTimeFrameUpdated(int arrival_hour,
                          int arrival_minute, int duration) {

                        // The result is written to the place in the journey that equals
                        // updatedPlace, which need not be the same object.
                        for (int i = 0; i < getJourney().days.length; i++) {
                          final JourneyDay currentDay = getJourney().days[i];
                          for (int j = 0; j < currentDay.places.length; j++) {
                            JourneyPlace place = currentDay.places[j];
                            if (place.equals(updatedPlace)) {
                              if (place.time_frame == null) {
                                place.time_frame = new TimeFrame();
                              }

                              place.time_frame.arrival_hour = arrival_hour;
                              place.time_frame.arrival_minute = arrival_minute;
                              place.time_frame.duration = duration;
                              // Clears timeFrameText so no text built from the old times is kept.
                              place.time_frame.timeFrameText = null;

                              getTaskFragment().savePlace(place);
                              getTaskFragment().updateDirections(getJourney());
                              getMainFragment().notifyChangeRowsInViewport();
                              return;
                            }
                          }
                        }
                      }
                    });
            timeFrameDialog.show(getSupportFragmentManager(), TimeFrameDialog.class.getSimpleName());
            break;
          case R.id.action_edit_content:
            onAddNote(updatedPlace);
            break;
          case R.id.action_delete:
            // The confirmation text includes the place's name. Removal goes through
            // onPlaceRemoved, so the list and map update the same way as any other place removal.
            NoticeDialogFragment dialog = NoticeDialogFragment.newInstance(
                null, String.format(getString(R.string.hint_remove_place), updatedPlace.place_name), false,
                new NoticeDialogFragment.NoticeDialogListener() {
                  @Override public void onDialogPositiveClick(DialogFragment dialog, int which) {
                    onPlaceRemoved(updatedPlace);
                  }

                  @Override public void onDialogNegativeClick(DialogFragment dialog) {

                  }
                });
            dialog.show(getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
            break;
        }
        return true;
      }
    });
    popupMenu.show();

    AnalyticsHelper.send("journey", "click", "place more");
  }

  /**
   * Asks before deleting a whole day. On confirm it removes the first equal day from the journey's
   * array and hands it to the task fragment.
   */
  private void showDeleteConfirm(final JourneyDay removedDay) {
    DialogFragment dialog =
        NoticeDialogFragment.newInstance(getString(R.string.common_delete) + " " + removedDay.dateString,
            getString(R.string.hint_remove_entire_day), false,
            new NoticeDialogFragment.NoticeDialogListener() {
              @Override public void onDialogPositiveClick(DialogFragment dialog, int which) {
                for (int i = 0; i < getJourney().days.length; i++) {
                  JourneyDay day = getJourney().days[i];
                  if (day.equals(removedDay)) {

                    ArrayList<JourneyDay> arrayList = new ArrayList(Arrays.asList(getJourney().days));
                    arrayList.remove(day);
                    getJourney().days = arrayList.toArray(new JourneyDay[0]);

                    getTaskFragment().removeDay(day);
                    // Dates are recomputed after the removal, because each later day moves up one
                    // position.
                    getTaskFragment().updateDayDates(getJourney());

                    final JourneyFragment mainFragment = getMainFragment();
                    if (mainFragment != null) {
                      // Passes the removed day's place count so the list can drop the section
                      // together with all its rows.
                      mainFragment.notifySectionRemoved(i, day.places.length);
                      mainFragment.notifyChangeRowsInViewport();
                    }

                    JourneyMapFragment mapFragment = getMapFragment();
                    if (mapFragment != null && mapFragment.isVisible()) {
                      mapFragment.update(getJourney());
                    }

                    AnalyticsHelper.send("journey", "click", "remove day");
                    break;
                  }
                }
              }

              @Override public void onDialogNegativeClick(DialogFragment dialog) {
              }
            });
    dialog.show(getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
  }

  /**
   * Each option key is the travel-mode string handed to the task fragment, and the cancel row does
   * nothing. After a change the whole list is refreshed, not just the rows in view.
   */
  private void showTravelModeList(final JourneyDay pendingDay) {
    java.util.List<ListDialogFragment.Option> options = new ArrayList<ListDialogFragment.Option>();

    options.add(new ListDialogFragment.Option("driving",
        getString(R.string.option_driving)));
    options.add(new ListDialogFragment.Option("bicycling",
        getString(R.string.option_bicycling)));
    options.add(new ListDialogFragment.Option("walking",
        getString(R.string.option_walk)));
    options.add(new ListDialogFragment.Option("transit",
        getString(R.string.option_transit)));
    options
        .add(new ListDialogFragment.Option("flight", getString(R.string.option_flight)));
    options.add(new ListDialogFragment.Option("boat", getString(R.string.option_boat)));
    options.add(new ListDialogFragment.Option(OPTION_CANCEL, getString(R.string.cancel)));

    DialogFragment dialog = ListDialogFragment.newInstance(getString(R.string.option_set_travel_mode),
        options,
        new ListDialogFragment.ListDialogListener() {
          @Override public void onItemClick(DialogInterface dialog, String selected) {
            switch (selected) {
              case OPTION_CANCEL:
                break;
              default:
                getTaskFragment().updateDayTravelMode(pendingDay, selected);
                JourneyFragment journeyFragment = getMainFragment();
                if (journeyFragment != null) {
                  journeyFragment.notifyChanged();
                }

                AnalyticsHelper.send("journey", "click", "day travel mode");

                break;
            }
          }
        });
    dialog.show(getSupportFragmentManager(), ListDialogFragment.class.getSimpleName());
  }

  /**
   * Lists every day except the pending one, labelled by its 1-based position. Choosing one swaps
   * it with the pending day.
   */
  private void showExchangeList(final JourneyDay pendingDay) {
    Journey journey = getJourney();

    java.util.List<ListDialogFragment.Option> options = new ArrayList<ListDialogFragment.Option>();

    for (int i = 0; i < journey.days.length; i++) {
      JourneyDay day = journey.days[i];

      if (!day.equals(pendingDay)) {
        // Days with no server id are keyed by client_id, and the selection is matched against both
        // fields.
        String identifier = TextUtils.isEmpty(day.id) ? day.client_id : day.id;
        options.add(new ListDialogFragment.Option(identifier,
            String.format(getString(R.string.title_number_of_days), i + 1)));
      }
    }
    options.add(new ListDialogFragment.Option(OPTION_CANCEL, getString(R.string.cancel)));

    DialogFragment dialog = ListDialogFragment.newInstance(getString(R.string.option_exchange_itinerary),
        options,
        new ListDialogFragment.ListDialogListener() {

          @Override public void onItemClick(DialogInterface dialog, String selected) {
            switch (selected) {
              case OPTION_CANCEL:
                break;
              default:
                // exchange selected and pendingDay
                for (JourneyDay day : getJourney().days) {
                  if (selected.equals(day.id) || selected.equals(day.client_id)) {
                    getTaskFragment().swapDays(day, pendingDay);
                    break;
                  }
                }

                AnalyticsHelper.send("journey", "click", "exchange days");

                break;
            }
          }
        });
    dialog.show(getSupportFragmentManager(), ListDialogFragment.class.getSimpleName());
  }

  public void setPhotoHighlight(final Photo photo, boolean isHighlighted) {
    getTaskFragment().setPhotoHighlight(photo, isHighlighted);

    AnalyticsHelper.send("journey", "click", "highlight photo");
  }

  /**
   * The focused day is recorded even while the map is hidden, so a map opened later can focus on
   * it. The place argument is not passed to the map.
   */
  @Override public void onFocusedPositionChanged(JourneyDay day, JourneyPlace place) {
    mLastFocusedDay = day;
    JourneyMapFragment mapFragment = getMapFragment();
    if (mapFragment != null && mapFragment.isVisible()) {
      mapFragment.updateFocus(day, null, true);
    }
  }

  /**
   * The data provider belongs to the task fragment, so its editable state follows the task
   * fragment, not this activity.
   */
  @Override public JourneyDataProvider getDataProvider() {
    return getTaskFragment().getDataProvider();
  }

  /**
   * The task fragment holds the journey, and every array edit in this activity changes that same
   * object.
   */
  public Journey getJourney() {
    return getTaskFragment().getJourney();
  }
}
