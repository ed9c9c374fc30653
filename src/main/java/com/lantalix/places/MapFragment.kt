/*
 * Shows places on a Google map with three kinds of markers: one selected label, one pinned label,
 * and icon markers for search results and for saved places. Saved places are read from a content
 * provider. Point-of-interest taps, long presses and marker clicks all go through
 * setSelectedMarker and then to the OnPlaceClickListener. Each camera move queries the saved
 * places inside the visible bounds on a background task, matches their markers by place id and
 * reports the list through onSavedPlacesUpdate. Icons and mIconGenerator are built in
 * onCreateView, and mMap is set only later when the map is ready, so most methods that use them
 * with !! must run after both.
 */
package com.lantalix.places

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.tasks.OnSuccessListener
import com.lantalix.R
import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.model.GeoPoint
import com.lantalix.model.GooglePlace
import com.lantalix.model.LantalixDataResult
import com.lantalix.model.Place
import com.lantalix.model.PlacesResult
import com.lantalix.provider.JourneyContract
import com.lantalix.util.IconGenerator
import com.lantalix.util.LocationUtils

/**
 * The fragment is its own camera-change and marker-click listener; onMapReady registers both on
 * the map and onDestroyView removes them.
 */
class MapFragment : SupportMapFragment(), GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {


    companion object {
        /**
         * Label markers draw above saved-place markers (100 and 101 against 2), and the pinned
         * label at 101 draws above the selected label at 100. Result markers set no z-index, so
         * they use the map default of 0 and sit below all three.
         */
        private val MARKER_ZINDEX_LABEL = 100
        private val MARKER_ZINDEX_PINNED_LABEL = 101
        private val MARKER_ZINDEX_SAVES  = 2
        private val TAG = "MapFragment"
    }

    /**
     * Stays null until the getMapAsync callback in onCreateView runs, so calls made before that
     * either do nothing (the ?. paths) or throw (the !! paths).
     */
    var mMap: GoogleMap? = null
    /**
     * Icons for search-result markers, built with the false flag; the matching fields below are
     * built with the true flag and used for saved places.
     */
    private var mLodgingIcon: Bitmap? = null
    private var mAirportIcon: Bitmap? = null
    private var mTrainIcon: Bitmap? = null
    private var mFoodIcon: Bitmap? = null
    private var mGasStationIcon: Bitmap? = null
    private var mParkingIcon: Bitmap? = null
    private var mPlaceIcon: Bitmap? = null

    private var mLodgingIconSaved: Bitmap? = null
    private var mAirportIconSaved: Bitmap? = null
    private var mTrainIconSaved: Bitmap? = null
    private var mFoodIconSaved: Bitmap? = null
    private var mGasStationIconSaved: Bitmap? = null
    private var mParkingIconSaved: Bitmap? = null
    private var mPlaceIconSaved: Bitmap? = null

    /**
     * An outside listener, called after the saved places are refreshed on each camera change.
     */
    private var mOnCameraChangeListener: GoogleMap.OnCameraChangeListener? = null
    private var mIconGenerator: IconGenerator? = null
    /**
     * The single label marker for the current selection. Its tag holds the Place or GooglePlace it
     * shows, and setSelectedMarker compares that tag to skip redrawing the same place.
     */
    private var mSelectedMarker: Marker? = null
    /**
     * Created on the first pinPlace call, then moved and relabelled in place until pinPlace gets
     * no usable place.
     */
    private var mPinnedMarker: Marker? = null
    /**
     * Saved-place markers keyed by place id, rebuilt on each refresh. Every tag is a Place, which
     * getSavedPlaces relies on when it casts.
     */
    private val mSavedPlaces = HashMap<String, Marker>()
    /**
     * Search-result markers mapped to their Place or GooglePlace. Saved, selected and pinned
     * markers are never stored here, so clearPlaces leaves them alone.
     */
    private val mPlacesMarkerMap = HashMap<Marker, Any>()
    private var mEnableSavedPlaces = true
    var mOnPlaceClickListener: OnPlaceClickListener? = null

    /**
     * Receives the current saved places after each refresh finishes on the main thread.
     */
    var onSavedPlacesUpdate: ((savedPlaces: Array<Place>)->Unit)? = null

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        mIconGenerator = IconGenerator(context)
        val v = super.onCreateView(inflater, container, savedInstanceState)!!

        v.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // The map arrives later through this callback, so all map listeners and the my-location
        // layer are set up inside it rather than here.
        getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                mMap = googleMap

