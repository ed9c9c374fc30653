/*
 * Fills the header row of a place detail list from a Place. At construction it sizes the photo
 * pager and the empty-photos view. Each bind shows or hides the address, phone and website rows,
 * wires the click handlers (booking, save/unsave, search, address copy, directions) and fills the
 * opening hours section. The holder keeps the id of the place last bound in mPlaceId, which the
 * save callbacks check so that a late server reply does not change a row reused for another place.
 * Save state is read from the place helper on bind and written back to it after a successful
 * server call.
 */
package com.lantalix.places

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.common.api.GoogleApiClient
import com.lantalix.R
import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.model.GooglePlace
import com.lantalix.model.LantalixDataResult
import com.lantalix.model.Place
import com.lantalix.ui.widget.ListDialogFragment
import com.lantalix.util.AnalyticsHelper
import com.lantalix.util.BookingUtils
import com.lantalix.util.ContextUtils
import com.lantalix.util.PlaceHelper

import java.util.Date

/**
 * Each child view is looked up once here; each `as` cast throws at construction if an id is
 * missing from the layout or names a different view type.
 */
class PlaceHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val mButtonSave = itemView.findViewById(R.id.button_save) as TextView
    val mButtonNearby =itemView.findViewById(R.id.button_nearby) as TextView
    val mButtonAbout =itemView.findViewById(R.id.button_about) as TextView
    val mSectionAddress =itemView.findViewById<View>(R.id.section_address)
    val mTextViewAddress =itemView.findViewById(R.id.button_address) as TextView
    val mTextViewPhone =itemView.findViewById(R.id.button_phone) as TextView
    val mTextViewWebsite =itemView.findViewById(R.id.button_website) as TextView
    val mTextViewOpeningHours =itemView.findViewById(R.id.button_opening_hours) as TextView
    val mButtonAccommodation =itemView.findViewById(R.id.button_accommodations) as View
    val mSectionOpeningHours =itemView.findViewById(R.id.section_opening_hours) as View
    val mButtonOpeningHoursDetail =itemView.findViewById(R.id.button_opening_hours_detail) as View
    val mButtonDirection =itemView.findViewById(R.id.button_direction) as View
    val mEmptyPhotosView =itemView.findViewById(R.id.empty_photos) as View
    val mImageViewer = itemView.findViewById(R.id.image_viewer) as ViewPager
    /**
     * Id of the place last passed to bind, null before the first bind; the save callbacks compare
     * against it.
     */
    private var mPlaceId: String? = null

    init {
        // Photo area is sized to a 4:3 ratio of the screen width
        val displaySize = ContextUtils.getDisplaySize(itemView.context)
        val params = mImageViewer.getLayoutParams() as LinearLayout.LayoutParams
        // Integer math on the screen width, e.g. 1080 px gives 1080 * 3 / 4 = 810 px, and 1081 px
        // also gives 810 because the division truncates.
        params.height = displaySize.x * 3 / 4
        mImageViewer.setLayoutParams(params)

        // The empty view gets the same height as the pager, so the row keeps one height whichever
        // of the two is shown.
        val emptyLp = mEmptyPhotosView.getLayoutParams() as LinearLayout.LayoutParams
        emptyLp.height = displaySize.x * 3 / 4
        mEmptyPhotosView.setLayoutParams(emptyLp)
        mEmptyPhotosView.visibility = View.GONE
    }

    /**
     * Every listener set here replaces the one from the previous bind, so a reused holder never
     * acts on an older place.
     */
    fun bind(place: Place, googleApiClient: GoogleApiClient, activity: AppCompatActivity, placeHelper: PlaceHelper, imageAdapter: PlaceDetailAdapter.ImageAdapter) {
        // Recorded before any listener is set, so save replies started from this bind compare
        // against this place.
        mPlaceId = place.id
        // TextUtils.isEmpty treats null and "" alike. Each branch sets visibility explicitly
        // because a reused holder may still show a field from the last place.
        if (TextUtils.isEmpty(place.formatted_address)) {
            mSectionAddress.visibility = View.GONE
        } else {
            mSectionAddress.visibility = View.VISIBLE
            mTextViewAddress.setText(place.formatted_address)
        }

        // Unlike the address, only the phone text view is hidden, not a whole section.
        if (TextUtils.isEmpty(place.phone)) {
            mTextViewPhone.visibility = View.GONE
        } else {
            mTextViewPhone.visibility = View.VISIBLE
            mTextViewPhone.setText(place.phone)
        }

        if (TextUtils.isEmpty(place.url)) {
            mTextViewWebsite.visibility = View.GONE
        } else {
            mTextViewWebsite.visibility = View.VISIBLE
            mTextViewWebsite.setText(place.url)
        }

        mButtonAccommodation.setOnClickListener { v ->
            BookingUtils.startBookingActivity(v.context, place.loc.lat, place.loc.lng, Date())
            AnalyticsHelper.send("place", "click", "hotels")
        }

        // The initial button state comes from the local record, not from the server.
        mButtonSave.isActivated = placeHelper.isSaved(place.id)
        updateOpeningHours(place.extras, activity)

        mButtonSave.setOnClickListener { v ->
            val session = Request.getSession(v.context)
            // The button and local record change only after the server answers with status "OK";
            // on any other status or on error the button keeps its old state, so a failed call
            // leaves UI and server in agreement. A reply after the holder moved to another place
            // leaves that place's button alone.
            if (v.isActivated) {
                AnalyticsHelper.send("place", "click", "unsave")
                Request.unsavePlaceAsync(session, place.id, object : Request.LantalixCallback<LantalixDataResult> {
                    override fun onCompleted(result: LantalixDataResult, response: Response) {
                        if (LantalixDataResult.RESULT_OK == result.status) {
                            // The guard matters because the callback holds the place from this
                            // bind while the holder may since show another place.
                            if (place.id == mPlaceId) mButtonSave.isActivated = false
                            // The local record is updated even if the holder moved on, so a later
                            // bind of this place reads the new state.
                            placeHelper.savePlace(place.id, false)
                        }
                    }

                    override fun onError(error: LantalixDataResult) {

                    }
                })
            } else {
                AnalyticsHelper.send("place", "click", "save")
                Request.savePlaceAsync(session, place.id, object : Request.LantalixCallback<LantalixDataResult> {
                    override fun onCompleted(result: LantalixDataResult, response: Response) {
                        if (LantalixDataResult.RESULT_OK == result.status) {
                            if (place.id == mPlaceId) mButtonSave.isActivated = true
                            placeHelper.savePlace(place.id, true)
                        }
                    }

                    override fun onError(error: LantalixDataResult) {

                    }
                })
            }
        }

        mButtonAbout.setOnClickListener {
            // appendQueryParameter encodes the place name, so spaces or symbols in it stay inside
            // the q value.
            val uri = Uri.parse("https://www.google.com.tw/search").buildUpon()
                    .appendQueryParameter("q", place.name)
                    .build()
            val customTabsIntent = ContextUtils.createChromeCustomTabsIntent(activity, uri)
            activity.startActivity(customTabsIntent)

            AnalyticsHelper.send("place", "click", "search on google")
        }

        mTextViewAddress.setOnClickListener { v ->
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clipData = ClipData.newPlainText("address", mTextViewAddress.getText())
            // The `!!` throws if the system returns no clipboard service.
            clipboard!!.setPrimaryClip(clipData)

            Toast.makeText(activity, activity.getString(R.string.msg_address_copied), Toast.LENGTH_SHORT).show()
            AnalyticsHelper.send("place", "click", "address")
        }

        mButtonDirection.setOnClickListener { v ->
            ContextUtils.startGoogleMapDirection(activity, null, place.loc, "driving")

            AnalyticsHelper.send("place", "click", "directions")
        }

        // The adapter is only re-pointed when the pager has none yet or its Google place id
        // differs. Rebinding the same place therefore does not reset the pager.
        if (mImageViewer.adapter == null || place.gmap_place_id != imageAdapter.googlePlaceId) {
            imageAdapter.setGooglePlaceId(place.gmap_place_id, this)
            mImageViewer.adapter = imageAdapter
        }

        // Each bind starts with the pager shown and the empty view hidden, even when the adapter
        // was kept.
        mEmptyPhotosView.visibility = View.GONE
        mImageViewer.visibility = View.VISIBLE
    }

    /**
     * Label precedence: permanently closed wins, then open_now when the network is available and
     * the value is present, else the plain opening hours label. Example: open_now true while
     * online gives a green "open now" label; the same data offline gives the plain label.
     */
    private fun updateOpeningHours(place: GooglePlace?, activity: AppCompatActivity) {
        if (place != null && place.opening_hours != null) {

            val opening_hours = place.opening_hours
            mSectionOpeningHours.visibility = View.VISIBLE
            val sb = SpannableStringBuilder()

            if (place.permanently_closed) {
                sb.append(activity.getString(R.string.label_permanently_closed))
                // The span runs from 0 to sb.length because the builder holds only this one label.
                sb.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.red)), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (ContextUtils.isNetworkAvailable(activity) && opening_hours!!.open_now != null) {
                if (opening_hours!!.open_now) {
                    sb.append(activity.getString(R.string.label_open_now))
                    sb.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.modern_green)), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    sb.append(activity.getString(R.string.label_closed))
                    sb.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.text_disabled_light)), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                // This label gets no colour span.
                sb.append(activity.getString(R.string.label_opening_hours))
            }

            mTextViewOpeningHours.setText(sb)

            // A new listener is set only when opening hours exist. Otherwise the section is hidden
            // along with any older listener.
            mButtonOpeningHoursDetail.setOnClickListener {
                val options: ArrayList<ListDialogFragment.Option> = ArrayList()
                // One dialog option per weekday_text line, each with an empty first argument; the
                // listener below does nothing on click, so the dialog only displays the hours.
                for (day : String in place.opening_hours.weekday_text){
                    options.add(ListDialogFragment.Option("", day))
                }
                val listDialog = ListDialogFragment.newInstance(
                        activity.getString(R.string.label_opening_hours),
                        options,
                        object : ListDialogFragment.ListDialogListener{
                            override fun onItemClick(dialog: DialogInterface?, option: String?) {

                            }
                })
                // The fragment is tagged with the dialog's simple class name.
                listDialog.show(activity.getSupportFragmentManager(), ListDialogFragment::class.java.simpleName)
            }

        } else {
            // Missing extras or missing opening_hours both hide the whole section.
            mSectionOpeningHours.visibility = View.GONE
        }
    }
}
