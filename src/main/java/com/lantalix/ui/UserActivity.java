/*
 * Shows one user's profile. onCreate takes the user from the "extra_user" extra, or builds a stub
 * holding only the id read from the intent's link. It compares that id with the signed-in account
 * to decide whether this is the own profile, and shows what is already known. It then builds the
 * friend-list tabs and asks the server for a fresh copy of the user, which replaces mUser and is
 * shown again. On the own profile, onActivityResult chains three steps: picking a photo, cropping
 * it, then uploading the cropped area as the new picture.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.User;
import com.lantalix.ui.widget.FollowButton;
import com.lantalix.ui.widget.UserIconView;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ImageLoader;

/**
 * A user's profile, from "extra_user" or a /u/<id> link: picture, name, counts, the friend
 * button and, in tabs, the user's friends, followers and following (own profile: suggestions
 * too). On the own profile the name is edited in EditProfileFragment and the picture can be
 * replaced by a cropped photo.
 */
public class UserActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell the picker's answer from the cropper's.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_CROP_PHOTO = 2;

    /**
     * Starts as the extra or the id-only stub and is replaced by the server copy once it arrives.
     */
    private User mUser;
    /**
     * Fixed in onCreate; it decides the picture button, the tab set, the edit fragment and the
     * follow button.
     */
    private boolean mIsMe;
    private UserIconView mProfilePicture;
    private TextView mTextName;
    private TextView mTextCounts;
    private FollowButton mButtonFollow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extra, only the id is set, so the first showUser call shows a new User's fields
        // until the server answers.
        mUser = getIntent().getParcelableExtra("extra_user");
        if (mUser == null) {
            mUser = new User();
            mUser.id = ContextUtils.INSTANCE.getUserId(getIntent().getData());
        }
        // Equal ids mean the signed-in user is viewing their own profile.
        mIsMe = mUser.id.equals(AccountUtils.getCurrentUser(this).id);

        mProfilePicture = findViewById(R.id.profile_picture);
        mTextName = findViewById(R.id.user_name);
        mTextCounts = findViewById(R.id.text_counts);
        mButtonFollow = findViewById(R.id.button_follow);
        // The picture view gets the user before any fetch, so it can show what the starting copy
        // holds.
        mProfilePicture.setUser(mUser);
        showUser();

        View buttonChangePicture = findViewById(R.id.button_change_picture);
        if (mIsMe) {
            buttonChangePicture.setVisibility(View.VISIBLE);
            buttonChangePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(ContextUtils.INSTANCE.getPhotoPickerIntent(), REQUEST_PICK_PHOTO);
                }
            });
        }

        // One tab per list; the own profile also offers suggestions. The first tab's list is
        // shown at start, another tab replaces it.
        final int[] types = mIsMe
                ? new int[] {FriendsFragment.TYPE_MY_FRIENDS, FriendsFragment.TYPE_MY_FOLLOWERS,
                        FriendsFragment.TYPE_MY_FOLLOWING, FriendsFragment.TYPE_MY_SUGGESTIONS}
                : new int[] {FriendsFragment.TYPE_USER_FRIENDS, FriendsFragment.TYPE_USER_FOLLOWERS,
                        FriendsFragment.TYPE_USER_FOLLOWING};
        // Four titles, but the loop below stops at types.length: another user's profile has 3
        // types and so gets friends, followers and following, without the suggestions title.
        int[] titles = {R.string.tab_friends, R.string.tab_followers, R.string.tab_following,
                R.string.tab_suggestions};
        TabLayout tabs = findViewById(R.id.tabs);
        for (int i = 0; i < types.length; i++) {
            tabs.addTab(tabs.newTab().setText(titles[i]));
        }
        // The listener is added after the tabs exist; the first list comes from the add
        // transaction further down, not from this callback.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs were added in the order of types, so the tab position indexes types
                // directly.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.friends_container, FriendsFragment.newInstance(types[tab.getPosition()], mUser))
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // After recreation the fragment manager restores the fragments itself; adding them again
        // would stack a second copy in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.friends_container, FriendsFragment.newInstance(types[0], mUser))
                    .commit();
            if (mIsMe) {
                // EditProfileFragment is a framework PreferenceFragment.
                getFragmentManager().beginTransaction()
                        .add(R.id.profile_container, new EditProfileFragment())
                        .commit();
            }
        }

        // Fetches the full user; the answer drives the second showUser call and the follow button.
        Request.getUser(Request.getSession(this), mUser.id, new Request.LantalixCallback<User>() {
            @Override
            public void onCompleted(User user, Response response) {
                // A closing activity or a null answer leaves the screen as it is.
                if (isFinishing() || user == null) {
                    return;
                }
                mUser = user;
                showUser();
                // The follow button stays hidden on the own profile and, for others, until the
                // server copy is there to bind it.
                if (!mIsMe) {
                    mButtonFollow.setUser(user);
                    mButtonFollow.setVisibility(View.VISIBLE);
                }
            }

            // Errors are ignored and the first values stay on screen.
            @Override
            public void onError(LantalixDataResult errResult) {
            }
        });
    }

    /**
     * Reads only mUser; it runs once with the starting copy and once with the server copy.
     */
    private void showUser() {
        setTitle(mUser.name);
        mTextName.setText(mUser.name);
        mTextCounts.setText(getString(R.string.pattern_user_counts,
                mUser.num_journeys, mUser.num_followers, mUser.num_following));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or cropper, or an answer with no intent, ends the flow with no
        // change.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        if (requestCode == REQUEST_PICK_PHOTO) {
            // The picker allows multiple selection; the first picked image is used.
            Uri uri = data.getData();
            // Without a single data URI, the first item of the clip data is taken, if there is
            // one.
            if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                uri = data.getClipData().getItemAt(0).getUri();
            }
            // With no URI found, the crop step is not started.
            if (uri != null) {
                Intent intent = new Intent(this, ImageCropperActivity.class);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_CROP_PHOTO);
            }
        } else if (requestCode == REQUEST_CROP_PHOTO) {
            // The crop answer carries the area to keep and, as its data, the image URI passed on
            // to the upload.
            RectF bounds = data.getParcelableExtra(ImageCropperActivity.EXTRA_BOUNDS);
            Request.updateProfilePictureAsync(Request.getSession(this), this, data.getData(), bounds,
                    new Request.LantalixCallback<User>() {
                        @Override
                        public void onCompleted(User user, Response response) {
                            // Only a non-empty picture URL from the server updates mUser and the
                            // shown picture.
                            if (user != null && !TextUtils.isEmpty(user.profile_picture)) {
                                mUser.profile_picture = user.profile_picture;
                                ImageLoader.load(user.profile_picture, mProfilePicture);
                            }
                        }

                        @Override
                        public void onError(LantalixDataResult errResult) {
                        }
                    });
        }
    }
}
