package com.lantalix.myjourneys

import android.content.Context
import android.database.Cursor
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import com.lantalix.R
import com.lantalix.model.Journey
import com.lantalix.util.DateTimeUtils

import java.util.Date

/**
 * One journey row of R.layout.list_item_plan: title, day count, departure and an itinerary button.
 */
class MyJourneyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mTextViewTitle: TextView = itemView.findViewById(R.id.title)
    val mTextViewDays: TextView = itemView.findViewById(R.id.text_days)
    val textViewStartTime: TextView = itemView.findViewById(R.id.text_start_time)
    val mButtonItinerary: View = itemView.findViewById(R.id.button_itinerary)

    companion object {
        /**
         * Journey(context, cursor) leaves the dates out, so the start and end times are parsed here,
         * and the departure is told relative to now, e.g. "In 3 days". A journey without a start
         * keeps null dates and no departure text.
         */
        fun parseJourney(context: Context, cursor: Cursor, now: Date): Journey {
            // Fills every field except the dates, including starting_time as text.
            val journey = Journey(context, cursor)
            // The start is a date only (sDateFormat).
            journey.startingTime = DateTimeUtils.parse(journey.starting_time, DateTimeUtils.sDateFormat)
            // The end is read straight from its column and carries a time of day as well as a date
            // (sDateTimeFormat).
            journey.endTime = DateTimeUtils.parse(cursor.getString(cursor.getColumnIndex("journey_ending_time")),
                    DateTimeUtils.sDateTimeFormat)
            if (journey.startingTime != null) {
                // DAY_IN_MILLIS is the smallest unit, so the text counts whole days. A start one
                // day back reads "Yesterday".
                journey.departureTimeString = DateUtils.getRelativeTimeSpanString(journey.startingTime.time,
                        now.time, DateUtils.DAY_IN_MILLIS)
            }
            return journey
        }
    }
}