                mMap!!.setOnPoiClickListener(object : GoogleMap.OnPoiClickListener {
                    override fun onPoiClick(pointOfInterest: PointOfInterest) {
                        // Builds a GooglePlace with only name, id and location, so a
                        // point-of-interest tap takes the same selection and listener path as a
                        // marker tap.
                        val googlePlace = GooglePlace()
                        googlePlace.name = pointOfInterest.name
                        googlePlace.place_id = pointOfInterest.placeId
                        googlePlace.geometry = GooglePlace.Geometry()
                        googlePlace.geometry.location = GeoPoint(pointOfInterest.latLng.latitude, pointOfInterest.latLng.longitude)

                        setSelectedMarker(googlePlace)
                        if (mOnPlaceClickListener != null) {
                            mOnPlaceClickListener!!.onPlaceClick(googlePlace)
                        }
                    }
                })

                mMap!!.setOnCameraChangeListener(this@MapFragment)
                mMap!!.setOnMarkerClickListener(this@MapFragment)
                mMap!!.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener{
                    override fun onMapLongClick(latLng: LatLng) {
                        val place = Place()
                        // Shows a loading label at once. If the lookup below finds a place, the
                        // first result replaces this label and its different tag makes
                        // setSelectedMarker redraw. An empty result or an error leaves the loading
                        // label in place.
                        place.name = context.getString(R.string.loading)
                        place.loc = GeoPoint(latLng.latitude, latLng.longitude)
                        setSelectedMarker(place)

                        // Look up the place at the pressed coordinates and replace the temporary label
                        Request.queryPlacesByText(
                                Request.getSession(context),
                                latLng.latitude.toString() + "," + latLng.longitude,
                                null,
                                object : Request.LantalixCallback<PlacesResult> {

                                    // The query text is the latitude and longitude joined by a
                                    // comma: a press at 48.85, 2.35 sends "48.85,2.35". Only
                                    // results[0] is used.
                                    override fun onCompleted(placesResult: PlacesResult, response: Response?) {
                                        if (placesResult.results != null && placesResult.results.isNotEmpty()) {
                                            setSelectedMarker(placesResult.results!![0])
                                            if (mOnPlaceClickListener != null) {
                                                mOnPlaceClickListener!!.onPlaceClick(placesResult.results!![0])
                                            }

                                        }
                                    }

                                    override fun onError(error: LantalixDataResult) {
                                    }
                                })
                    }
                })

                // The my-location layer is turned on only if fine or coarse location is granted.
                // The built-in button is hidden, so moveToMyLocation is the way to re-center.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    mMap!!.isMyLocationEnabled = true
                    mMap!!.getUiSettings().setMyLocationButtonEnabled(false)
                }
            }
        })

        val r = resources
        // Icons are built once per view. getPlaceIcon chooses between the false set here and the
        // true set below by its saved argument.
        mLodgingIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_hotel_white_18dp), false)
        mAirportIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_airport_white_18dp), false)
        mTrainIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_directions_train_white_18dp), false)
        mFoodIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_restaurant_white_18dp), false)
        mPlaceIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_place_white_18dp), false)
        mGasStationIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_gas_station_white_18dp), false)
        mParkingIcon = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_parking_white_18dp), false)

        mLodgingIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_hotel_white_18dp), true)
        mAirportIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_airport_white_18dp), true)
        mTrainIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_directions_train_white_18dp), true)
        mFoodIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_restaurant_white_18dp), true)
        mPlaceIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_place_white_18dp), true)
        mGasStationIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_gas_station_white_18dp), true)
        mParkingIconSaved = LocationUtils.createMarkerIcon(r, r.getDrawable(R.drawable.ic_local_parking_white_18dp), true)
        return v
    }

    override fun onDetach() {
        super.onDetach()
        mOnPlaceClickListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Detaches the fragment from the map's callbacks so a map outliving the view does not call
     * into it. The place listener is also cleared here and in onDetach.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (mMap != null) {
            mMap!!.setOnCameraChangeListener(null)
            mMap!!.setOnMarkerClickListener(null)
        }
        mOnPlaceClickListener = null
    }

    /**
     * Does nothing when no location permission is granted, when the fragment has no context, or
     * when the map is not ready yet.
     */
    fun setMyLocationEnabled(enable: Boolean) {
        val context = this.context
        if (context != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap?.setMyLocationEnabled(enable)
                mMap?.getUiSettings()?.setMyLocationButtonEnabled(false)
            }
        }
    }

    /**
     * Uses the last cached location, which can be null when none is known; the camera then stays
     * put. Otherwise it centers at zoom 14, animated or not.
     */
    fun moveToMyLocation(animate: Boolean) {
        val context = this.context
        if (context != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

                fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener(object : OnSuccessListener<Location> {
                            override fun onSuccess(location: Location?) {
                                if (location != null) {
                                    val camUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14f)
                                    if (animate) {
                                        mMap?.animateCamera(camUpdate)
                                    } else {
                                        mMap?.moveCamera(camUpdate)
                                    }
                                }
                            }
                        })
            }
        }
    }

    /**
     * Returns early when the current label already shows an equal place, so repeat clicks do not
     * flicker. Otherwise the old label is removed and a new one is added at MARKER_ZINDEX_LABEL
     * with the place as its tag. Needs mMap and mIconGenerator to be set.
     */
    fun setSelectedMarker(googlePlace: GooglePlace) {

        if (mSelectedMarker != null && mSelectedMarker!!.getTag() == googlePlace)
        {
            return
        }

        if (mSelectedMarker != null) {
            mSelectedMarker!!.remove()
        }

        val bmp = mIconGenerator!!.makeIcon(googlePlace.name)
        val bmpDescriptor = BitmapDescriptorFactory.fromBitmap(bmp)
        mSelectedMarker = mMap!!.addMarker(MarkerOptions().position(googlePlace.geometry.location.toLatLng())
                .icon(bmpDescriptor)
                .anchor(mIconGenerator!!.getAnchorU(), mIconGenerator!!.getAnchorV())
                .zIndex(MARKER_ZINDEX_LABEL.toFloat()))
        mSelectedMarker!!.setIcon(bmpDescriptor)
        mSelectedMarker!!.setPosition(googlePlace.geometry.location.toLatLng())
        mSelectedMarker!!.setAnchor(mIconGenerator!!.getAnchorU(), mIconGenerator!!.getAnchorV())
        mSelectedMarker!!.setTag(googlePlace)
    }

    /**
     * Same flow as the GooglePlace overload, but the position comes from place.loc rather than
     * geometry.location.
     */
    fun setSelectedMarker(place: Place) {

        if (mSelectedMarker != null && mSelectedMarker!!.getTag() == place)
        {
            return
        }

        if (mSelectedMarker != null) {
            mSelectedMarker!!.remove()
        }

        val bmp = mIconGenerator!!.makeIcon(place.name)
        val bmpDescriptor = BitmapDescriptorFactory.fromBitmap(bmp)
        mSelectedMarker = mMap!!.addMarker(MarkerOptions().position(place.loc.toLatLng())
                .icon(bmpDescriptor)
                .anchor(mIconGenerator!!.getAnchorU(), mIconGenerator!!.getAnchorV())
                .zIndex(MARKER_ZINDEX_LABEL.toFloat()))
        mSelectedMarker!!.setIcon(bmpDescriptor)
        mSelectedMarker!!.setPosition(place.loc.toLatLng())
        mSelectedMarker!!.setAnchor(mIconGenerator!!.getAnchorU(), mIconGenerator!!.getAnchorV())
        mSelectedMarker!!.setTag(place)
    }

    /**
     * Given a place with a location while the map is ready, this updates the pinned marker's icon,
     * position, anchor and tag, creating the marker the first time. A null place, a null location
     * or a missing map removes any existing pin and resets it to null.
     */
    fun pinPlace(place: Place?) {
        if (place != null && place.loc != null && mMap != null) {
            val bmp = mIconGenerator!!.makeIcon(place.name)
            val bmpDescriptor = BitmapDescriptorFactory.fromBitmap(bmp)
            if (mPinnedMarker == null) {
                mPinnedMarker = mMap!!.addMarker(MarkerOptions().position(place.loc.toLatLng())
                        .icon(bmpDescriptor)
                        .anchor(mIconGenerator!!.getAnchorU(), mIconGenerator!!.getAnchorV())
                        .zIndex(MARKER_ZINDEX_PINNED_LABEL.toFloat()))
            }
            mPinnedMarker!!.setIcon(bmpDescriptor)
            mPinnedMarker!!.setPosition(place.loc.toLatLng())
            mPinnedMarker!!.setAnchor(mIconGenerator!!.getAnchorU(), mIconGenerator!!.getAnchorV())
            mPinnedMarker!!.setTag(place)
        } else if (mPinnedMarker != null) {
            mPinnedMarker!!.remove()
            mPinnedMarker = null
        }
    }

    fun setOnPlaceClickListener(onPlaceClickListener: OnPlaceClickListener) {
        mOnPlaceClickListener = onPlaceClickListener
    }

    fun setOnCameraChangeListener(onCameraChangeListener: GoogleMap.OnCameraChangeListener) {
        mOnCameraChangeListener = onCameraChangeListener
    }

    /**
     * Reads the visible bounds from the map's projection, which requires mMap to be set; that
     * holds because this listener is only registered in onMapReady.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        val bounds = mMap!!.getProjection().getVisibleRegion().latLngBounds
        if (mEnableSavedPlaces) {
            updateSavedPlaces(bounds)
        }
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener!!.onCameraChange(cameraPosition)
        }
    }

    /**
     * Dispatches on the marker's tag type so the listener gets the matching overload. Returning
     * true in every case marks the click as handled, so the map's default behavior of centering
     * and opening an info window does not run, even for markers without a tag.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val tag = marker.tag
        if (tag != null) {
            if (tag is GooglePlace) {
                setSelectedMarker(tag)
                if (mOnPlaceClickListener != null) {
                    mOnPlaceClickListener!!.onPlaceClick(tag)
                }
            } else if (tag is Place) {
                setSelectedMarker(tag)
                if (mOnPlaceClickListener != null) {
                    mOnPlaceClickListener!!.onPlaceClick(tag)
                }
            }
            return true
        }
        return true
    }

    /**
     * Turning saved places on with the map ready refreshes them at once for the current view. In
     * every other case, including turning on before the map is ready, all saved markers are
     * removed and the map is emptied.
     */
    fun enableSavedPlaces(enable: Boolean) {
        mEnableSavedPlaces = enable
        if (mEnableSavedPlaces && mMap != null) {
            val bounds = mMap!!.getProjection().getVisibleRegion().latLngBounds
            updateSavedPlaces(bounds)
        } else {
            for (entry in mSavedPlaces.entries) {
                entry.value.remove()
            }
            mSavedPlaces.clear()
        }
    }

    /**
     * Order follows HashMap iteration, so callers should not rely on it.
     */
    fun getSavedPlaces(): Array<Place> {
        val list = ArrayList<Place>()
        for (entry in mSavedPlaces.entries) {
            list.add(entry.value.tag as Place)
        }
        return list.toTypedArray()
    }

    /**
     * Result markers are centered on their point at anchor 0.5, 0.5 and use the unsaved icon set.
     */
    private fun addGooglePlaceMarker(place: GooglePlace) : Marker {
        val bmpDescriptor = BitmapDescriptorFactory.fromBitmap(getPlaceIcon(place.types, false))
        val latLng = place.geometry.location.toLatLng()
        val marker = mMap!!.addMarker(MarkerOptions().title(place.name).position(latLng).icon(bmpDescriptor).anchor(0.5f, 0.5f))
        marker.tag = place
        return marker
    }

    private fun addPlaceMarker(place: Place) : Marker {
        val bmpDescriptor = BitmapDescriptorFactory.fromBitmap(getPlaceIcon(place.types, false))
        val latLng = place.loc.toLatLng()
        val marker = mMap!!.addMarker(MarkerOptions().title(place.name).position(latLng).icon(bmpDescriptor).anchor(0.5f, 0.5f))
        marker.tag = place
        return marker
    }

    /**
     * Adds markers without clearing earlier ones, so a place added twice gets two markers. Call
     * clearPlaces first to replace results.
     */
    fun addPlaces(places: Array<Place>) {
        for (place in places) {
            val marker = addPlaceMarker(place)
            mPlacesMarkerMap.put(marker, place)
        }
    }

    fun addGooglePlaces(googlePlaces: Array<GooglePlace>) {
        for (place in googlePlaces) {
            val marker = addGooglePlaceMarker(place)
            mPlacesMarkerMap.put(marker, place)
        }
    }

    /**
     * Removes only the search-result markers; the selected, pinned and saved markers stay on the
     * map.
     */
    fun clearPlaces() {
        for (entry in mPlacesMarkerMap.entries) {
            entry.key.remove()
        }
        mPlacesMarkerMap.clear()
    }

    /**
     * Scans types in array order and returns the first known type's icon. For example, ["lodging",
     * "airport"] gives the lodging icon because "lodging" comes first. Null, empty or unmatched
     * types fall back to the generic place icon. The result is null if called before onCreateView.
     */
    fun getPlaceIcon(types: Array<String>?, saved: Boolean): Bitmap? {
        if (types != null && types.size > 0) {
            for (type in types) {
                if ("airport" == type) {
                    return if (saved) mAirportIconSaved else mAirportIcon
                } else if ("train_station" == type) {
                    return if (saved) mTrainIconSaved else mTrainIcon
                } else if ("lodging" == type) {
                    return if (saved) mLodgingIconSaved else mLodgingIcon
                } else if ("food" == type) {
                    return if (saved) mFoodIconSaved else mFoodIcon
                } else if ("gas_station" == type) {
                    return if (saved) mGasStationIconSaved else mGasStationIcon
                } else if ("parking" == type) {
                    return if (saved) mParkingIconSaved else mParkingIcon
                }
            }
        }
        return if (saved) mPlaceIconSaved else mPlaceIcon
    }

    /**
     * Each call starts a new background task. Its result replaces the saved markers on the main
     * thread in onPostExecute.
     */
    private fun updateSavedPlaces(bounds: LatLngBounds) {
        object : AsyncTask<LatLngBounds, Void, ArrayList<Place>>() {
            protected override fun doInBackground(vararg params: LatLngBounds): ArrayList<Place> {
                // Without an activity the task returns an empty list, and onPostExecute then
                // removes every saved marker.
                val activity = this@MapFragment.getActivity()
                if (activity != null) {
                    val bounds = params[0]
                    // The four arguments follow the placeholders in order, with strict bounds: for
                    // southwest (10, 20) and northeast (11, 21), only rows with 10 < lat < 11 and
                    // 20 < lng < 21 are returned. Points exactly on an edge are left out.
                    val cursor = activity.getContentResolver().query(
                            JourneyContract.Places.SAVED_PLACES_CONTENT_URI,
                            null,
                            "place_loc_lat < ? AND place_loc_lat > ? AND place_loc_lng < ? AND place_loc_lng > ? ",
                            arrayOf<String>(bounds.northeast.latitude.toString(), bounds.southwest.latitude.toString(), bounds.northeast.longitude.toString(), bounds.southwest.longitude.toString()),
                            null)
                    val places = ArrayList<Place>()
                    // If a row fails to parse, the error is printed and the places read before it
                    // are still returned.
                    try {
                        while (cursor!!.moveToNext()) {
                            places.add(Place.fromCursor(cursor))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        cursor!!.close()
                    }
                    return places
                }
                return ArrayList(0)
            }

            /**
             * Runs on the main thread, so touching the markers and mMap here is done on the thread
             * that owns the map.
             */
            override fun onPostExecute(places: ArrayList<Place>) {
                super.onPostExecute(places)
                // Reuse markers of places still visible, drop the rest
                val current = HashMap<String, Marker?>()
                current.putAll(mSavedPlaces)
                mSavedPlaces.clear()
                var marker: Marker?
                var latLng: LatLng
                var bmpDescriptor: BitmapDescriptor
                for (place in places) {
                    // Taking each visible id out of current keeps any existing marker, along with
                    // its old tag and icon. Whatever remains in current after the loop is no
                    // longer visible and is removed below.
                    marker = current.remove(place.id)
                    if (marker == null) {
                        // New saved markers use the saved icon set and MARKER_ZINDEX_SAVES, so
                        // they draw above result markers and below labels.
                        bmpDescriptor = BitmapDescriptorFactory.fromBitmap(getPlaceIcon(place.types, true))
                        latLng = LatLng(place.loc.lat, place.loc.lng)
                        marker = mMap!!.addMarker(MarkerOptions().title(place.name).position(latLng).icon(bmpDescriptor).zIndex(MARKER_ZINDEX_SAVES.toFloat()).anchor(0.5f, 0.5f))
                        marker?.tag = place
                    }
                    mSavedPlaces.put(place.id, marker)
                }
                for (entry in current.entries) {
                    marker = entry.value
                    marker!!.remove()
                }
                current.clear()
                // Runs only after mSavedPlaces holds exactly the places in view.
                onSavedPlacesUpdate?.invoke(getSavedPlaces())
            }
        }.execute(bounds)
    }

    fun showLabels(places: ArrayList<Any>) {

    }

    /**
     * One overload per tag type, because Place and GooglePlace keep their location in different
     * fields.
     */
    interface OnPlaceClickListener {
        fun onPlaceClick(place: Place)
        fun onPlaceClick(place: GooglePlace)
    }
}
