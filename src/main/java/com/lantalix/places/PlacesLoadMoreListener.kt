package com.lantalix.places

import android.os.Bundle
import android.text.TextUtils

import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.model.LantalixDataResult
import com.lantalix.model.PlacesResult
import com.lantalix.ui.widget.EnhancedRecyclerAdapter

class PlacesLoadMoreListener(private var activity: PlacesActivity): EnhancedRecyclerAdapter.OnLoadMoreListener {
	override fun onLoadMore(loadMoreBundle: Bundle?) {
		// With no query text, loading more falls back to the nearby search.
		if (TextUtils.isEmpty(activity.mQueryString)) {
			activity.queryNearbyPlaces()
		} else {
			Request.queryPlacesByText(Request.getSession(activity), activity.mQueryString, null, object : Request.LantalixCallback<PlacesResult> {
				override fun onError(error: LantalixDataResult) {
				}

				override fun onCompleted(result: PlacesResult, response: Response?) {
					if (result.results == null) {
						return
					}

					// Map markers are cleared before adding so they match only the latest text
					// results.
					activity.mMapFragment.clearPlaces()
					activity.mMapFragment.addGooglePlaces(result.results)

					activity.mPlacesAdapter.updateData(result.results, false, null)
				}
			})
		}
	}
}
