/*
 * Feeds an autocomplete field with users whose name or e-mail matches the typed text. The Filter
 * runs the query in performFiltering, off the UI thread, and wraps each returned User in a
 * UserAutocomplete item. publishResults then swaps these into mResultList on the UI thread.
 * getView draws each row with the friends list's view holder, hiding its follow button and turning
 * off the profile tap on the icon.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Session;
import com.lantalix.model.User;
import com.lantalix.model.UsersAutocompleteResult;
import com.lantalix.ui.FriendsFragment;
import com.lantalix.util.LogUtils;

import java.util.ArrayList;

public class UserAutocompleteAdapter extends BaseAdapter implements Filterable {
	private static final String TAG = UserAutocompleteAdapter.class.getSimpleName();

	public static interface OnPlacePinnedListener{
		void onPinned(String placeId);
	}
	/**
	 * Current results returned by this adapter.
	 */
	private ArrayList<UserAutocomplete> mResultList = new ArrayList<>();

	private Context mContext;
	private int mTextHighlightColor;
	private AutocompleteFilter mPlaceFilter;
	/**
	 * Fetched once in the constructor and reused for every query.
	 */
	private Session mSession;
	/**
	 * Row layout inflated by getView for each new row.
	 */
	private int mResLayout;

	public UserAutocompleteAdapter(Context context, int textViewResourceId,
                                   AutocompleteFilter filter) {
		super();
		mContext = context;
		mSession = Request.getSession(context);
		mPlaceFilter = filter;
		mResLayout = textViewResourceId;
		mTextHighlightColor = context.getResources().getColor(R.color.main_color);
	}

	@Override
	public int getCount() {
		return mResultList.size();
	}

	@Override
	public UserAutocomplete getItem(int position) {
		return mResultList.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			// Inflated without a parent, so a recycled convertView is reused as is.
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					mResLayout, null, false);
		}
		final UserAutocomplete item = getItem(position);
		// A new holder is built on every call, so a recycled row is simply rebound with the new
		// item.
		FriendsFragment.UserViewHolder holder = new FriendsFragment.UserViewHolder(convertView);
		holder.userName.setText(item.primaryText);
		holder.userIconView.setUser(item.user);
		// Suggestion rows never open the user profile from their icon.
		holder.userIconView.setEnableLaunchUserProfile(false);
		holder.buttonFollow.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint gives empty results with a count of 0, which publishResults
				// treats as no match.
				if (constraint != null) {
					// Query the users for the entered constraint
					ArrayList<UserAutocomplete> resultList = getAutocomplete(constraint);
					// Assign the data to the FilterResults
					if (resultList != null) {
						results.values = resultList;
						results.count = resultList.size();
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no results the previous list is kept in mResultList, but the adapter is
				// marked invalidated.
				if (results != null && results.count > 0) {
					mResultList.clear();
					// The cast is valid because performFiltering only ever stores an ArrayList of
					// UserAutocomplete here.
					mResultList.addAll((ArrayList<UserAutocomplete>) results.values);
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	/**
	 * An item which represents a user autocomplete result.
	 */
	public class UserAutocomplete {

		public User user;

		public CharSequence primaryText;
		public CharSequence secondaryText;

		/**
		 * getAutocomplete always passes the user's name as primary text and an empty secondary
		 * text.
		 */
		UserAutocomplete(User user, CharSequence primaryText, CharSequence secondaryText) {
			this.user = user;
			this.primaryText = primaryText;
			this.secondaryText = secondaryText;
		}

		@Override
		public String toString() {
			// An autocomplete field uses this text when a suggestion is picked, since the filter
			// does not override the conversion to a string.
			return primaryText.toString();
		}
	}

	/**
	 * Queries the users matching the given name or e-mail.
	 *
	 * @param constraint Autocomplete query string
	 * @return Results of the query or null if the query was not successful.
	 */
	private ArrayList<UserAutocomplete> getAutocomplete(CharSequence constraint) {
		LogUtils.LOGI(TAG, "Starting autocomplete query for: " + constraint);

		// Runs on the filter's background thread, so the query may take its time without blocking
		// the UI.
		UsersAutocompleteResult results = Request.queryUsersByNameOrEmail(mSession, constraint.toString());
		if(results != null){
			LogUtils.LOGI(TAG, "Query completed. Received " + results.results.length + " predictions.");
			ArrayList<UserAutocomplete> resultList = new ArrayList<UserAutocomplete>(results.results.length);
			for (User user : results.results) {
				// Each row shows only the user's name as plain text with no spans added.
				SpannableString userPrimaryValue = new SpannableString(user.name);
				resultList.add(new UserAutocomplete(user, userPrimaryValue, ""));
			}
			return resultList;
		}else{
			LogUtils.LOGE(TAG, "Google API client is not connected for autocomplete query.");
			// performFiltering turns this null into an empty result.
			return null;
		}
	}

}
