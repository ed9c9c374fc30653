/*
 * Inflates a bar of like, comments and share controls plus a latest-comment preview, and routes
 * taps to a CommentsDialog, like or unlike requests, or the host listener. setSource binds the
 * item id and ownership that the taps read; with an empty id the comment and like taps do nothing.
 * Results arrive asynchronously, so each handler copies the id at tap time and updates this view
 * only if it is still bound to that id, while the listener hears of every result along with an
 * analytics action name.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.graph.Session;
import com.lantalix.model.Comment;
import com.lantalix.model.CommentResult;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.LikeResult;
import com.lantalix.ui.CommentsDialog;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.DateTimeUtils;

import java.text.ParseException;

public class SocialStatusView extends FrameLayout {

    private TextView mTextViewLike;
    private TextView mTextViewComments;
    private View mDivider;
    private View mButtonShare;
    
    private View mViewLatestComment;
    private View mViewAddComment;
    
    private String mId;
    private boolean mIsOwner;
    private OnSocialViewEventListener mListener;
    
    /**
     * One handler for the comments button, the preview and the add-comment button; each opens the
     * same dialog, and only the analytics action name depends on which view was tapped.
     */
    private View.OnClickListener mInternalCommentClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(mId)) {
                return;
            }
            // Copied so the dialog callback can tell whether setSource switched this view to
            // another id while the dialog was open.
            final String id = mId;
            CommentsDialog fragment = CommentsDialog.newInstance(id, mIsOwner, 
                    new CommentsDialog.CommentsDialogListener() {
                    
                @Override
                public void onLastCommentChanged(CommentResult result) {
                    // Only the view's own text is guarded by the id check; the listener hears the
                    // new count for the original id either way.
                    if (id.equals(mId)) {
                        setCommentCount(result.num_comments);
                        setLastComment(result.last_comment);
                    }
                    if (mListener != null) {
                        mListener.onLastCommentChanged(id, result.num_comments, result.last_comment);
                        mListener.onGAEventTriggered("send comment", id);
                    }
                }
            });
            // The dialog needs a FragmentActivity's fragment manager, taken from the view's
            // context or from the base of a wrapping context; any other context shows nothing, yet
            // the analytics event below still fires.
            if (v.getContext() instanceof FragmentActivity) {
                fragment.show(((FragmentActivity)v.getContext()).getSupportFragmentManager(), 
                        CommentsDialog.class.getSimpleName());
            } else if ((v.getContext() instanceof ContextWrapper) && 
                    (((ContextWrapper) v.getContext()).getBaseContext() instanceof FragmentActivity)) {
                fragment.show(((FragmentActivity)((ContextWrapper) v.getContext()).getBaseContext()).getSupportFragmentManager(), 
                        CommentsDialog.class.getSimpleName());
            }
            String action = "comment";
            // Example: a tap on the preview reports "last comment"; a view id matching none of the
            // three keeps "comment".
            if (v.getId() == R.id.button_add_comment) {
                action = "add comment";
            } else if (v.getId() == R.id.latest_comment) {
                action = "last comment";
            } else if (v.getId() == R.id.button_comments) {
                action = "comments";
            }
            if (mListener != null) {
                mListener.onGAEventTriggered(action, id);
            }
        }
    };
    
    public SocialStatusView(Context context) {
        this(context, null);
    }
    
    public SocialStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
        
    public SocialStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated unattached and then added, so the layout becomes this frame's single child.
        View contentView = inflater.inflate(R.layout.social_status_view, this, false);
        
        addView(contentView);
        
        mViewAddComment = contentView.findViewById(R.id.button_add_comment);
        mViewLatestComment = contentView.findViewById(R.id.latest_comment);
        // The preview stays hidden until setLastComment receives a comment.
        mViewLatestComment.setVisibility(View.GONE);
        
        mTextViewLike = (TextView) contentView.findViewById(R.id.button_like);
        mTextViewComments = (TextView) contentView.findViewById(R.id.button_comments);
        mDivider = contentView.findViewById(R.id.divider);
        
        mTextViewComments.setOnClickListener(mInternalCommentClickListener);
        mViewLatestComment.setOnClickListener(mInternalCommentClickListener);
        mViewAddComment.setOnClickListener(mInternalCommentClickListener);
        
        mTextViewLike.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mId)) {
                    return; 
                }
                
                final String id = mId;
                Session session = Request.getSession(v.getContext());
                Request.LantalixCallback<LikeResult> cb = new Request.LantalixCallback<LikeResult>() {
                    
                    @Override
                    public void onError(LantalixDataResult result) {}
                    
                    @Override
                    public void onCompleted(LikeResult result, Response response) {
                        // Same stale-id guard as for comments: the counts change only if this view
                        // still shows the liked item.
                        if (id.equals(mId)) {
                            setLikeCount(result.num_likes);
                            setLiked(result.is_like);
                        }
                        if (mListener != null) {
                            mListener.onLikeChanged(id, result.is_like, result.num_likes);
                            mListener.onGAEventTriggered(result.is_like ? "like" : "unlike", id);
                        }
                    }
                };
                
                // The activated state set by setLiked is the current liked flag, so a tap sends
                // the opposite request; the view changes only when the response arrives.
                if (v.isActivated()) {
                    Request.unlikeAsync(session, id, cb);    
                } else {
                    Request.likeAsync(session, id, cb);
                }
            }
        });
        mButtonShare = contentView.findViewById(R.id.button_share);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes mId as it stands, which is null if setSource was never called.
                    mListener.onShareClicked(mId);
                    mListener.onGAEventTriggered("share", mId);
                }
            }
        });
    }
    
    /**
     * Stores the binding only; counts, liked state and the preview are not refreshed here.
     */
    public void setSource(String id, boolean isOwner) {
        mId = id;
        mIsOwner = isOwner;
    }
    
    public void setLiked(boolean liked) {
        mTextViewLike.setActivated(liked);
    }
    
    public void setLikeCount(int count) {
        // Zero shows as empty text, which getCommentCount reads back as 0.
        mTextViewLike.setText(count == 0 ? "" : Integer.toString(count));
    }
    
    public void setCommentCount(int count) {
        mTextViewComments.setText(count == 0 ? "" : Integer.toString(count));
    }
    
    public int getCommentCount() {
        // Parses the displayed text back into a number, so it reflects the last setCommentCount;
        // empty or non-numeric text yields 0.
        String txt = (String) mTextViewComments.getText();
        if (!TextUtils.isEmpty(txt) && DatabaseUtils.isNumeric(txt)) {
            return Integer.parseInt(txt);
        }
        return 0;
    }
    
    public void setLastComment(Comment comment) {
        if (comment != null) {
            ((TextView) mViewLatestComment.findViewById(R.id.text_user_name)).setText(comment.owner.name);
            TextView textTime = (TextView) mViewLatestComment.findViewById(R.id.text_time);
            try {
                textTime.setText(DateTimeUtils.getFormattedTimeString(getContext(), 
                        DateTimeUtils.sDateTimeFormatGmt.parse(comment.created_time)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TextView textContent = (TextView) mViewLatestComment.findViewById(R.id.text_content);
            textContent.setText(comment.content);
            textContent.setMaxLines(2);
            textContent.setEllipsize(TextUtils.TruncateAt.END);
            UserIconView iconView = (UserIconView) mViewLatestComment.findViewById(R.id.profile_picture);
            iconView.setEnableLaunchUserProfile(true);
            iconView.setUser(comment.owner);
        }
        // In every case the add-comment button is hidden after this call, and the divider follows
        // the preview's visibility.
        mDivider.setVisibility(comment != null ? View.VISIBLE : View.GONE);
        mViewLatestComment.setVisibility(comment == null ? View.GONE : View.VISIBLE);
        mViewAddComment.setVisibility(View.GONE);
    }
    
    public void setOnSocialViewEventListener(OnSocialViewEventListener l) {
        mListener = l;
    }
    
    public static interface OnSocialViewEventListener {
        public void onLikeChanged(String id, boolean liked, int likeCount);
        public void onLastCommentChanged(String id, int numComments, Comment lastComment);
        public void onShareClicked(String id);
        public void onGAEventTriggered(String action, String id);
    }
}
