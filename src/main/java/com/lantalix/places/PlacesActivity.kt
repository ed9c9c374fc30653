package com.lantalix.places

import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RatingBar
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.lantalix.R
import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.model.GeoPoint
import com.lantalix.model.GooglePlace
import com.lantalix.model.GooglePlaceReview
import com.lantalix.model.LantalixDataResult
import com.lantalix.model.Place
import com.lantalix.model.PlacesResult
import com.lantalix.model.handler.PlacesHandler
import com.lantalix.myjourneys.MyJourneysActivity
import com.lantalix.myjourneys.MyJourneysFragment
import com.lantalix.provider.JourneyContract
import com.lantalix.ui.BaseActivity
import com.lantalix.util.ContextUtils
import com.lantalix.util.PlaceHelper

/**
 * Place search on the map: nearby or text results as markers and a list, and the detail of one
 * place. Opens on a place (extra_place, extra_google_place_id or a /place/<id> link), a text query
 * (extra_query), or a map position (extra_init_position, extra_init_zoom); otherwise on the places
 * near the user. Its add action returns the shown place as extra_place when started for a result,
 * and otherwise offers the user's journeys.
 */
class PlacesActivity : BaseActivity() {

    companion object {
        private const val EXTRA_QUERY = "extra_query"
        private const val EXTRA_GOOGLE_PLACE_ID = "extra_google_place_id"
        private const val EXTRA_PLACE = "extra_place"
        private const val EXTRA_INIT_POSITION = "extra_init_position"
        private const val EXTRA_INIT_ZOOM = "extra_init_zoom"
        private const val REQUEST_SEARCH = 1
        private const val MENU_SEARCH = 1
        private const val MENU_ADD = 2
    }

    lateinit var mMapFragment: MapFragment
    lateinit var mPlacesAdapter: PlacesAdapter
    lateinit var mDetailAdapter: PlaceDetailAdapter
    lateinit var mPlaceHelper: PlaceHelper
    /**
     * Keyed by Google place id (gmap_place_id). handleSearch and showGooglePlace read it.
     */
    val mCachedPlaces = HashMap<String, Place>()
    /**
     * Null until getMapAsync delivers the map. Camera moves before that are skipped, and the
     * callback places the camera itself.
     */
    var mMap: GoogleMap? = null
    private lateinit var mResultsView: RecyclerView
    private lateinit var mDetailView: RecyclerView

