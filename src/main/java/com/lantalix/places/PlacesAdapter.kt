/*
 * Shows a horizontal list of places, where each row may hold either a stored Place or a
 * GooglePlace. The shared Google API client is passed into every row holder when it binds its
 * item.
 */
package com.lantalix.places

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.google.android.gms.common.api.GoogleApiClient
import com.lantalix.R
import com.lantalix.model.GooglePlace
import com.lantalix.model.Place
import com.lantalix.ui.widget.EnhancedRecyclerAdapter
import com.lantalix.ui.widget.PlaceItemViewHolder

class PlacesAdapter(private val googleApiClient: GoogleApiClient): EnhancedRecyclerAdapter<Any>() {
	override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		var vh = holder as PlaceItemViewHolder
		var data = getData(position)

		// Items that are neither type leave the recycled holder showing whatever it last bound.
		if (data is Place) {
			vh.setPlace(googleApiClient, data)
		}
		else if (data is GooglePlace) {
			vh.setPlace(googleApiClient, data, null)
		}
	}

	override fun onCreateDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		// Each data row inflates its own list_item_place_h view, which PlaceItemViewHolder then
		// wraps.
		var view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_place_h, parent, false)
		return PlaceItemViewHolder(view)
	}
}
