/*
 * Shows a list of photos in a swipeable full-screen pager, starting at a given position. The
 * photos and start position come from the intent extras, and the activity finishes at once when
 * there are none. Each page is an ImageDetailFragment built by the static
 * FragmentStatePagerAdapter. Single taps on the pager toggle the action bar together with the
 * low-profile system UI.
 */
package com.lantalix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lantalix.R;
import com.lantalix.model.Photo;
import com.lantalix.ui.widget.viewpager.DepthPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends BaseActivity {

    public static final String EXTRA_PHOTOS = "extra_photos";
    public static final String EXTRA_POSITION = "extra_current_position";

    private ViewPager mPager;
    private ImageDetailAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle b = getIntent().getExtras();
        // Without extras there is no photo list, so the activity closes before setting up any
        // views.
        if (b == null) {
            finish();
            return;
        }
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setContentView(R.layout.activity_image_viewer);
        mPager = (ViewPager) findViewById(R.id.pager);
        final TapGestureListener tapListener = new TapGestureListener();
        final GestureDetectorCompat tapDetector = new GestureDetectorCompat(this, tapListener);
        // Toggles the bars once at startup; if the action bar is showing at that point, the viewer
        // opens with it hidden.
        tapListener.onSingleTapConfirmed(null);
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // Returning false lets the pager still handle the touch, so swiping and the page's
                // own zooming keep working while taps are watched.
                return false;
            }
        });
        mPager.setPageTransformer(true, new DepthPageTransformer());
        mAdapter = new ImageDetailAdapter(getSupportFragmentManager());
        // The start position defaults to the first photo when the extra is missing.
        final int position = b.getInt(EXTRA_POSITION, 0);
        final ArrayList<Photo> photos = b.getParcelableArrayList(EXTRA_PHOTOS);
        mAdapter.setPhotos(photos);
        // The photos are set before the adapter is attached, so the pager sees the full count when
        // it asks.
        mPager.setAdapter(mAdapter);
        // Must follow setAdapter, because the pager can only move to a page that the adapter
        // provides.
        mPager.setCurrentItem(position);
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final ActionBar actionBar = getSupportActionBar();
            final View decorView = getWindow().getDecorView();
            if (actionBar.isShowing()) {
                actionBar.hide();
                // Low-profile mode dims the system bars while the action bar is hidden; the
                // visible flag below clears it again.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                actionBar.show();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            return true;
        }
    }

    /**
     * Static, so the adapter keeps no reference to the activity; the state adapter can remove
     * off-screen page fragments and keep only their saved state.
     */
    private static class ImageDetailAdapter extends FragmentStatePagerAdapter {

        private List<Photo> mPhotos = new ArrayList<>();

        public ImageDetailAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each position, with that photo passed in its arguments,
            // so ImageDetailFragment reads it in onCreateView.
            Fragment f = new ImageDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable(ImageDetailFragment.EXTRA_PHOTO, mPhotos.get(position));
            f.setArguments(args);
            return f;
        }

        public void setPhotos(List<Photo> photos) {
            // Clears and then copies the items, so later changes to the caller's list do not
            // change the pages.
            mPhotos.clear();
            mPhotos.addAll(photos);
        }
    }
}
