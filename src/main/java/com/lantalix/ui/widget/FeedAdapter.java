/*
 * Adapts a list of Post objects to a sectioned RecyclerView collection through
 * CollectionViewCallbacks, inflating one card layout for the posts group and filling it with
 * owner, time, title, preview image and social counters. The constructor prepares icons and three
 * colored circle drawables. createCollectionViewHolder fixes a 16:9 image size from the first
 * measured parent, and bindCollectionViewHolder reads posts by index from the shared mPosts list
 * that addPosts, insertPosts and removePostByTargetId change. The social view's listener writes
 * like and comment changes back into the bound Post, so a later rebind shows them.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.model.Comment;
import com.lantalix.model.Journey;
import com.lantalix.model.Post;
import com.lantalix.model.User;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.ImageLoader;
import com.lantalix.util.LocationUtils;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class FeedAdapter implements CollectionViewCallbacks {
	/**
	 * Group and child type id for post cards; the create and bind methods act only on this type.
	 */
	public static final int GROUP_POSTS = 100;
	public static final int GROUP_AD = 101;

	public static final int GROUP_LAST_ID = GROUP_AD;

	/**
	 * Zero until a holder is created from a measured parent, then that parent's width and its 16:9
	 * height, reused for every card and for map preview URLs.
	 */
	protected int mImageWidth = 0;
	protected int mImageHeight = 0;
	protected Drawable mJourneyIcon;
	protected Drawable mCheckInIcon;
	protected Drawable mJourneyBgIcon;
	protected Drawable mPlanBgIcon;
	protected Drawable mCheckInBgIcon;
	protected User mCurrentUser;


	/**
	 * Backing data in display order; inGroupIndex values index straight into it.
	 */
	private ArrayList<Post> mPosts = new ArrayList<>();

	public FeedAdapter(Context context, User currentUser) {
		mCurrentUser = currentUser;

		Resources resource = context.getResources();
		mJourneyIcon = resource.getDrawable(R.drawable.ic_photo_album_black_24dp);
		mCheckInIcon = resource.getDrawable(R.drawable.ic_place_grey600_24dp);
		mJourneyBgIcon = getPostTypeBgDrawable(context, resource.getColor(R.color.main_color));
		mPlanBgIcon = getPostTypeBgDrawable(context, resource.getColor(R.color.plan_color));
		mCheckInBgIcon = getPostTypeBgDrawable(context, resource.getColor(R.color.on_going_color));
	}

	/**
	 * Builds an oval ShapeDrawable filled with the given color, with square bounds of
	 * post_type_icon_width pixels, so it draws as a circle of that diameter.
	 */
	private Drawable getPostTypeBgDrawable(Context context, int color) {
		Resources resources = context.getResources();
		ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
		shapeDrawable.getPaint().setColor(color);
		int size = resources.getDimensionPixelSize(R.dimen.post_type_icon_width);
		shapeDrawable.setBounds(0, 0, size, size);
		return shapeDrawable;
	}

	@Override
	public RecyclerView.ViewHolder createCollectionHeaderViewHolder(Context context, ViewGroup parentView, int headerType) {
		// No header holder is made here, so the collection gets null for any header type.
		return null;
	}

	@Override
	public void bindCollectionHeaderViewHolder(RecyclerView.ViewHolder vh, int groupId, String headerLabel) {
	}

	@Override
	public RecyclerView.ViewHolder createCollectionViewHolder(Context context, ViewGroup parentView, int childType) {
		// The first measured parent's width sets the image size for all later cards, e.g. 1080 px
		// gives 1080 * 9 / 16 = 607 px after integer division; if the parent isn't measured yet,
		// the width is 0, the height stays 0 and the next call tries again.
		if (mImageHeight == 0) {
			mImageWidth = parentView.getMeasuredWidth();
			mImageHeight = mImageWidth * 9 / 16;
		}

		if (childType == GROUP_POSTS) {
			final View view = LayoutInflater.from(context).inflate(R.layout.list_item_journey, parentView, false);
			return new JourneyViewHolder(view, mImageHeight);
		}
		// Any other child type, GROUP_AD included, gets no holder.
		return null;
	}

	@Override
	public void bindCollectionViewHolder(RecyclerView.ViewHolder vh, int childType, int dataGroup, final int inGroupIndex,
								   Object payload) {
		if (childType == GROUP_POSTS) {
			final Post post = getPost(inGroupIndex);
			final JourneyViewHolder holder = (JourneyViewHolder) vh;
			final Context context = holder.cardView.getContext();

			holder.mPost = post;

			// Holders are recycled, so each field is reset or overwritten on every bind, the
			// on-going tag included.
			holder.ongoing.setVisibility(View.GONE);

			holder.mProfilePicture.setUser(post.owner);
			holder.mUserNameTextView.setText(post.owner.name);

			Calendar calendar = Calendar.getInstance();
			// created_timestamp is read as epoch milliseconds.
			calendar.setTimeInMillis((long) post.created_timestamp);
			String timeTextString = post.secondary_text;
			// A non-empty secondary text wins; otherwise the text is built as "<visibility> -
			// <formatted created time>", with public visibility only for PERMISSION_PUBLIC.
			if (TextUtils.isEmpty(timeTextString)) {
				timeTextString = String.format("%s - %s",
						post.permission == Journey.PERMISSION_PUBLIC ? context.getString(R.string.title_journey_public)
								: context.getString(R.string.title_journey_private),
						DateTimeUtils.getFormattedTimeString(context, calendar.getTime()));
			}
			holder.mTimeTextView.setText(timeTextString);

			if (post.attachment != null) {
				final Journey journey = post.attachment;
				holder.title.setText(journey.title);
				holder.days.setText(String.format(context.getString(R.string.journey_day_count), journey.num_days));
			} else {
				// Cleared rather than left alone, so a recycled card shows no stale title or day
				// count.
				holder.title.setText(null);
				holder.days.setText(null);
			}

			// Image source order: the first preview photo, else a static map of the journey's
			// points, else nothing.
			if(post.previews != null && post.previews.length>0){
				ImageLoader.load(post.previews[0], holder.highlights, true);
			} else if (post.attachment != null && post.attachment.points != null) {
				// The map URL is built once per post, sized to the card image, and cached on the
				// attachment; an empty points array leaves it null.
				if (post.attachment.preview_url == null && post.attachment.points.length > 0) {
					post.attachment.preview_url = LocationUtils.getMapStaticImageUrl(mImageWidth, mImageHeight
							, post.attachment.points);
				}
				ImageLoader.load(post.attachment.preview_url, holder.highlights, true);
			} else {
				// A recycled holder would keep the previous post's photo.
				ImageLoader.load(null, holder.highlights, true);
			}

			// Journeys and plans take likes and comments on the attached journey's id, other posts
			// on the post's own id; the second argument tells the social view whether the current
			// user owns the post.
			String targetId = post.id;
			if (post.type == Post.TYPE_JOURNEY || post.type == Post.TYPE_PLAN) {
				targetId = post.attachment.id;
			}
			holder.socialStatusView.setSource(targetId, post.owner.id.equals(mCurrentUser.id));
			holder.socialStatusView.setLiked(post.is_like);
			holder.socialStatusView.setLikeCount(post.num_likes);
			holder.socialStatusView.setCommentCount(post.num_comments);
			holder.socialStatusView.setLastComment(post.last_comment);
			// A new listener per bind captures this post, so changes land on the post now shown
			// and survive rebinding.
			holder.socialStatusView.setOnSocialViewEventListener(new SocialStatusView.OnSocialViewEventListener() {
				@Override
				public void onLastCommentChanged(String targetId, int comment_count, Comment lastComment) {
					post.num_comments = comment_count;
					post.last_comment = lastComment;
				}

				@Override
				public void onLikeChanged(String targetId, boolean is_like, int num_likes) {
					post.num_likes = num_likes;
					post.is_like = is_like;
				}

				@Override
				public void onShareClicked(String target_id) {
					// Sharing is handled only for journeys.
					if (post.type == Post.TYPE_JOURNEY) {
						ContextUtils.INSTANCE.startShareJourney(holder.socialStatusView.getContext(), post.attachment);
					}
				}

				@Override
				public void onGAEventTriggered(String action, String event) {
					if (post.type == Post.TYPE_JOURNEY) {
						AnalyticsHelper.send("journey", "click", action);
					} else if (post.type == Post.TYPE_PLAN) {
						AnalyticsHelper.send("journey", "click", action);
					}
				}
			});
		}
	}

	@Override
	public void onLoadMore(int dataGroup) {
	}

	/**
	 * ArrayList.get throws IndexOutOfBoundsException for an index outside 0..getCount()-1.
	 */
	public Post getPost(int inGroupIndex) {
		return mPosts.get(inGroupIndex);
	}

	/**
	 * Appends at the end, so indices of existing posts stay the same.
	 */
	public void addPosts(ArrayList<Post> postArrayList) {
		mPosts.addAll(postArrayList);
	}

	public void insertPosts(int index, ArrayList<Post> postArrayList) {
		mPosts.addAll(0, postArrayList);
	}

	/**
	 * Removes the first post whose attachment id equals targetId; posts without an attachment are
	 * skipped, and nothing changes when none matches.
	 */
	public void removePostByTargetId(String targetId) {
		Post p = null;
		for (Post post : mPosts) {
			if (post.attachment == null) {
				continue;
			} else if (post.attachment.id.equals(targetId)) {
				p = post;
				break;
			}
		}
		if (p != null) {
			mPosts.remove(p);
		}
	}

	public void updatePostByTargetId(String targetId) {
	}

	public int getCount() {
		return mPosts.size();
	}

	/**
	 * Holds the views of one post card; the image height is applied once at construction, and
	 * mPost is set on each bind so a card tap opens that post's url.
	 */
	public static class JourneyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public UserIconView mProfilePicture;
		public TextView mUserNameTextView;
		public TextView mTimeTextView;
		public Post mPost;
		public ImageView mPostType;
		public ImageView highlights;
		public SocialStatusView socialStatusView;
		public View cardView;
		public TextView title;
		public TextView days;
		public TextView ongoing;

		public JourneyViewHolder(View view, int imageHeight) {
			super(view);
			mProfilePicture = (UserIconView) view.findViewById(R.id.profile_picture);
			mProfilePicture.setEnableLaunchUserProfile(true);
			mUserNameTextView = (TextView) view.findViewById(R.id.text_user_name);
			mTimeTextView = (TextView) view.findViewById(R.id.text_time);

			highlights = (ImageView) view.findViewById(R.id.img_photo);
			// Forces the photo's height to the adapter's 16:9 value; the cast expects the image to
			// sit in a FrameLayout.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) highlights.getLayoutParams();
			if (params == null) {
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
			} else {
				params.height = imageHeight;
			}
			highlights.setLayoutParams(params);

			title = (TextView) view.findViewById(R.id.text_title);
			days = (TextView) view.findViewById(R.id.text_days);
			ongoing = (TextView) view.findViewById(R.id.tag_on_going);
			socialStatusView = (SocialStatusView) view.findViewById(R.id.section_social);

			cardView = view.findViewById(R.id.card_view);
			cardView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			final Context context = view.getContext();

			// Only card taps are handled; when no intent is dispatched for the post url, nothing
			// starts.
			if (id == R.id.card_view) {
				Intent intent = ContextUtils.INSTANCE.getDispatchedIntent(context, mPost.url);
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		}
	}
}
