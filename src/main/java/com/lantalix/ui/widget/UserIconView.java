/*
 * Round avatar that shows a User's profile picture and can open that user's profile when tapped.
 * setUser loads the picture URL through ImageLoader when the User has one. Otherwise it queries
 * the users content provider by id in the background, writes the name and picture into the same
 * User object, and then loads the picture. setEnableLaunchUserProfile adds or removes the tap
 * handler, and init leaves it off.
 */
package com.lantalix.ui.widget;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lantalix.R;
import com.lantalix.model.User;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ImageLoader;

public class UserIconView extends RoundImageView {

	private User mUser;
	private boolean mEnableLaunchUserProfile = false;

	public UserIconView(Context context) {
		super(context);
		init();
	}

	public UserIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public UserIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		setRoundRadiusFraction(0.5f);
		// Placeholder shown behind the picture until an image is loaded.
		setBackgroundResource(R.drawable.ic_account_circle_grey600_36dp);
		setEnableLaunchUserProfile(mEnableLaunchUserProfile);
	}

	public void setUser(User user){
		// A null user is ignored and the current user and picture stay as they are.
		if(user == null) return;
		User previousUser = mUser;
		mUser = user;
		// A user with the same id is stored but not reloaded, so the picture already shown is
		// kept.
		if(previousUser != null && user != null && previousUser.id.equals(user.id)) return;
		if(TextUtils.isEmpty(user.profile_picture)){
			loadProfilePicture();
		}else{
			ImageLoader.load(mUser.profile_picture, this);
		}
	}

	public void setEnableLaunchUserProfile(boolean enable){
		mEnableLaunchUserProfile = enable;
		if(mEnableLaunchUserProfile){
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again on click in case the flag or the user changed after the
					// listener was set.
					if(mEnableLaunchUserProfile && mUser != null) {
						ContextUtils.INSTANCE.startUserActivity(v.getContext(), v, mUser);
					}
				}
			});
		}else{
			setOnClickListener(null);
			// Needed because setting a click listener, even a null one, makes the view clickable.
			setClickable(false);
		}
	}

	private void loadProfilePicture(){
		final ContentResolver resolver = getContext().getContentResolver();
		// The view may be rebound to another user before the answer comes; that answer is dropped.
		final String userId = mUser.id;
		android.content.AsyncQueryHandler queryHandler = new android.content.AsyncQueryHandler(resolver) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				try {
					if(cursor == null || !TextUtils.equals(userId, mUser.id)) {
						return;
					}
					// Only the first matching row is read; with no rows the user keeps its fields.
					if (cursor.moveToNext()) {
						// Changes the User object passed to setUser, so the caller sees the new
						// name and picture too.
						mUser.name = cursor.getString(cursor.getColumnIndex("user_name"));
						mUser.profile_picture = cursor.getString(cursor.getColumnIndex("user_profile_picture"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) cursor.close();
				}

				// Runs even after an empty cursor or a caught exception, loading whatever picture
				// value the user now holds.
				if(mUser != null) {
					ImageLoader.load(mUser.profile_picture, UserIconView.this);
				}
			}
		};
		// Starts the query
		queryHandler.startQuery(-1, null, JourneyContract.Users.CONTENT_URI, null, "user_id=?",
				new String[]{mUser.id}, null);
	}

}
