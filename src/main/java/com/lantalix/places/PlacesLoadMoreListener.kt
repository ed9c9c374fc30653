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
			// A null cursor asks for the first page; each page hands its own cursor to the next.
			val cursor = loadMoreBundle?.getString("cursor")
			Request.queryPlacesByText(Request.getSession(activity), activity.mQueryString, cursor, object : Request.LantalixCallback<PlacesResult> {
				override fun onError(error: LantalixDataResult) {
				}

				override fun onCompleted(result: PlacesResult, response: Response?) {
					if (result.results == null) {
						return
					}

					// Map markers are cleared before the first page so they match only the latest
					// text results.
					if (cursor == null) activity.mMapFragment.clearPlaces()
					activity.mMapFragment.addGooglePlaces(result.results)

					val next = Bundle()
					next.putString("cursor", result.cursor)
					if (cursor == null) activity.mPlacesAdapter.updateData(result.results, result.more, next)
					else activity.mPlacesAdapter.addData(result.results, result.more, next)
				}
			})
		}
	}
}
