/*
 * Builds the rows of a place detail screen for a RecyclerView and drives a photo pager shown in
 * the header row. Assigning `place` rebuilds the row list and hands it to updateData.
 * getItemViewType then maps each data item to a header, section or review type by its runtime
 * class, and binding fills each row by holder class. The header row also gets the shared
 * ImageAdapter and the nearby click callback. ImageAdapter holds one photo metadata buffer for the
 * current place id and swaps it when the id changes; release() frees that buffer.
 */
package com.lantalix.places

import android.graphics.Point
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer
import com.google.android.gms.location.places.PlacePhotoMetadataResult
import com.google.android.gms.location.places.PlacePhotoResult
import com.google.android.gms.location.places.Places
import com.lantalix.R
import com.lantalix.model.GooglePlaceReview
import com.lantalix.model.ListItem
import com.lantalix.model.Place
import com.lantalix.ui.GooglePhotoFragment
import com.lantalix.ui.widget.EnhancedRecyclerAdapter
import com.lantalix.util.ContextUtils
import com.lantalix.util.PlaceHelper

import kotlin.properties.Delegates

class PlaceDetailAdapter(val googleApiClient: GoogleApiClient, val activity: AppCompatActivity, val placeHelper: PlaceHelper)
    : EnhancedRecyclerAdapter<Any>() {
    private val VIEW_TYPE_HEADER = 0
    private val VIEW_TYPE_SECTION = 1
    private val VIEW_TYPE_REVIEW = 2
    private val VIEW_TYPE_ITINERARY = 3
    var suggestedItinerary: List<ListItem>? = null
    private val mImageAdapter: ImageAdapter
    /**
     * Assigning null keeps whatever rows are already shown, while any non-null place rebuilds the
     * list from scratch. For example, a place with an id, extras and 3 reviews gives 5 items
     * (place, section header, 3 reviews) and hasMore false.
     */
    var place: Place? by Delegates.observable<Place?>(null) {
        prop, old, new ->
        if (new == null) return@observable
        val items = ArrayList<Any>()
        var hasMore = false

        // A place without an id gets no header row, and its details are still to load.
        if (TextUtils.isEmpty(new.id)) {
            hasMore = true
        } else {
            items.add(new)
        }

        // Missing extras also leave details to load; reviews are listed only when there is at least one,
        // after a section title.
        if (new.extras == null) {
            hasMore = true
        } else if (new.extras.reviews != null && new.extras.reviews.size > 0) {
            val reviewHead = activity.getString(R.string.reviews)
            items.add(EnhancedRecyclerAdapter.SectionHeader(reviewHead))
            for (r in new.extras.reviews) {
                items.add(r)
            }
        }

        // hasMore ends up true when either the id is empty or the extras are missing.
        updateData(items.toTypedArray(), hasMore, null)
    }

    init {
        // Photos are requested as squares as wide as the display, so a 1080-pixel-wide screen asks
        // for 1080x1080 images.
        val size = ContextUtils.getDisplaySize(activity)
        size.y = size.x //image is a square
        val fm = activity.supportFragmentManager
        mImageAdapter = ImageAdapter(fm, googleApiClient, size)
    }

    /**
     * Only rows the base adapter reports as data are reclassified. getDataPosition gives the index
     * into mData, or -1 when the row has no data item, and unrecognised item classes keep the base
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        val viewType = super.getItemViewType(position)
        if (viewType == EnhancedRecyclerAdapter.VIEW_TYPE_DATA) {
            val dataPosition = getDataPosition(position)
            if (dataPosition > -1) {
                val item = mData[dataPosition]

                return when (item) {
                    is Place -> VIEW_TYPE_HEADER
                    is EnhancedRecyclerAdapter.SectionHeader -> VIEW_TYPE_SECTION
                    is GooglePlaceReview -> VIEW_TYPE_REVIEW
                    else -> viewType
                }
            }
        }
        return viewType
    }

    override fun onCreateDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_place_detail_header, parent, false)
                return PlaceHeaderViewHolder(view)
            }
            VIEW_TYPE_SECTION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_section, parent, false)
                return EnhancedRecyclerAdapter.SectionHeaderViewHolder(view)
            }
            VIEW_TYPE_REVIEW -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_review, parent, false)
                return PlacesActivity.PlaceReviewViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_review, parent, false)
                return PlacesActivity.PlaceReviewViewHolder(view)
            }
        }
    }

    override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mData[position]
        val type = getItemViewType(position)

        // Both the holder class and the item class are checked, so a mismatched pair leaves the
        // row unbound rather than throwing.
        when (holder) {
            is EnhancedRecyclerAdapter.SectionHeaderViewHolder -> {
                if (item is EnhancedRecyclerAdapter.SectionHeader) {
                    holder.textViewTitle.text = item.title
                }
            }
            is PlacesActivity.PlaceReviewViewHolder -> {
                if (item is GooglePlaceReview) {
                    holder.bind(item)
                }
            }
        }

        if (type == VIEW_TYPE_HEADER) {
            val headerHolder = holder as PlaceHeaderViewHolder
            headerHolder.bind(item as Place, googleApiClient, activity, placeHelper, mImageAdapter)

            // The listener reads nearbyClick only when clicked, so a callback set after binding
            // through setOnNearbyClick still takes effect.
            headerHolder.mButtonNearby.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    nearbyClick?.invoke()
                }
            })
        }
    }

    private var nearbyClick: (() -> Unit)? = null

    /**
     * Frees only the photo buffer of the pager; the rows in mData are untouched.
     */
    fun release() {
        mImageAdapter.release()
    }

    fun setOnNearbyClick(callback: () -> Unit) {
        nearbyClick = callback
    }

    /**
     * Page count follows the size of the current metadata buffer. Its fragments hold no photos
     * themselves and ask mHandler to load the photo for their position.
     */
    class ImageAdapter(fm: FragmentManager, private var googleApiClient: GoogleApiClient, private val mSize: Point)
        : FragmentStatePagerAdapter(fm) {

        var googlePlaceId: String? = null
            private set

        private var mBuffer: PlacePhotoMetadataBuffer? = null
        private val mHandler = object : GooglePhotoFragment.GooglePhotoHandler {
            override fun onRetrievePhoto(position: Int, callback: ResultCallback<PlacePhotoResult>) {
                // Requests are dropped when the size is not positive, no buffer is held, or the
                // position is past the end. For example, position 5 with a count of 5 loads
                // nothing, and the callback never fires.
                if (mSize.x > 0 && mSize.y > 0 && mBuffer != null && position < mBuffer!!.count)
                    mBuffer!!.get(position).getScaledPhoto(googleApiClient, mSize.x, mSize.y)
                            .setResultCallback(callback)
            }
        }

        fun setGooglePlaceId(googlePlaceId: String?, vh: PlaceHeaderViewHolder) {
            // Rebinding the same place therefore does not refetch. A new id first clears the old
            // buffer, so the pager shows no pages while the new metadata loads.
            if (googlePlaceId == this.googlePlaceId) return //no change

            this.googlePlaceId = googlePlaceId
            clearBuffer()

            Places.GeoDataApi.getPlacePhotos(googleApiClient, googlePlaceId)
                    .setResultCallback(object : ResultCallback<PlacePhotoMetadataResult> {
                        override fun onResult(photos: PlacePhotoMetadataResult) {
                            // The id captured by this request is compared with the current one. If
                            // the id changed from A to B before A's result arrived, A's buffer is
                            // released and dropped.
                            if (!photos.status.isSuccess || googlePlaceId != this@ImageAdapter.googlePlaceId) {
                                photos.photoMetadata?.release()
                                return
                            }
                            // A buffer for the same id may already be held if the id switched away
                            // and back, so it is released before being replaced.
                            clearBuffer()
                            val buffer = photos.photoMetadata
                            // A null or empty result shows the empty view; mBuffer may then be
                            // null, which getCount treats as zero pages.
                            if (buffer == null || buffer.count <= 0) {
                                vh.mImageViewer.visibility = View.GONE
                                vh.mEmptyPhotosView.visibility = View.VISIBLE
                            } else {
                                vh.mEmptyPhotosView.visibility = View.GONE
                                vh.mImageViewer.visibility = View.VISIBLE
                            }
                            mBuffer = buffer
                            notifyDataSetChanged()
                        }
                    })
        }

        override fun getItem(position: Int): Fragment {
            return GooglePhotoFragment.newInstance(position, mHandler)
        }

        override fun getCount(): Int {
            return if (mBuffer == null) 0 else mBuffer!!.count
        }

        private fun clearBuffer() {
            // Pages are refreshed only when a buffer was actually held.
            if (mBuffer != null) {
                mBuffer!!.release()
                mBuffer = null
                notifyDataSetChanged()
            }
        }

        fun release() {
            // Unlike clearBuffer, this neither clears mBuffer nor refreshes the pages.
            if (mBuffer != null) mBuffer!!.release()
        }
    }
}
