/*
 * Shows a journey's photos full screen in a swipeable pager, with one ImageDetailFragment per
 * photo, built from the photo array and start position passed in the arguments. onCreateView wires
 * up the toolbar, a tap detector, the page listener and the adapter. The page listener and the
 * options menu keep a star icon in step with the current photo's highlight flag. Single taps
 * toggle the action bar and dim the system UI, and the zoom callbacks lock or unlock swiping. The
 * owner check made in onCreateView decides whether the highlight menu exists at all.
 */
package com.lantalix.journey;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lantalix.R;
import com.lantalix.model.Photo;
import com.lantalix.ui.BaseFragment;
import com.lantalix.ui.ImageDetailFragment;
import com.lantalix.ui.widget.MatrixImageView;
import com.lantalix.ui.widget.SwipeableViewPager;
import com.lantalix.ui.widget.viewpager.DepthPageTransformer;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.LogUtils;
import com.lantalix.util.ViewFxUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JourneyPhotosFragment extends BaseFragment
		implements ViewPager.OnPageChangeListener, MatrixImageView.OnZoomListener {

	private static final String TAG = "JourneyPhotosFragment";

	public static final String EXTRA_POSITION = "extra_current_position";
	public static final String EXTRA_PHOTOS = "extra_current_photos";

	private Toolbar mToolbar;

	private SwipeableViewPager mPager;
	private ImageDetailAdapter mAdapter;
	private MenuItem mItemHighlight;
	
	/**
	 * Set in onCreateView by comparing the journey owner's id with the signed-in user's id; false
	 * keeps the highlight menu from being created.
	 */
	private boolean mIsOwner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		View rootView = inflater.inflate(R.layout.activity_image_viewer, container, false);

		mToolbar = (Toolbar) rootView.findViewById(com.google.android.gms.R.id.toolbar);
		activity.setSupportActionBar(mToolbar);
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		mPager = (SwipeableViewPager) rootView.findViewById(R.id.pager);
		
		TapGestureListener listener = new TapGestureListener();
		final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(activity, listener);
		// Passes every touch to the tap detector but returns false, so the pager still receives
		// the event and swiping keeps working.
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		
		mPager.addOnPageChangeListener(this);
		
		// Casts the host to JourneyActivity, so this fragment only works inside that activity.
		mIsOwner = ((JourneyActivity) activity).getJourney().owner.id.equals(AccountUtils.getCurrentUser(activity).id);

		mPager.setPageTransformer(true, new DepthPageTransformer());
		mAdapter = new ImageDetailAdapter(getChildFragmentManager());
		
		// EXTRA_PHOTOS must be present, because a missing array makes photos.length throw; the
		// position defaults to 0 when absent.
		Bundle intentArgs = getArguments();
		int pos = intentArgs.getInt(EXTRA_POSITION, 0);
		Parcelable[] photos = intentArgs.getParcelableArray(EXTRA_PHOTOS);
		Photo[] ph = new Photo[photos.length];
		// A Parcelable[] cannot be cast as a whole to Photo[], so each element is cast one at a
		// time.
		for (int i = 0; i < photos.length; i++) {
			ph[i] = (Photo) photos[i];
		}
		// Photos go into the adapter before it is attached, so setCurrentItem(pos) sees the full
		// count.
		mAdapter.setPhotos(ph);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(pos);
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// For non-owners nothing is inflated and mItemHighlight stays null, which turns
		// updateHighlight into a no-op.
		if (mIsOwner) {
			inflater.inflate(R.menu.menu_image_viewer, menu);
			mItemHighlight = menu.findItem(R.id.action_highlight);
			updateHighlight(mAdapter.getPhoto(mPager.getCurrentItem()));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_highlight) {
			Photo photo = mAdapter.getPhoto(mPager.getCurrentItem());
			// Flips the flag on the adapter's own Photo object, so later page changes show the new
			// state, and then reports it to the activity.
			photo.highlight = !photo.highlight;
			updateHighlight(photo);
			((JourneyActivity) getActivity()).setPhotoHighlight(photo, photo.highlight);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		LogUtils.LOGD(TAG, "onDetach");
		// Restores the normal system UI in case a tap left it in low-profile mode.
		getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the star icon matched to the photo that has just been shown.
		updateHighlight(mAdapter.getPhoto(position));
	}

	private void updateHighlight(Photo photo) {
		if (mItemHighlight != null) {
			// Uses a filled star when the photo is highlighted and an outline otherwise; the icon
			// is tinted white after each swap.
			mItemHighlight.setIcon(photo.highlight ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_white_24dp);
			ViewFxUtils.tintDrawable(mItemHighlight.getIcon(), Color.WHITE);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onZoom() {
		// Swiping is turned off while an image is zoomed, so a drag pans the image instead of
		// changing the page; onFit turns it back on.
		mPager.enableSwiping(false);
	}

	@Override
	public void onFit() {
		mPager.enableSwiping(true);		
	}
	
	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();
			View decor = activity.getWindow().getDecorView();
			// Each confirmed single tap switches between a hidden bar with low-profile system UI
			// and a shown bar with visible UI; the first tap of a double tap is not confirmed.
			if (actionBar.isShowing()) {
				actionBar.hide();
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else { 
				actionBar.show();
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			return true;
		}
		
	}

	/**
	 * FragmentStatePagerAdapter keeps fragments only for nearby pages and saves the state of the
	 * others.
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
			// Each page gets a fresh ImageDetailFragment that receives its photo as an argument.
			Fragment f = new ImageDetailFragment();
			Bundle args = new Bundle();
			args.putParcelable(ImageDetailFragment.EXTRA_PHOTO, mPhotos.get(position));
			f.setArguments(args);
			return f;
		}
		
		public void setPhotos(Photo[] photos) {
			mPhotos.clear();
			mPhotos.addAll(Arrays.asList(photos));
		}
		
		public Photo getPhoto(int position) {
			return mPhotos.get(position);
		}
		
		public void clearPhotos() {
			mPhotos.clear();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager rebuild every page whenever the data set is
			// reported as changed.
			return POSITION_NONE;
		}
	}
}
