/*
 * Binds Journey rows into MyJourneyViewHolder: the title, the day count filled into
 * journey_day_count, the departure text, and an itinerary button whose visibility follows one
 * adapter-wide flag. The listeners are read when a click happens, so they can be set after
 * binding. A click whose listener is unset does nothing.
 */
package com.lantalix.myjourneys

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lantalix.R
import com.lantalix.model.Journey
import com.lantalix.ui.widget.EnhancedRecyclerAdapter

/**
 * The user's journeys as list_item_plan rows. A row click and the itinerary button each report the
 * row's journey.
 */
class MyJourneysAdapter : EnhancedRecyclerAdapter<Journey>() {
    private var mShowItineraryButtons = true
    private var mOnItemClickListener: ((View, Journey) -> Unit)? = null
    private var mOnClickItineraryListener: ((Journey) -> Unit)? = null

    fun setShowItineraryButtons(show: Boolean) {
        mShowItineraryButtons = show
        // Rebinds every row, so buttons already on screen change visibility at once.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (View, Journey) -> Unit) {
        mOnItemClickListener = listener
    }

    fun setOnClickItineraryListener(listener: (Journey) -> Unit) {
        mOnClickItineraryListener = listener
    }

    override fun onCreateDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_plan, parent, false)
        return MyJourneyViewHolder(view)
    }

    override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as MyJourneyViewHolder
        val journey = getData(position)
        vh.mTextViewTitle.text = journey.title
        // String.format fills the journey_day_count pattern with num_days, e.g. 3.
        vh.mTextViewDays.text = String.format(vh.itemView.context.getString(R.string.journey_day_count), journey.num_days)
        // A null departure, as parseJourney leaves for a journey without a start, shows as empty
        // text.
        vh.textViewStartTime.text = journey.departureTimeString
        vh.mButtonItinerary.visibility = if (mShowItineraryButtons) View.VISIBLE else View.GONE
        // Both lambdas capture this row's journey, and rebinding replaces them, so a recycled view
        // reports the journey it now shows.
        vh.mButtonItinerary.setOnClickListener { mOnClickItineraryListener?.invoke(journey) }
        vh.itemView.setOnClickListener { v -> mOnItemClickListener?.invoke(v, journey) }
    }
}
