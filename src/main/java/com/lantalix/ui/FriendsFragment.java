/*
 * Shows a paged list of users: the signed-in user's followers, following, friends or suggestions,
 * or another user's followers, following or friends. newInstance puts the list type and user in
 * the arguments, and onCreateView reads them before building the CollectionView. Pages arrive
 * through onLoadMore, which picks the request for mType and passes mCursor. mUsersCallback then
 * appends the users, stores the next cursor and the more flag, and rebuilds the inventory from
 * mUsers. A row click goes to the host's OnUserSelectedListener when the host implements it, and
 * otherwise opens the user's profile.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.graph.Session;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.User;
import com.lantalix.model.UsersBundle;
import com.lantalix.ui.widget.CollectionView;
import com.lantalix.ui.widget.CollectionViewCallbacks;
import com.lantalix.ui.widget.FollowButton;
import com.lantalix.ui.widget.UserIconView;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ViewFxUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class FriendsFragment extends Fragment implements CollectionViewCallbacks {

    /**
     * Chooses which request onLoadMore sends; read from ARG_TYPE into mType.
     */
    public static final int TYPE_MY_FOLLOWERS = 1;
    public static final int TYPE_MY_FOLLOWING = 2;
    public static final int TYPE_MY_SUGGESTIONS = 3;
    public static final int TYPE_USER_FOLLOWERS = 4;
    public static final int TYPE_USER_FOLLOWING = 5;
    public static final int TYPE_MY_FRIENDS = 6;
    public static final int TYPE_USER_FRIENDS = 7;

    public static final String ARG_USER = "arg_user";
    public static final String ARG_TYPE = "arg_type";

    /**
     * Also used as the inventory group id, so createCollectionViewHolder and
     * bindCollectionViewHolder get one of these as viewType.
     */
    private static final int GROUP_USERS_GRID = 1001;
    private static final int GROUP_USERS_LIST = 1002;

    private User mCurrentUser;
    private User mUser;
    private CollectionView mCollectionView;
    private int mViewType = GROUP_USERS_LIST;
    private ArrayList<User> mUsers = new ArrayList<>();
    /**
     * An empty cursor asks for the first page; each response replaces it with the cursor for the
     * next page.
     */
    private String mCursor = "";
    /**
     * Starts true so the first inventory reports more data before any page has loaded; afterwards
     * each response sets it.
     */
    private boolean mMore = true;
    private View mEmptyView;
    private int mType;
    /**
     * Set only in onAttach when the host implements the interface, and cleared in onDetach.
     */
    private OnUserSelectedListener mExternalListener;

    public FriendsFragment() {
        super();
    }

    public static FriendsFragment newInstance(int type, User user) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        bundle.putParcelable(ARG_USER, user);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity context = getActivity();

        // Read before the rows are bound, because bindCollectionViewHolder compares each row's id
        // with this user's id.
        mCurrentUser = AccountUtils.getCurrentUser(context);

        Bundle args = getArguments();
        mType = args.getInt(ARG_TYPE);
        mUser = args.getParcelable(ARG_USER);

        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        mEmptyView = rootView.findViewById(R.id.empty_view);
        // The invite button inside the empty view starts the app's share flow; the empty view is
        // shown only by mUsersCallback.
        AppCompatButton buttonInvite = (AppCompatButton) mEmptyView.findViewById(R.id.button_invite);
        ViewFxUtils.tint(buttonInvite, getResources().getColor(R.color.modern_green));
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextUtils.INSTANCE.startShareLantalix(v.getContext());
            }
        });

        // The layout is set to the list here on every view creation, whatever the field held
        // before.
        mViewType = GROUP_USERS_LIST;

        mCollectionView = (CollectionView) rootView.findViewById(R.id.collection_view);

        if (mViewType == GROUP_USERS_GRID) {
            Point size = ContextUtils.INSTANCE.getDisplaySize(context);
            int minWidth = getResources().getDimensionPixelSize(R.dimen.list_item_friend_min_width);
            // Integer division floors the column count: a display 1080 pixels wide with a 300
            // pixel minimum item width gives 3 columns.
            int columns = size.x / minWidth;
            mCollectionView.setLayoutManager(new GridLayoutManager(context, columns));
        }

        mCollectionView.setCollectionAdapter(this);
        // The first inventory has zero items and the more flag from mMore; later inventories are
        // rebuilt from the loaded users.
        mCollectionView.updateInventory(buildInventory());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mExternalListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity is checked; a parent fragment that implements the interface is not
        // used.
        if (context instanceof OnUserSelectedListener) {
            mExternalListener = (OnUserSelectedListener) context;
        }
    }

    public static void startUserActivity(Activity activity, View itemView, User user) {
        View imageView = itemView.findViewById(R.id.profile_picture);
        ContextUtils.INSTANCE.startUserActivity(activity, imageView, user);
    }

    /**
     * Builds one group without a header, whose item count is the number of loaded users and whose
     * more flag is mMore.
     */
    private CollectionView.Inventory buildInventory() {

        CollectionView.Inventory inventory = new CollectionView.Inventory();
        CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(mViewType);
        group.setShowHeader(false)
                .setItemCount(mUsers.size())
                .setMore(mMore);
        inventory.addGroup(group);
        return inventory;
    }


    @Override
    public RecyclerView.ViewHolder createCollectionViewHolder(Context context, ViewGroup parent, int viewType) {
        if (viewType == GROUP_USERS_GRID) {
            View v = LayoutInflater.from(context).inflate(R.layout.grid_item_user, parent, false);
            return new UserViewHolder(v);
        } else if (viewType == GROUP_USERS_LIST) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_user, parent, false);
            return new UserViewHolder(v);
        }
        // A view type other than the two group ids gets no holder.
        return null;
    }

    @Override
    public void bindCollectionViewHolder(RecyclerView.ViewHolder holder, int viewType, int section, int position, Object tag) {
        // The user is taken from mUsers at the section index, not at position.
        final User user = mUsers.get(section);
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        userViewHolder.itemView.setTag(user);
        userViewHolder.userName.setText(user.name);
        userViewHolder.userIconView.setUser(user);
        if (viewType == GROUP_USERS_LIST) {
            // Hides the follow button on the current user's own row; with nobody signed in the
            // current user's id is null and every row shows it.
            userViewHolder.buttonFollow.setVisibility(user.id.equals(mCurrentUser.id) ? View.GONE : View.VISIBLE);
            userViewHolder.buttonFollow.setUser(user);
        }
        // Runs after the list branch and overrides it, so the follow list never shows follow
        // buttons.
        if (mType == TYPE_MY_FOLLOWING) {
            userViewHolder.buttonFollow.setVisibility(View.GONE);
        }
        // The click listener reads the user from the tag set above, so the tag must be set before
        // any click can occur.
        userViewHolder.itemView.setOnClickListener(mOnUserClickListener);
    }

    @Override
    public void onLoadMore(int position) {
        Activity activity = getActivity();
        // A request made after the fragment has left its activity is skipped, since no session can
        // be obtained without one.
        if (activity == null) return;
        Session session = Request.getSession(activity);

        if (mType == TYPE_MY_FOLLOWERS) {
            // Every branch passes mCursor, so each call continues from the last page received; the
            // user types also need mUser from the arguments.
            Request.getMyFollowers(session, mCursor, mUsersCallback);
        } else if (mType == TYPE_MY_SUGGESTIONS) {
            Request.friendsSuggestion(session, mCursor, mUsersCallback);
        } else if (mType == TYPE_USER_FOLLOWERS) {
            Request.getUserFollowers(session, mUser.id, mCursor, mUsersCallback);
        } else if (mType == TYPE_USER_FOLLOWING) {
            Request.getUserFollowing(session, mUser.id, mCursor, mUsersCallback);
        } else if (mType == TYPE_MY_FOLLOWING) {
            Request.getMyFollowing(session, mCursor, mUsersCallback);
        } else if (mType == TYPE_MY_FRIENDS) {
            Request.getMyFriends(session, mCursor, mUsersCallback);
        } else if (mType == TYPE_USER_FRIENDS) {
            Request.getUserFriends(session, mUser.id, mCursor, mUsersCallback);
        }
    }

    @Override
    public void bindCollectionHeaderViewHolder(RecyclerView.ViewHolder holder, int groupId, String headerLabel) {
    }

    @Override
    public RecyclerView.ViewHolder createCollectionHeaderViewHolder(Context context, ViewGroup parent,
                                                                    int viewType) {
        // Headers are turned off in buildInventory, so no header holder is built.
        return null;
    }

    private View.OnClickListener mOnUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = (User) v.getTag();
            if (mExternalListener == null) {
                FriendsFragment.startUserActivity(getActivity(), v, user);
            } else {
                mExternalListener.onUserSelected(user);
            }
        }
    };

    private Request.LantalixCallback<UsersBundle> mUsersCallback = new Request.LantalixCallback<UsersBundle>() {
        @Override
        public void onCompleted(UsersBundle users, Response response) {
            // A page that arrives after the fragment has left its activity is dropped, and the
            // list stays as it was.
            if (getActivity() == null) return;
            mCursor = users.cursor;
            mMore = users.more;
            // Responses carry users in either users or results; results is used only when users is
            // null.
            if (users.users == null) {
                mUsers.addAll(Arrays.asList(users.results));
            } else {
                mUsers.addAll(Arrays.asList(users.users));
            }
            mCollectionView.updateInventory(buildInventory());
            // The empty view appears only after the last page has arrived with no users at all,
            // not while more pages may come.
            if (!mMore && mUsers.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(LantalixDataResult reason) {
        }
    };

    /**
     * Holds the row views looked up once from the grid or list item layout; buttonFollow is used
     * only for list rows.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public FollowButton buttonFollow;
        public UserIconView userIconView;
        public View imageViewCheck;

        public UserViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            buttonFollow = (FollowButton) itemView.findViewById(R.id.button_follow);
            userIconView = (UserIconView) itemView.findViewById(R.id.profile_picture);
            imageViewCheck = itemView.findViewById(R.id.image_check);
            userIconView.setEnableLaunchUserProfile(true);
        }
    }

    /**
     * Implemented by a host activity that takes row clicks itself instead of opening the user's
     * profile.
     */
    public interface OnUserSelectedListener {
        void onUserSelected(User user);
    }
}
