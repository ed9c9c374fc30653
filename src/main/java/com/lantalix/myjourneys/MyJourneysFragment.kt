/*
 * Shows the user's journeys from the journey content provider as a list, reloading it whenever
 * that provider reports a change. A ContentObserver registered on attach triggers an asynchronous
 * query, or only sets a pending flag while the fragment is not resumed, in which case onResume
 * runs the query. Each query result is parsed into Journey objects, grouped into current,
 * unscheduled and past journeys, and handed to the adapter. An optional Place argument decides
 * whether tapping a journey opens it or adds that place to a day of it.
 */
package com.lantalix.myjourneys

import android.content.AsyncQueryHandler
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.lantalix.R
import com.lantalix.journey.JourneyItineraryDialog
import com.lantalix.model.Journey
import com.lantalix.model.JourneyDay
import com.lantalix.model.Place
import com.lantalix.provider.JourneyContract
import com.lantalix.ui.BaseFragment
import com.lantalix.util.AnalyticsHelper
import com.lantalix.util.ContextUtils

import java.util.Date

class MyJourneysFragment : BaseFragment() {

    /**
     * Built with the fragment, so one adapter instance serves every view this fragment creates.
     */
    private val adapter = MyJourneysAdapter()
    private var mPlanObserver: ContentObserver? = null
    /**
     * Set by the observer when a change arrives while the fragment is not resumed; onResume checks
     * it to run the deferred query.
     */
    private var mPendingUpdated: Boolean = false

    companion object {
        /**
         * A null place leaves the bundle without EXTRA_PLACE, which puts the list in browse mode
         * rather than add-a-place mode.
         */
        fun newInstance(place: Place?): MyJourneysFragment {
            val fragment = MyJourneysFragment()
            val args = Bundle()
            if (place != null) {
                args.putParcelable(EXTRA_PLACE, place)
            }
            fragment.arguments = args
            return fragment
        }

        val EXTRA_PLACE = "extra_place"
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The observer is created and registered once per attach; onDetach unregisters it and
        // clears the field, so the next attach registers again.
        if (mPlanObserver == null) {
            // The Handler is created on the thread running onAttach, so change callbacks are
            // delivered on that thread.
            mPlanObserver = object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    // The single-argument callback forwards to the two-argument one, so both paths
                    // share the same resumed check.
                    onChange(selfChange, null)
                }

                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    if (!isResumed) {
                        mPendingUpdated = true
                        return
                    }

                    queryJourneys()
                }
            }

            context!!.contentResolver.registerContentObserver(
                JourneyContract.Journeys.CONTENT_URI, true,
                mPlanObserver!!
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_journeys, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val place = arguments?.getParcelable<Place>(EXTRA_PLACE)

        // Itinerary buttons appear only in browse mode, where no place is being added.
        adapter.setShowItineraryButtons(place == null)
        getView()!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        getView()!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // With a place, the tap opens AddToJourneyDayActivity carrying both the place and the
        // tapped journey's id; without one, it opens the journey itself.
        adapter.setOnItemClickListener { _, item ->
            if (place == null) {
                ContextUtils.launchJourneyActivity(view.context, item.id, null)
            } else {
                val intent = Intent()
                intent.setClass(context, AddToJourneyDayActivity::class.java)
                intent.putExtra(AddToJourneyDayActivity.EXTRA_PLACE, place)
                intent.putExtra(AddToJourneyDayActivity.EXTRA_JOURNEY_ID, item.id)
                startActivity(intent)
            }
        }

        // The dialog is shown through childFragmentManager, and picking a day in it opens the
        // journey at that day.
        adapter.setOnClickItineraryListener {
            JourneyItineraryDialog.newInstanceWithJourneyId(
                it.title,
                it.id,
                object : JourneyItineraryDialog.JourneyItineraryDialogListener {
                    override fun onDayClick(journey: Journey, journeyDay: JourneyDay) {
                        ContextUtils.launchJourneyActivity(
                            view.context,
                            journey.id,
                            journeyDay.id
                        )
                    }
                }).show(
                childFragmentManager,
                JourneyItineraryDialog::class.java.simpleName
            )

            AnalyticsHelper.send("journey", "click", "itinerary")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Initial load; later reloads come from the observer or from onResume.
        queryJourneys()
    }

    override fun onResume() {
        super.onResume()

        if (mPendingUpdated) {
            queryJourneys()
        }
    }

    override fun onDetach() {
        super.onDetach()

        if (mPlanObserver != null) {
            context?.contentResolver?.unregisterContentObserver(mPlanObserver!!)
            mPlanObserver = null
        }
    }

    private fun queryJourneys() {
        // Without a context no query starts and the loading state is left unchanged.
        context?.run {
            setLoading(true)
            object : AsyncQueryHandler(this.contentResolver) {
                override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
                    super.onQueryComplete(token, cookie, cursor)

                    // If the query returned no cursor or the fragment has lost its activity, the
                    // result is dropped (its cursor closed) and the loading state stays set.
                    val localCursor = cursor ?: return
                    val currentActivity = activity ?: return localCursor.close()

                    setLoading(false)

                    val currentTime = Date()

                    val journeys = ArrayList<Journey>()
                    try {
                        while (localCursor.moveToNext()) {
                            // One Date is taken per result and shared by every row the parser
                            // reads.
                            journeys.add(MyJourneyViewHolder.parseJourney(currentActivity, localCursor, currentTime))
                        }

                        sortJourneys(journeys)
                    } catch (e: Exception) {
                    } finally {
                        localCursor.close()
                    }
                }
            }.startQuery(
                -1, null, JourneyContract.Journeys.CONTENT_URI, null, null, null,
                "journey_starting_time DESC"
            )
        }
    }

    /**
     * Splits journeys by end time against the current moment while keeping their query order
     * inside each group. For example, with journeys A ending tomorrow, B with no end time and C
     * ending yesterday, the list becomes A, B, C.
     */
    private fun sortJourneys(journeys: ArrayList<Journey>) {
        val currentTime = Date()

        // to hold the current journeys
        val currentJourneys = ArrayList<Journey>()

        // to hold the unscheduled journeys
        val unscheduledJourneys = ArrayList<Journey>()

        // to hold the past journeys
        val pastJourneys = ArrayList<Journey>()

        for (journey in journeys) {
            if (journey.endTime != null) {
                // The comparison is strict, so a journey whose end time equals the current
                // millisecond counts as past.
                if (journey.endTime!!.time > currentTime.time) { // this journey haven't start or haven't finished
                    currentJourneys.add(journey)
                } else { // this journey is finished
                    pastJourneys.add(journey)
                }
            } else { // this journey has no dates
                unscheduledJourneys.add(journey)
            }
        }

        // Current journeys come first, then unscheduled ones, then past ones; because the query
        // sorts by starting time descending, each group stays newest-first.
        val sortedJourneys = ArrayList<Journey>()
        sortedJourneys.addAll(currentJourneys)
        sortedJourneys.addAll(unscheduledJourneys)
        sortedJourneys.addAll(pastJourneys)

        adapter.updateData(sortedJourneys.toTypedArray(),false,null)
    }
}
