/*
 * Shows a journey as one flat RecyclerView list: an optional header row, then for each day a day
 * row followed by one row per place, then an optional add-day footer. Every position-based method
 * converts an adapter position in two steps: getDataPosition drops the header and footer, and
 * getIndexPath turns the rest into a (day, place) pair, with row -1 meaning the day row itself.
 * Each place row holds its own horizontal photo strip, driven by a nested JourneyPhotosAdapter
 * whose first item is a blank spacer. Click handlers read the model object stored in the clicked
 * view's tag at bind time and forward it to OnJourneyEventListener. Missing directions routes are
 * fetched while binding and written back onto the place.
 */
package com.lantalix.journey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.model.DirectionsResult;
import com.lantalix.model.DirectionsRoute;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.ui.widget.JourneyDataProvider;
import com.lantalix.ui.widget.OnJourneyEventListener;
import com.lantalix.ui.widget.PathView;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ImageLoader;
import com.lantalix.util.LocationUtils;
import com.lantalix.util.PhotoHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressWarnings("WeakerAccess")
public class JourneyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tag kept for logging; nothing in the shown code reads it.
     */
    private static final String TAG = "JourneyRecyclerAdapter";
    private static final int EXPECTED_PHOTO_COUNT_PER_ROW = 4;
    /**
     * Keys for View.setTag(int, Object). Photo views carry both their Photo and their JourneyPlace
     * so the shared photo click handler can tell which photo of which place was tapped.
     */
    private static final int TAG_PLACE = R.id.tag_place;
    private static final int TAG_PHOTO = R.id.tag_photo;

    /**
     * When true, getItemCount adds one trailing footer row and the last position becomes
     * VIEW_TYPE_FOOTER. It changes every count, so the RecyclerView must be notified after
     * changing it.
     */
    private boolean mEnabledAddDayButton = false;
    /**
     * Keeps onLoadMore from firing more than once while a load is running. It is set when the
     * loading row binds and cleared only through setLoading(false).
     */
    private boolean mLoading = false;

    private JourneyDataProvider mDataProvider;
    private Context mContext;

    private OnJourneyEventListener mListener;
    private EventListener mEventListener;

    /**
     * Externally supplied view used as adapter position 0 when not null. The same instance is
     * handed to the one HeaderViewHolder, so only one header row can exist.
     */
    private View mHeader;

    /**
     * A single reusable result object. Every getIndexPath call overwrites and returns it, so
     * callers must read section and row before the next call, including calls made inside
     * getItemViewType.
     */
    private IndexPath mIndexPathResult = new IndexPath();

    private Drawable mAirportIcon;
    private Drawable mTrainIcon;
    private Drawable mPlaceIcon;
    private Drawable mFoodIcon;
    private Drawable mLodgingIcon;

    /**
     * Pixel sizes read lazily on the first place row and then reused for every PlaceViewHolder.
     * The value 0 means they have not been read yet.
     */
    private int mPhotosGap;
    private int mPhotosContentStart;
    private int mPhotoViewWidth;

    // region Listeners

    public interface EventListener {
        /**
         * Callbacks for moving a place from one day to a position in another day, and onLoadMore.
         * onLoadMore is called from the loading row's bind and only while mLoading is false.
         */
        void onItemMove(JourneyDay fromDay, JourneyPlace source, JourneyDay toDay, int toPosition);

        void onItemMoved(JourneyDay fromDay, JourneyPlace source, JourneyDay toDay, int toPosition);

        void onLoadMore();
    }

    // endregion

    // region Lifecycle

    public JourneyRecyclerAdapter(Context context, JourneyDataProvider dataProvider) {
        mContext = context;
        mDataProvider = dataProvider;

        // Icons are loaded once here so binding does not need to look them up again for each row.
        Resources res = context.getResources();
        mAirportIcon = res.getDrawable(R.drawable.ic_local_airport_white_18dp);
        mTrainIcon = res.getDrawable(R.drawable.ic_directions_train_white_18dp);
        mPlaceIcon = res.getDrawable(R.drawable.ic_place_white_18dp);
        mFoodIcon = res.getDrawable(R.drawable.ic_local_restaurant_white_18dp);
        mLodgingIcon = res.getDrawable(R.drawable.ic_hotel_white_18dp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;

        if (viewType == VIEW_TYPE_SECTION) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_day, parent, false);
            vh = new DayViewHolder(view);
        } else if (viewType == VIEW_TYPE_DATA) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_place, parent, false);
            // The dimensions are read only once, because both checked fields are non-zero after
            // the first read. mPhotosContentStart becomes the width of the strip's spacer, so the
            // photos start where the path column ends.
            if (mPhotosContentStart == 0 || mPhotoViewWidth == 0) {
                Resources res = parent.getResources();
                mPhotosContentStart = res.getDimensionPixelSize(R.dimen.journey_item_path_view_width);
                mPhotoViewWidth = res.getDimensionPixelSize(R.dimen.journey_photo_height);
                mPhotosGap = res.getDimensionPixelSize(R.dimen.journey_item_photos_gap);
            }
            vh = new PlaceViewHolder(view, mPhotosContentStart, mPhotoViewWidth, mPhotosGap);
        } else if (viewType == VIEW_TYPE_END) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey_end, parent, false);
            vh = new DummyViewHolder(view);
        } else if (viewType == VIEW_TYPE_MORE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
            vh = new DummyViewHolder(view);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_add_day, parent, false);
            vh = new AddDayViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            // The header height is 9/16 of the parent's measured width, and the division happens
            // first. For example, a width of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603, not
            // 607.5. A parent that has not been measured yet gives 0.
            int w = parent.getMeasuredWidth();
            int h = w / 16 * 9;
            vh = new HeaderViewHolder(mHeader, h);
        } else {
            // Any view type not listed above produces no holder.
            vh = null;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type has to be read from the raw adapter position before it is replaced by the
        // data position. Header and footer rows map to -1 and are handled before any getIndexPath
        // call.
        int viewType = getItemViewType(position);
        position = getDataPosition(position);

        if (position == -1) {
            if (viewType == VIEW_TYPE_FOOTER) {
                final AddDayViewHolder vh = ((AddDayViewHolder) holder);
                // With no days, the add-place area of the footer is hidden, and its buttons are
                // left without tags or listeners.
                vh.mSectionAddPlace.setVisibility(getSectionCount() == 0 ? View.GONE : View.VISIBLE);

                vh.mButtonAddDay.setOnClickListener(mOnAddDayClickListener);

                if (getSectionCount() > 0) {
                    // The footer's add-place and suggestion buttons act on the last day, so adding
                    // from the footer appends to the final day.
                    JourneyDay day = mDataProvider.getJourney().days[mDataProvider.getJourney().days.length - 1];
                    vh.mButtonAddPlace.setTag(day);
                    vh.mButtonAddPlace.setOnClickListener(mOnAddPlaceClickListener);

                    // Suggestions are offered only for a day that already has at least 3 places.
                    // The day rows below use the same threshold.
                    vh.mButtonSuggestion.setVisibility(day.places.length >= 3 ? View.VISIBLE : View.GONE);
                    vh.mButtonSuggestion.setTag(day);
                    vh.mButtonSuggestion.setOnClickListener(mOnDaySuggestionClickListener);
                }
            } else if (viewType == VIEW_TYPE_HEADER) {
                // The header row is filled by JourneyFragment, so it has nothing to bind here.
            }
            return;
        }

        IndexPath indexPath = getIndexPath(position);

        if (viewType == VIEW_TYPE_SECTION) {
            DayViewHolder vh = ((DayViewHolder) holder);
            Context context = vh.mTextViewDay.getContext();

            // Days are shown 1-based: section 0 is shown as day 1.
            final int day = indexPath.section + 1;
            final JourneyDay journeyDay = mDataProvider.getJourney().days[indexPath.section];

            vh.itemView.setTag(journeyDay);

            vh.mTextViewDay.setText(Integer.toString(day));
            // If the day has no date string, the title is a formatted "day N" string from
            // resources, filled with the 1-based day number.
            vh.mTextViewDate.setText(TextUtils.isEmpty(journeyDay.dateString) ?
                    String.format(context.getString(R.string.title_number_of_days), day) :
                    journeyDay.dateString);
            vh.mTextViewDetail.setText(String.format(context.getString(R.string.journey_place_count),
                    journeyDay.places.length));

            // The description view is hidden when there is no text. When it is shown, it gets the
            // day as its tag and opens the day-note handler.
            if (TextUtils.isEmpty(journeyDay.desc)) {
                vh.mTextViewDescription.setVisibility(View.GONE);
            } else {
                vh.mTextViewDescription.setVisibility(View.VISIBLE);
                vh.mTextViewDescription.setText(journeyDay.desc);
                vh.mTextViewDescription.setMovementMethod(null);
                vh.mTextViewDescription.setTag(journeyDay);
                vh.mTextViewDescription.setOnClickListener(mOnDayNoteClickListener);
            }

            // A day row's add-place section belongs to the day above it, so it is hidden for day 1
            // and in read-only journeys. The tags set below therefore point at prevDay, not at
            // this row's day.
            vh.mSectionAddPlace.setVisibility(day > 1 && mDataProvider.isEditable() ? View.VISIBLE : View.GONE);
            vh.mButtonMore.setVisibility(mDataProvider.isEditable() ? View.VISIBLE : View.GONE);

            if (mDataProvider.isEditable()) {
                vh.mButtonMore.setTag(journeyDay);
                vh.mButtonMore.setOnClickListener(mOnDayMoreClickListener);
            }

            if (day > 1) {
                JourneyDay prevDay = mDataProvider.getJourney().days[indexPath.section - 1];
                vh.mButtonAddPlace.setTag(prevDay);
                vh.mButtonAddPlace.setOnClickListener(mOnAddPlaceClickListener);

                vh.mButtonSuggestion.setVisibility(prevDay.places.length >= 3 ? View.VISIBLE : View.GONE);
                vh.mButtonSuggestion.setTag(prevDay);
                vh.mButtonSuggestion.setOnClickListener(mOnDaySuggestionClickListener);
            }

        } else if (viewType == VIEW_TYPE_DATA) {
            final PlaceViewHolder vh = ((PlaceViewHolder) holder);
            Context context = vh.mTextViewPlaceName.getContext();

            // indexPath.row is a zero-based index into the day's places here, because
            // VIEW_TYPE_DATA is only returned when row is not -1.
            final JourneyPlace journeyPlace = mDataProvider.getJourney().days[indexPath.section].places[indexPath.row];
            vh.place = journeyPlace;

            vh.mTextViewTime.setText(journeyPlace.time_frame.getTimeFrameText(context));

            // Places without a place_id get no info click. The listener is cleared explicitly,
            // because a recycled holder may still carry the previous place's listener.
            if (TextUtils.isEmpty(journeyPlace.place_id)) {
                vh.mButtonPlaceInfo.setOnClickListener(null);
            } else {
                vh.mButtonPlaceInfo.setOnClickListener(mOnPlaceClickListener);
            }
            vh.mButtonPlaceInfo.setTag(journeyPlace);

            // getPlaceIcon(null) always returns the generic place icon, so every place row shows
            // the same icon.
            vh.mPathView.setIcon(getPlaceIcon(null));

            // A custom name becomes the title and the real place name moves to the address line.
            // Otherwise the address line is emptied so text from a recycled row does not remain.
            if (!TextUtils.isEmpty(journeyPlace.custom_name)) {
                vh.mTextViewPlaceName.setText(journeyPlace.custom_name);
                vh.mTextViewAddress.setText(journeyPlace.place_name);
            } else {
                vh.mTextViewPlaceName.setText(journeyPlace.place_name);
                vh.mTextViewAddress.setText("");
            }

            vh.mTextViewDistanceMatrix.setTag(journeyPlace);

            vh.mSectionDirections.setVisibility(journeyPlace.directions.isAbleToCalculate ?
                    View.VISIBLE : View.GONE);

            if (journeyPlace.directions.isAbleToCalculate) {
                vh.mImageViewTravelMode.setTag(journeyPlace);
                vh.mImageViewTravelMode.setOnClickListener(mOnTravelModeClickListener);
                vh.mImageViewTravelMode.setImageResource(getTravelModeResId(journeyPlace.directions.mode));
            }

            vh.mButtonDirections.setTag(journeyPlace);
            // The directions button is reset first and re-armed only for places whose directions
            // can be calculated, so the handler, which reads directions.destination, is never
            // attached for other places.
            vh.mButtonDirections.setOnClickListener(null);

            if (journeyPlace.directions.isAbleToCalculate) {
                // A null route triggers an asynchronous query. The callback stores the route on
                // the model but does not update this TextView, so the distance text changes only
                // when the row is bound again. A not-found result is stored as a non-null route,
                // so it is not queried again on rebind.
                if (journeyPlace.directions.route == null) {
                    vh.mTextViewDistanceMatrix.setText(context.getString(R.string.hint_loading_distance_matrix));
                    calculateDistanceMatrix(vh, journeyPlace, journeyPlace.directions.destination, journeyPlace.directions.mode);
                } else {
                    vh.mTextViewDistanceMatrix.setText(journeyPlace.directions.route.getText(context));
                }
                vh.mTextViewDistanceMatrix.setTag(journeyPlace);
                vh.mButtonDirections.setOnClickListener(mOnDirectionClickListener);
            }

            // The null check lets the place layout leave out the description view.
            if (vh.mTextViewDescription != null) {
                vh.mTextViewDescription.setVisibility(TextUtils.isEmpty(journeyPlace.desc) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(journeyPlace.desc)) {
                    vh.mTextViewDescription.setText(journeyPlace.desc);
                    vh.mTextViewDescription.setMovementMethod(null);
                    vh.mTextViewDescription.setTag(journeyPlace);
                    vh.mTextViewDescription.setOnClickListener(mOnPlaceNoteClickListener);
                }
            }

            if (journeyPlace.photos != null && journeyPlace.photos.length > 0) {
                vh.mPhotosContainer.setVisibility(View.VISIBLE);
                vh.mPhotosAdapter.updateData(journeyPlace, journeyPlace.photos);
                // Scrolls the photo strip back to its start, because a recycled holder may still
                // hold the previous place's scroll offset.
                vh.mLayoutManager.scrollToPositionWithOffset(0, 0);

                vh.mPhotosAdapter.setOnPhotoClickListener(mOnPhotoClickListener);
            } else {
                vh.mPhotosContainer.setVisibility(View.GONE);
            }

            // The tag and listener are set even in read-only mode; only the visibility hides the
            // button.
            vh.mButtonMore.setVisibility(mDataProvider.isEditable() ? View.VISIBLE : View.GONE);
            vh.mButtonMore.setTag(journeyPlace);
            vh.mButtonMore.setOnClickListener(mOnPlaceMoreClickListener);

        } else if (viewType == VIEW_TYPE_END) {
            // The end row has nothing to bind.
        } else if (viewType == VIEW_TYPE_MORE) {
            // Binding the loading row asks for more data at most once until setLoading(false) is
            // called. Binding the same row again while loading does nothing.
            if (!mLoading) {
                mLoading = true;
                if (mEventListener != null)
                    mEventListener.onLoadMore();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header and footer are checked before getIndexPath, because those positions have no
        // day or place mapping. The footer test uses the full count, so it is always the last
        // position.
        if (mHeader != null && position == 0) {
            return VIEW_TYPE_HEADER;
        }

        if (mEnabledAddDayButton && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }

        // For any other position, a row of -1 means the position is a day row and anything else is
        // a place row.
        IndexPath indexPath = getIndexPath(getDataPosition(position));

        return indexPath.row == -1 ? VIEW_TYPE_SECTION : VIEW_TYPE_DATA;
    }

    @Override
    public int getItemCount() {
        // Count = days + all places + 1 for the header if set + 1 for the footer if enabled. For
        // example, days with 2 and 3 places, plus a header, give 2 + 5 + 1 = 8.
        int sectionCount = getSectionCount();
        int itemCount = sectionCount;
        for (int i = 0; i < sectionCount; i++) {
            itemCount += getDataItemCount(i);
        }

        if (mHeader != null) {
            itemCount++;
        }

        itemCount = mEnabledAddDayButton ? itemCount + 1 : itemCount;

        return itemCount;
    }

    // endregion

    // region Methods

    private int getSectionCount() {
        // A journey that is not loaded counts as zero days, so the list then holds only the header
        // and footer, if they are present.
        int sectionCount = mDataProvider.getJourney() == null ? 0 : mDataProvider.getJourney().days.length;
        return sectionCount;
    }

    private int getDataItemCount(int section) {
        int dataItemCount = mDataProvider.getJourney() == null ? 0 : mDataProvider.getJourney().days[section].places.length;
        return dataItemCount;
    }

    /**
     * Returns absolute position of recycler view item for the given arguments.
     * @param section The section.
     * @param offset The relative offset of section.
     * @return the absolute position for recycler view item.
     */
    public int getItemPosition(int section, int offset) {
        // Starts at -1 so the first increment lands on 0, or at 0 when a header takes position 0.
        // Each earlier day adds its own row plus its places. For example, with a header, day 0
        // holding 2 places, section 1 and offset -1 gives 0 → 1 → 3, then 4 (the day row); offset
        // 0 gives 5, that day's first place.
        int position = mHeader != null ? 0 : -1;
        for (int i = 0; i < section; i++) {
            position++;
            position += getDataItemCount(i);
        }
        position++;

        // An offset of -1 gives the day row itself. An offset of n gives the nth place, one row
        // below the day row plus n.
        if (offset == -1) {
            return position;
        } else {
            return position + offset + 1;
        }
    }

    /**
     * Takes a data position (header already removed) and walks the days, counting each day row and
     * then its places. For example, with days of 2 and 3 places: position 2 gives itemCount 0, and
     * 0 + 2 >= 2, so row = 2 - 1 = 1 (day 0, second place); position 3 skips to itemCount 2, then
     * the increment hits 3 (day 1, row -1). Positions past the last place return null.
     */
    public IndexPath getIndexPath(int absPosition) {
        int sectionCount = getSectionCount();
        int itemCount;
        int i;

        itemCount = -1;
        for (i = 0; i < sectionCount; i++) {
            if (++itemCount == absPosition) {
                mIndexPathResult.section = i;
                mIndexPathResult.row = -1;
                return mIndexPathResult;
            } else if (itemCount + getDataItemCount(i) >= absPosition) {
                itemCount++;
                mIndexPathResult.section = i;
                mIndexPathResult.row = absPosition - itemCount;
                return mIndexPathResult;
            }
            itemCount += getDataItemCount(i);
        }

        // IndexPath error
        return null;
    }

    public JourneyDay getDay(int position) {
        // Works for both day rows and place rows and returns the containing day. It returns null
        // when there is no journey or the position cannot be mapped. Like getIndexPath, it expects
        // a data position.
        if (mDataProvider.getJourney() == null) return null;
        IndexPath indexPath = getIndexPath(position);
        if (indexPath != null && indexPath.section >= 0 && indexPath.section < mDataProvider.getJourney().days.length) {
            return mDataProvider.getJourney().days[indexPath.section];
        } else {
            return null;
        }
    }

    /**
     * Returns null for a day row. The position must map to a day or place, because the result of
     * getIndexPath is read without a null check.
     */
    public JourneyPlace getPlace(int position) {
        IndexPath indexPath = getIndexPath(position);
        if (indexPath.row != -1) {
            return mDataProvider.getJourney().days[indexPath.section].places[indexPath.row];
        } else {
            return null;
        }
    }

    /**
     * Turns an adapter position into a data position: the header and the footer both give -1, and
     * every other position moves down by one when a header exists. The footer test compares the
     * original itemPosition, so it is unaffected by the header shift.
     */
    public int getDataPosition(int itemPosition) {
        int position = itemPosition;

        if (mHeader != null)
            if (position == 0)
                return -1;
            else
                position--;

        if (mEnabledAddDayButton && itemPosition == getItemCount() - 1) {
            return -1;
        }

        return position;
    }

    /**
     * Must be called with false after a load finishes, or the loading row will never request more
     * data again.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    /**
     * Like the add-day flag, this changes the item count and shifts every position, so the
     * RecyclerView must be notified after the change.
     */
    public void setHeaderView(View headerView) {
        mHeader = headerView;
    }

    public void setAddDayButtonEnabled(boolean enable) {
        mEnabledAddDayButton = enable;
    }

    public boolean isAddDayButtonEnabled() {
        return mEnabledAddDayButton;
    }

    // endregion

    // region Listeners

    public void setOnJourneyEventListener(OnJourneyEventListener listener) {
        mListener = listener;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    // endregion

    // region Private Methods

    private Drawable getPlaceIcon(String[] types) {
        // The first type in array order that matches wins. For example, ["food", "airport"] gives
        // the food icon. Unknown types, an empty array and null all give the generic place icon.
        if (types != null && types.length > 0) {
            for (String type : types) {
                if (("airport").equals(type))
                    return mAirportIcon;
                else if ("train_station".equals(type))
                    return mTrainIcon;
                else if ("lodging".equals(type))
                    return mLodgingIcon;
                else if ("food".equals(type))
                    return mFoodIcon;
            }
        }
        return mPlaceIcon;
    }

    // endregion

    // region Place Directions

    private int getTravelModeResId(String mode) {
        int resId;
        // Switching on a String needs a non-null mode. Unknown modes fall back to the car icon,
        // the same icon as "driving".
        switch (mode) {
            case "driving":
                resId = R.drawable.ic_directions_car_grey600_24dp;
                break;
            case "walking":
                resId = R.drawable.ic_directions_walk_grey600_24dp;
                break;
            case "bicycling":
                resId = R.drawable.ic_directions_bike_black_24dp;
                break;
            case "transit":
                resId = R.drawable.ic_directions_transit_black_24dp;
                break;
            case "flight":
                resId = R.drawable.ic_flight_grey600_24dp;
                break;
            case "boat":
                resId = R.drawable.ic_directions_boat_black_24dp;
                break;
            default:
                resId = R.drawable.ic_directions_car_grey600_24dp;
        }

        return resId;
    }

    private void calculateDistanceMatrix(final PlaceViewHolder vh, final JourneyPlace place, final JourneyPlace destination, String mode) {
        // Queries from this place to the directions destination. In every case the callback leaves
        // a non-null route on the place: the first route returned, or an empty route marked
        // not_found. It records the destination's place_id, then tells mListener so it can persist
        // or refresh the result.
        LocationUtils.queryDirections(place.loc, destination.loc, mode, new LocationUtils.OnDirectionsResultListener() {
            @Override
            public void onResult(String status, DirectionsResult result) {
                if (result != null && result.routes.length > 0) {
                    place.directions.route = result.routes[0];
                } else {
                    place.directions.route = new DirectionsRoute();
                    place.directions.route.not_found = true;
                }
                place.directions.route.dest_place_id = destination.place_id;
                if (mListener != null)
                    mListener.onDirectionsChange(place, place.directions);
            }
        });

    }

    // endregion

    // region View Holders

    public static class DummyViewHolder extends RecyclerView.ViewHolder {
        public DummyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Finds the clearance view and creates a horizontal layout manager. The height argument is
     * accepted but not applied in this constructor.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View mClearance;
        public LinearLayoutManager mLayoutManager;

        public HeaderViewHolder(View itemView, int height) {
            super(itemView);
            mClearance = itemView.findViewById(R.id.clearance);
            mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        }
    }

    /**
     * A simple image list that loads each photo's remote_url with "1024" appended. Its data starts
     * as an empty array, so it shows no items until mData is replaced.
     */
    private static class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        public Photo[] mData = new Photo[0];


        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {

            ImageLoader.load(mData[position].remote_url + "1024", holder.mImageView);
        }

        @Override
        public int getItemCount() {
            return mData.length;
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;


        public ImageViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.imageview);
            // Center-crop fills the image bounds and trims the overflow instead of letting the
            // image show at a smaller size.
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder {
        /**
         * The place last bound to this holder, set in onBindViewHolder.
         */
        public JourneyPlace place;

        public TextView mTextViewTime;
        public TextView mTextViewPlaceName;
        public TextView mTextViewAddress;
        public View mButtonPlaceInfo;
        public TextView mTextViewDescription;
        public ImageView mImageViewTravelMode;
        public TextView mTextViewDistanceMatrix;
        public PathView mPathView;
        public View mSectionDirections;
        public View mButtonDirections;
        private View mButtonMore;

        public ViewGroup mPhotosContainer;
        private RecyclerView mRecyclerView;
        public LinearLayoutManager mLayoutManager;
        public JourneyPhotosAdapter mPhotosAdapter;

        /**
         * Builds the nested horizontal photo strip once per holder. The gap decoration, layout
         * manager and JourneyPhotosAdapter live as long as the holder, and rebinding only swaps
         * the adapter's data.
         */
        public PlaceViewHolder(View itemView, int photosContentStart, int photoViewWidth, int photosGap) {
            super(itemView);
            mTextViewTime = (TextView) itemView.findViewById(R.id.text_start_time);
            mTextViewPlaceName = (TextView) itemView.findViewById(R.id.place_name);
            mTextViewAddress = (TextView) itemView.findViewById(R.id.place_address);
            mButtonPlaceInfo = itemView.findViewById(R.id.button_place_info);
            mTextViewDescription = (TextView) itemView.findViewById(R.id.text_description);
            mImageViewTravelMode = (ImageView) itemView.findViewById(R.id.button_travel_mode);
            mTextViewDistanceMatrix = (TextView) itemView.findViewById(R.id.place_distance_matrix);
            mPathView = (PathView) itemView.findViewById(R.id.path);
            mSectionDirections = itemView.findViewById(R.id.section_directions);
            mButtonDirections = itemView.findViewById(R.id.button_directions);
            mButtonMore = itemView.findViewById(R.id.button_more);
            mPhotosContainer = (ViewGroup) itemView.findViewById(R.id.section_photos);
            mRecyclerView = (RecyclerView) itemView.findViewById(R.id.photos);
            // Adds a fixed right-hand gap after every strip item, including the leading spacer.
            mRecyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(photosGap));

            mLayoutManager = new LinearLayoutManager(itemView.getContext());
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            mRecyclerView.setLayoutManager(mLayoutManager);

            // photoViewWidth sets each photo's width, and photosContentStart sets the width of the
            // leading spacer.
            mPhotosAdapter = new JourneyPhotosAdapter(itemView.getContext(), photoViewWidth, photosContentStart);

            mRecyclerView.setAdapter(mPhotosAdapter);
        }

    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        /**
         * The add-place area at the top of a day row. onBindViewHolder wires its buttons to the
         * previous day.
         */
        public View mSectionAddPlace;

        public TextView mTextViewDay;
        public TextView mTextViewDate;
        public TextView mTextViewDetail;
        public TextView mTextViewDescription;
        public PathView mPathView;
        public View mButtonMore;

        public View mButtonAddPlace;
        public TextView mButtonSuggestion;

        public DayViewHolder(View itemView) {
            super(itemView);
            mSectionAddPlace = itemView.findViewById(R.id.section_add_place);

            mTextViewDay = (TextView) itemView.findViewById(R.id.text_day);
            mTextViewDate = (TextView) itemView.findViewById(R.id.text_date);
            mTextViewDetail = (TextView) itemView.findViewById(R.id.text_day_detail);
            mTextViewDescription = (TextView) itemView.findViewById(R.id.text_description);
            mPathView = (PathView) itemView.findViewById(R.id.path);
            mButtonMore = itemView.findViewById(R.id.button_more);

            mButtonAddPlace = itemView.findViewById(R.id.button_add_place);
            mButtonSuggestion = (TextView) itemView.findViewById(R.id.button_suggestion);
        }
    }

    /**
     * The footer row: an add-day button, plus an add-place area wired to the last day.
     */
    private static class AddDayViewHolder extends RecyclerView.ViewHolder {
        public View mButtonAddDay;
        public View mButtonAddPlace;
        public TextView mButtonSuggestion;
        public View mSectionAddPlace;

        public AddDayViewHolder(View itemView) {
            super(itemView);
            mButtonAddDay = itemView.findViewById(R.id.button_add_day);
            mButtonAddPlace = itemView.findViewById(R.id.button_add_place);
            mButtonSuggestion = (TextView) itemView.findViewById(R.id.button_suggestion);
            mSectionAddPlace = itemView.findViewById(R.id.section_add_place);
        }
    }

    /**
     * Supplies one photo strip: position 0 is always a blank spacer, and positions 1..n hold
     * photos[0..n-1]. With no photos only the spacer remains, but the outer adapter hides the
     * strip in that case.
     */
    private static class JourneyPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_CLEARANCE = 0;
        private static final int VIEW_TYPE_PHOTO = 1;

        private Context mContext;
        private Photo[] mPhotos = new Photo[0];
        private int mPhotoWidth;
        private int mContentStart;
        private View.OnClickListener mOnPhotoClickListener;
        private JourneyPlace mPlace;

        public JourneyPhotosAdapter(Context context, int photoWidth, int contentStart) {
            mContext = context;
            mPhotoWidth = photoWidth;
            mContentStart = contentStart;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            View view = null;
            if (viewType == VIEW_TYPE_CLEARANCE) {
                view = new View(parent.getContext());
                vh = new PhotosClearanceViewHolder(view, mContentStart);
            } else if (viewType == VIEW_TYPE_PHOTO) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey_photo, parent, false);
                vh = new PhotoViewHolder(view, mPhotoWidth);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);

            if (viewType == VIEW_TYPE_PHOTO) {
                // The index is one lower than the position because of the leading spacer.
                final Photo photo = mPhotos[position - 1];
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

                loadPhoto(photoViewHolder.imageView, photo);

                // The photo tag is set here as well as inside loadPhoto, and the place tag lets
                // the shared click handler report which place the photo belongs to.
                photoViewHolder.imageView.setTag(TAG_PHOTO, photo);
                photoViewHolder.imageView.setTag(TAG_PLACE, mPlace);

                photoViewHolder.imageView.setImageBitmap(null);
                photoViewHolder.imageView.setOnClickListener(mOnPhotoClickListener);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_CLEARANCE;
            } else {
                return VIEW_TYPE_PHOTO;
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the spacer item at position 0.
            return 1 + mPhotos.length;
        }

        /**
         * Replaces the data without copying the array and rebinds the whole strip. Later changes
         * to the caller's array are therefore visible here.
         */
        public void updateData(JourneyPlace place, Photo[] photos) {
            mPlace = place;
            mPhotos = photos;
            notifyDataSetChanged();
        }

        public void setOnPhotoClickListener(View.OnClickListener listener) {
            mOnPhotoClickListener = listener;
        }

        /**
         * Source order: a local file first, then the remote URL with "300" appended, then the
         * photo id, fetched asynchronously. A photo with none of the three loads nothing.
         */
        private void loadPhoto(final ImageView imageView, final Photo photo) {
            imageView.setTag(TAG_PHOTO, photo);

            if (!TextUtils.isEmpty(photo.local_url)) {
                String url = photo.local_url;
                if (!TextUtils.isEmpty(photo.remote_url)) {
                    try {
                        // When both exist, the remote URL is passed URL-encoded as an extra query
                        // parameter on the local URL. The UTF-8 charset is always available, so
                        // the catch leaves the URL without the parameter only in theory.
                        url += "?" + ImageLoader.PARAM_ALTERNATIVE + "=" + URLEncoder.encode(photo.remote_url + "300", "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                ImageLoader.load(url, imageView, true);
            } else if (!TextUtils.isEmpty(photo.remote_url)) {
                ImageLoader.load(photo.remote_url + "300", imageView, true);
            } else if (!TextUtils.isEmpty(photo.id)) {
                ImageLoader.load(null, imageView);
                PhotoHelper.retrievePhotoData(mContext, photo, new PhotoHelper.OnRetrievedPhotoListener() {
                    @Override
                    public void onRetrievedPhoto(Photo updatedPhoto) {
                        // A recycled view may have been bound to another photo by the time this
                        // runs, so the load happens only if the view's tag still equals the
                        // retrieved photo. The non-empty remote_url check stops loadPhoto from
                        // taking the id branch again and looping.
                        if (updatedPhoto != null && updatedPhoto.equals(imageView.getTag(TAG_PHOTO)) && !TextUtils.isEmpty(updatedPhoto.remote_url)) {
                            loadPhoto(imageView, updatedPhoto);
                        }
                    }
                });
            }
        }
    }

    private static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public PhotoViewHolder(View itemView, int photoViewWidth) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            // The cast requires the image's parent in the photo layout to be a FrameLayout. Only
            // the width is forced; the height stays as set in the layout.
            FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) imageView.getLayoutParams());
            lp.width = photoViewWidth;
            imageView.setLayoutParams(lp);
        }
    }

    private static class PhotosClearanceViewHolder extends RecyclerView.ViewHolder {
        public PhotosClearanceViewHolder(View itemView, int clearanceWidth) {
            super(itemView);
            // The spacer is an empty view as wide as the path column and as tall as the strip,
            // which pushes the first photo to line up with the row's text.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(clearanceWidth, RecyclerView.LayoutParams.MATCH_PARENT));
        }
    }

    private static class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mSpace;

        public HorizontalSpaceItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only the right offset is set, so items keep no left gap and the spacer starts flush
            // with the strip's edge.
            outRect.right = mSpace;
        }
    }

    // endregion

    // region Inner Classes

    public static class IndexPath {
        /**
         * The zero-based day index. A row of -1 means the day row itself; otherwise row is the
         * zero-based index of a place within that day.
         */
        public int section;
        public int row;

        @Override
        public String toString() {
            return "IndexPath(section=" + section + ", row=" + row + ")";
        }
    }

    /**
     * Change notifications expressed in day/place coordinates rather than adapter positions;
     * getItemPosition gives the matching adapter positions. notifySectionRemoved also takes the
     * removed day's place count, since those rows disappear along with the day row.
     */
    public interface AdapterDataObservable {
        void notifyRowInserted(int section, int row);

        void notifyRowRemoved(int section, int row);

        void notifySectionInserted(int section);

        void notifySectionRemoved(int section, int numPlaces);

        void notifyChanged();

        void notifyChangeRowsInViewport();

        void notifyRowChanged(int section, int row);

        void notifyLoadMoreComplete();
    }

    // endregion

    // region Variables

    private static final int VIEW_TYPE_HEADER = 11;
    /**
     * Only the fact that these values differ matters; onCreateViewHolder and onBindViewHolder
     * compare against them.
     */
    private static final int VIEW_TYPE_FOOTER = 12;
    private static final int VIEW_TYPE_SECTION = 6;
    private static final int VIEW_TYPE_DATA = 7;
    private static final int VIEW_TYPE_MORE = 5;
    private static final int VIEW_TYPE_END = 4;

    /**
     * Attached only to places with a place_id, so the click always carries a place that has one.
     */
    private View.OnClickListener mOnPlaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                JourneyPlace place = ((JourneyPlace) v.getTag());
                mListener.onPlaceClick(place);
            }
        }
    };

    /**
     * Used by every photo in every strip. The place and photo come from the keyed tags set when
     * the photo was bound.
     */
    private View.OnClickListener mOnPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null)
                mListener.onPhotoClick(view,
                        (JourneyPlace) view.getTag(TAG_PLACE),
                        (Photo) view.getTag(TAG_PHOTO));
        }
    };

    private View.OnClickListener mOnTravelModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                JourneyPlace place = (JourneyPlace) v.getTag();
                mListener.onTravelModeClick(v, place);
            }
        }
    };

    /**
     * Opens Google Maps directions from this place to its destination with the stored mode, then
     * records an analytics event. Unlike the other handlers, it does not depend on mListener being
     * set.
     */
    private View.OnClickListener mOnDirectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JourneyPlace from = (JourneyPlace) v.getTag();
            ContextUtils.INSTANCE.startGoogleMapDirection(v.getContext(), from.loc, from.directions.destination.loc, from.directions.mode);
            AnalyticsHelper.send("journey", "click", "gmap");
        }
    };

    /**
     * The day comes from the tag set while binding, which is set only for editable journeys, the
     * same condition that shows the button.
     */
    private View.OnClickListener mOnDayMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener == null)
                return;

            JourneyDay day = (JourneyDay) view.getTag();
            mListener.onDayMore(view, day);
        }
    };

    private View.OnClickListener mOnPlaceMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener == null)
                return;

            JourneyPlace place = (JourneyPlace) view.getTag();
            mListener.onPlaceMore(view, place);
        }
    };

    /**
     * Chooses between adding and viewing by whether the place's note is empty at click time, not
     * at bind time.
     */
    private View.OnClickListener mOnPlaceNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener == null)
                return;

            JourneyPlace place = (JourneyPlace) view.getTag();

            if (TextUtils.isEmpty(place.desc)) {
                mListener.onAddNote(place);
            } else {
                mListener.onViewNote(place);
            }
        }
    };

    /**
     * Same rule as the place note handler, applied to a day's note.
     */
    private View.OnClickListener mOnDayNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener == null)
                return;

            JourneyDay day = (JourneyDay) view.getTag();

            if (TextUtils.isEmpty(day.desc)) {
                mListener.onAddNote(day);
            } else {
                mListener.onViewNote(day);
            }
        }
    };

    private View.OnClickListener mOnAddDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onAddDay();
        }
    };

    /**
     * The tagged day is the previous day for day rows and the last day for the footer, not
     * necessarily the row the button sits in.
     */
    private View.OnClickListener mOnDaySuggestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                JourneyDay day = (JourneyDay) v.getTag();
                mListener.onDaySuggestion(day);
            }
        }
    };

    /**
     * Same tag rule as the suggestion handler: a place is added to the day above the clicked day
     * row, or to the last day from the footer.
     */
    private View.OnClickListener mOnAddPlaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                JourneyDay day = (JourneyDay) v.getTag();
                mListener.onAddPlaceToDay(day);
            }
        }
    };

    // endregion
}