    /**
     * Every new query runs the search again once the map is ready (QueryStringProperty); an empty
     * query searches nearby.
     */
    private var mQuery: Any by QueryStringProperty("", "", this)
    /**
     * The same value as mQuery, read and written as a String.
     */
    var mQueryString: String
        get() = mQuery as String
        set(value) {
            mQuery = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Comes before the adapters, which are given mGoogleApiClient.
        rebuildGoogleApiClient()
        mPlaceHelper = PlaceHelper(this)

        // The map fragment is declared in the layout, so it exists right after setContentView.
        mMapFragment = supportFragmentManager.findFragmentById(R.id.map) as MapFragment
        mMapFragment.setOnPlaceClickListener(object : MapFragment.OnPlaceClickListener {
            override fun onPlaceClick(place: Place) {
                setPlace(place)
            }

            override fun onPlaceClick(place: GooglePlace) {
                showGooglePlace(place)
            }
        })

        mPlacesAdapter = PlacesAdapter(mGoogleApiClient)
        mPlacesAdapter.setOnLoadMoreListener(PlacesLoadMoreListener(this))
        mResultsView = findViewById(R.id.recycler_view)
        mResultsView.layoutManager = LinearLayoutManager(this)
        mResultsView.adapter = mPlacesAdapter
        // The rows have no click of their own; each attached row opens the place it shows.
        mResultsView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    // Looked up at click time, because the attached view may now show a different
                    // row. Rows that are not data give -1 and are skipped.
                    val position = mPlacesAdapter.getDataPosition(mResultsView.getChildAdapterPosition(view))
                    if (position > -1) {
                        val data = mPlacesAdapter.getData(position)
                        if (data is GooglePlace) showGooglePlace(data) else if (data is Place) setPlace(data)
                    }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        })

        mDetailAdapter = PlaceDetailAdapter(mGoogleApiClient, this, mPlaceHelper)
        mDetailAdapter.setOnLoadMoreListener(PlacesDetailLoadMoreListener(this))
        mDetailAdapter.setOnNearbyClick {
            val loc = mDetailAdapter.place?.loc
            // The camera moves first, so the nearby search that the empty query starts covers the
            // place's surroundings.
            if (loc != null) mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(loc.toLatLng(), 14f))
            mQueryString = ""
        }
        mDetailView = findViewById(R.id.detail_view)
        // The header can be taller than the list, and the load-more row after it must still be
        // bound for the place's details to load, so one more list height is laid out.
        mDetailView.layoutManager = object : LinearLayoutManager(this) {
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int = mDetailView.height
        }
        mDetailView.adapter = mDetailAdapter

        val place = intent.getParcelableExtra<Place>(EXTRA_PLACE)
        val uri = intent.data
        // A passed place wins over a link, and both win over search extras.
        if (place != null) {
            setPlace(place)
        } else if (Intent.ACTION_VIEW == intent.action && uri != null) {
            // The detail list loads the rest of the place from its id.
            val linked = Place()
            linked.id = ContextUtils.getPlaceId(uri)
            setPlace(linked)
        } else {
            handleSearch(intent)
        }

        // The camera goes to extra_init_position (zoom extra_init_zoom, default 14) if given, else
        // to the shown place's location, else to the user's location.
        mMapFragment.getMapAsync { map ->
            mMap = map
            val initPosition = intent.getParcelableExtra<GeoPoint>(EXTRA_INIT_POSITION)
            val shown = mDetailAdapter.place
            if (initPosition != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(initPosition.toLatLng(),
                        intent.getFloatExtra(EXTRA_INIT_ZOOM, 14f)))
            } else if (shown?.loc != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(shown.loc.toLatLng(), 14f))
            } else {
                mMapFragment.moveToMyLocation(false)
            }
            mMapFragment.pinPlace(shown)
            // With no place shown, the nearby results are loaded instead.
            if (shown == null) {
                requestQueryNearby()
            }
        }
    }

    override fun onDestroy() {
        mDetailAdapter.release()
        super.onDestroy()
    }

    /**
     * A place picked in SearchGooglePlaceActivity opens its detail; a text becomes the query.
     */
    private fun handleSearch(data: Intent) {
        val googlePlaceId = data.getStringExtra(EXTRA_GOOGLE_PLACE_ID)
        val query = data.getStringExtra(EXTRA_QUERY)
        if (!TextUtils.isEmpty(googlePlaceId)) {
            val place = Place()
            place.gmap_place_id = googlePlaceId
            // A cached place keeps the details already loaded. Otherwise only the Google id is
            // known, and the detail list loads the rest.
            setPlace(mCachedPlaces[googlePlaceId] ?: place)
        } else if (query != null) {
            mQueryString = query
        }
    }

    /**
     * Shows the place's detail, pins it on the map and moves the camera to it when it has a
     * location. A place without details gets them from the detail list's load-more row
     * (PlacesDetailLoadMoreListener), which calls this again.
     */
    fun setPlace(place: Place) {
        mDetailAdapter.place = place
        mMapFragment.pinPlace(place)
        // Before the map is ready the camera is not moved here; the getMapAsync callback moves it
        // to the shown place instead.
        if (place.loc != null) mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(place.loc.toLatLng(), 14f))
        mResultsView.visibility = View.GONE
        mDetailView.visibility = View.VISIBLE
        // Rebuilds the menu so the add action matches the new place.
        invalidateOptionsMenu()
    }

    /**
     * A place known only by its id (a /place/<id> link) and not stored here is read from the
     * server on a worker and stored, so that saving it reaches the local store too. The detail
     * stops loading either way.
     */
    fun loadPlace(place: Place) {
        val session = Request.getSession(this)
        // AsyncTask.execute runs the block on AsyncTask's serial executor, off the main thread.
        AsyncTask.execute {
            // An error reply parses to a place without an id.
            val loaded = Request.getPlace(session, place.id)?.takeIf { it.id != null && it.loc != null }
            // A null or incomplete reply stores nothing.
            if (loaded != null) {
                contentResolver.applyBatch(JourneyContract.CONTENT_AUTHORITY,
                        arrayListOf(PlacesHandler.convertToOperation(contentResolver, loaded)))
            }
            runOnUiThread {
                // Identity check: if another place was opened meanwhile, this result is dropped
                // instead of replacing it.
                if (place === mDetailAdapter.place) {
                    if (loaded != null) setPlace(loaded)
                    // Ends the load-more row even when nothing was loaded.
                    mDetailAdapter.setHasMoreData(false)
                }
            }
        }
    }

    /**
     * A Google result is shown from the cache when its details were loaded before; otherwise by
     * its Google id, name and position until the details arrive.
     */
    private fun showGooglePlace(googlePlace: GooglePlace) {
        val cached = mCachedPlaces[googlePlace.place_id]
        if (cached != null) {
            setPlace(cached)
            return
        }
        val place = Place()
        place.gmap_place_id = googlePlace.place_id
        place.name = googlePlace.name
        // Without geometry the place has no location, and the camera stays where it is.
        place.loc = googlePlace.geometry?.location
        setPlace(place)
    }

    /**
     * Shows the results list again and empties it with a load-more row, whose listener
     * (PlacesLoadMoreListener) runs the text query, or queryNearbyPlaces when there is none.
     */
    fun requestQueryNearby() {
        mDetailView.visibility = View.GONE
        mResultsView.visibility = View.VISIBLE
        mMapFragment.pinPlace(null)
        invalidateOptionsMenu()
        mPlacesAdapter.updateData(arrayOf<Any>(), true, null)
    }

    /**
     * Places in the visible part of the map, within the distance from its centre to a corner.
     */
    fun queryNearbyPlaces() {
        // Without a map there is no visible region, so the call does nothing.
        val map = mMap ?: return
        val bounds = map.projection.visibleRegion.latLngBounds
        val radius = FloatArray(1)
        // The radius is half the region's diagonal, in metres. A view about 2 km by 2 km gives
        // about 1414 m.
        Location.distanceBetween(bounds.center.latitude, bounds.center.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, radius)
        // The radius is cut to whole metres.
        Request.queryNearbyPlacesAsync(Request.getSession(this), bounds, radius[0].toInt(), null, null,
                object : Request.LantalixCallback<PlacesResult> {
                    override fun onCompleted(result: PlacesResult?, response: Response?) {
                        // A reply without results keeps the current markers and list.
                        if (result?.results == null) return
                        // Old markers are cleared first, so only this reply's places are pinned.
                        mMapFragment.clearPlaces()
                        mMapFragment.addGooglePlaces(result.results)
                        // false drops the load-more row, so this list is not extended.
                        mPlacesAdapter.updateData(result.results, false, null)
                    }

                    override fun onError(errResult: LantalixDataResult?) {
                    }
                })
    }

    /**
     * Back from a place's detail returns to the results it was picked from, if any.
     */
    override fun onBackPressed() {
        // With an empty results list there is nothing to return to, and back leaves the screen.
        if (mDetailView.visibility == View.VISIBLE && mPlacesAdapter.itemCount > 0) {
            mDetailView.visibility = View.GONE
            mResultsView.visibility = View.VISIBLE
            mMapFragment.pinPlace(null)
            invalidateOptionsMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.hint_search_place)
                .setIcon(R.drawable.ic_search_grey600_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Only a place the server knows (it has an id) can go into a journey.
        if (mDetailView.visibility == View.VISIBLE && !TextUtils.isEmpty(mDetailAdapter.place?.id)) {
            menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.action_add_to_journey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SEARCH) {
            // The picked result comes back through onActivityResult into handleSearch.
            startActivityForResult(Intent(this, SearchGooglePlaceActivity::class.java), REQUEST_SEARCH)
            return true
        } else if (item.itemId == MENU_ADD) {
            // The add item exists only while a place with an id is shown, so place is set here.
            val place = mDetailAdapter.place!!
            // callingActivity is set only when this screen was started for a result. In that case
            // the place is returned instead of opening journeys.
            if (callingActivity != null) {
                // Uses the same key, extra_place, that this screen reads.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_PLACE, place))
                finish()
            } else {
                startActivity(Intent(this, MyJourneysActivity::class.java)
                        .putExtra(MyJourneysFragment.EXTRA_PLACE, place))
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result leaves the screen as it is.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            handleSearch(data)
        }
    }

    /**
     * One Google review: author, stars, when, and the text.
     */
    class PlaceReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mTextViewAuthor: TextView = itemView.findViewById(R.id.text_author)
        private val mRatingBar: RatingBar = itemView.findViewById(R.id.rating_bar)
        private val mTextViewTime: TextView = itemView.findViewById(R.id.text_time)
        private val mTextViewText: TextView = itemView.findViewById(R.id.text_review)

        fun bind(review: GooglePlaceReview) {
            mTextViewAuthor.text = review.author_name
            mRatingBar.rating = review.rating.toFloat()
            // Google gives the review time in seconds since the epoch.
            mTextViewTime.text = DateUtils.getRelativeTimeSpanString(review.time * 1000)
            mTextViewText.text = review.text
        }
    }
}
