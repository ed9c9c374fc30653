/*
 * Acts on the load-more trigger of the place detail list. While a place has no extras, it fetches
 * full details from local storage by id, from Google by gmap_place_id, or from both. The detailed
 * place is pushed into the activity and its cache, and load-more is then switched off. Once extras
 * are present, the same trigger instead fetches a suggested itinerary for the place. Every
 * callback first checks that the adapter still shows the place that started the request.
 */
package com.lantalix.places

import android.os.Bundle
import android.text.TextUtils

import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.model.LantalixDataResult
import com.lantalix.model.ListItemResult
import com.lantalix.model.Place
import com.lantalix.ui.widget.EnhancedRecyclerAdapter
import com.lantalix.util.PlaceHelper

class PlacesDetailLoadMoreListener(private val activity: PlacesActivity) : EnhancedRecyclerAdapter.OnLoadMoreListener {
	override fun onLoadMore(loadMoreBundle: Bundle?) {
		val place = activity.mDetailAdapter.place

		if (place != null) {
			// Missing extras mark a place whose details are not loaded yet; a place that has
			// extras goes straight to the itinerary request.
			if (place.extras == null) {
				if (!TextUtils.isEmpty(place.id)) {
					activity.mPlaceHelper.getPlaceAsync(place.id, object : PlaceHelper.PlaceCallback {
						override fun onCompleted(storedPlace: Place?) {
							// This is an identity check, so a result that arrives after the user
							// has switched places is dropped.
							if (place !== activity.mDetailAdapter.place) return
							// A shown place is final: its load-more row is not armed again, even
							// when it still has no extras, so the details are not requested forever.
							if (storedPlace != null) {
								activity.setPlace(storedPlace)
								activity.mDetailAdapter.setHasMoreData(false)
							} else if (TextUtils.isEmpty(place.gmap_place_id)) {
								// Not stored here and not a Google place (a /place/<id> link).
								activity.loadPlace(place)
							}

							// The Google lookup starts after the stored branch whatever it found,
							// and its result replaces the stored place that setPlace showed.
							activity.mPlaceHelper.getGooglePlaceDetailAsync(activity.mGoogleApiClient, place.gmap_place_id, object : PlaceHelper.PlaceCallback {
								override fun onCompleted(detailedPlace: Place) {
									// The result is cached under both ids, so a later lookup by
									// either key finds it.
									activity.mCachedPlaces[place.id] = detailedPlace
									activity.mCachedPlaces[place.gmap_place_id] = detailedPlace

									if (place !== activity.mDetailAdapter.place) return
									activity.setPlace(detailedPlace)
									activity.mDetailAdapter.setHasMoreData(false)
								}
							})
						}
					})
				} else if (!TextUtils.isEmpty(place.gmap_place_id)) {
					activity.mPlaceHelper.getGooglePlaceDetailAsync(activity.mGoogleApiClient, place.gmap_place_id, object : PlaceHelper.PlaceCallback {
						override fun onCompleted(detailedPlace: Place) {
							// This place has no id of its own, so the cache key is the id carried
							// by the fetched details.
							activity.mCachedPlaces[detailedPlace.id] = detailedPlace
							activity.mCachedPlaces[place.gmap_place_id] = detailedPlace

							if (place !== activity.mDetailAdapter.place) return
							activity.setPlace(detailedPlace)
							activity.mDetailAdapter.setHasMoreData(false)
						}
					})
				}
			} else {
				Request.getPlaceItinerary(Request.getSession(activity), place.id, null,
					object : Request.LantalixCallback<ListItemResult> {
						// Errors are ignored, and any earlier suggested itinerary stays in place.
						override fun onError(error: LantalixDataResult) {
						}

						override fun onCompleted(result: ListItemResult, response: Response) {
							// This compares ids rather than identity, so a replaced object for the
							// same place still receives its itinerary.
							if (place.id != activity.mDetailAdapter.place?.id) return
							// The result array is spread into a read-only list for the adapter.
							activity.mDetailAdapter.suggestedItinerary = listOf(*result.results)
						}
					})
			}
		}
	}
}
