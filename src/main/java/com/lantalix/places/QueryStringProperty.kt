/*
 * Every assignment through this delegate asks the activity for a nearby query once its map exists.
 * The old and new values are never examined.
 */
package com.lantalix.places

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class QueryStringProperty(
	private var initialValue: Any,
	value: Any,
	private var activity: PlacesActivity
) : ObservableProperty<Any>(value) {

	override fun afterChange(property: KProperty<*>, oldValue: Any, newValue: Any) {
		if (activity.mMap != null) {
			activity.requestQueryNearby()
		}
	}
}
