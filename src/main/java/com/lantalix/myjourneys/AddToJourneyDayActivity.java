/*
 * Builds a RecyclerView as its whole content, asks JourneyHelper for the journey asynchronously,
 * and fills the days adapter when the journey arrives. A day click hands that day to addPlace.
 * addPlace relies on mJourney from the callback and mPlace from the intent. It then opens the
 * journey at that day and finishes.
 */
package com.lantalix.myjourneys;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.lantalix.R;
import com.lantalix.journey.JourneyDaysAdapter;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Place;
import com.lantalix.ui.BaseActivity;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.JourneyHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Lists the days of a journey (extra_journey_id); the picked day gets the place (extra_place) as
 * its last place, and the journey opens at that day.
 */
public class AddToJourneyDayActivity extends BaseActivity {
    public static final String EXTRA_PLACE = "extra_place";
    public static final String EXTRA_JOURNEY_ID = "extra_journey_id";

    private JourneyHelper mJourneyHelper;
    private Journey mJourney;
    private Place mPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Read once here; each pick copies it into a new JourneyPlace.
        mPlace = getIntent().getParcelableExtra(EXTRA_PLACE);
        mJourneyHelper = new JourneyHelper(this);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final JourneyDaysAdapter adapter = new JourneyDaysAdapter();
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        adapter.setOnItemClickListener(new Function2<View, Object, Unit>() {
            @Override
            public Unit invoke(View view, Object data) {
                // The listener is typed Object, and only JourneyDay rows lead to an add.
                if (data instanceof JourneyDay) {
                    addPlace((JourneyDay) data);
                }
                // Java must return something for the Unit result; null is accepted.
                return null;
            }
        });

        mJourneyHelper.getJourneyAsync(getIntent().getStringExtra(EXTRA_JOURNEY_ID), new JourneyHelper.JourneyCallback() {
            @Override
            public void onCompleted(Journey journey) {
                // A journey that cannot be found shows a toast and closes this screen instead of
                // listing days.
                if (journey == null) {
                    Toast.makeText(AddToJourneyDayActivity.this, R.string.msg_journey_not_exist, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                mJourney = journey;
                adapter.setJourney(journey);
            }
        });
    }

    /**
     * The same steps as adding a place on the journey screen: ordered after the day's last place
     * (driving there by default), stored and pushed by JourneyHelper.
     */
    private void addPlace(JourneyDay day) {
        JourneyPlace place = new JourneyPlace(mPlace);
        place.day_client_id = day.client_id;

        // A day with no places gives null here; a day with three places passes places[2].
        JourneyPlace lastPlace = day.places.length > 0 ? day.places[day.places.length - 1] : null;
        // The order is computed before the place is added, so it is stored and pushed with its
        // position already set.
        mJourneyHelper.calculateJourneyPlaceOrder(place, lastPlace, null);
        mJourneyHelper.addJourneyPlace(mJourney, day, place);

        // Opens by the journey's and the day's id, not client_id; finish removes this picker from
        // the back stack.
        ContextUtils.INSTANCE.launchJourneyActivity(this, mJourney.id, day.id);
        finish();
    }
}
