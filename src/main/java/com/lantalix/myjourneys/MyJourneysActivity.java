package com.lantalix.myjourneys;

import android.os.Bundle;

import com.lantalix.model.Place;
import com.lantalix.ui.BaseActivity;

/**
 * Hosts MyJourneysFragment. Given a place (extra_place), the fragment adds that place to the
 * journey the user picks.
 */
public class MyJourneysActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            // Null when no place was passed.
            Place place = getIntent().getParcelableExtra(MyJourneysFragment.Companion.getEXTRA_PLACE());
            // android.R.id.content makes the fragment fill the window, so this activity needs no
            // layout.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MyJourneysFragment.Companion.newInstance(place))
                    .commit();
        }
    }
}
