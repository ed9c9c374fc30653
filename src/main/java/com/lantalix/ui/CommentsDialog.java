/*
 * Full-screen dialog that lists the comments of one target id, loaded a page at a time through
 * Request with a cursor and shown by an inner BaseAdapter over mComments. The list drives paging
 * itself: binding its last row while more pages exist triggers the next load, and mLoading keeps
 * two loads from overlapping. Sending and deleting use the same Request session. Each success
 * updates mComments in place and passes the server's CommentResult to the listener.
 */
package com.lantalix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.model.Comment;
import com.lantalix.model.CommentResult;
import com.lantalix.model.CommentsBundle;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.ui.widget.BaseDialogFragment;
import com.lantalix.ui.widget.UserIconView;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.DateTimeUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Comments of a journey or post: pages through them, adds one, and deletes the user's own
 * comments (any comment when the user owns the target). The listener hears the new count and last
 * comment after each add or delete.
 */
public class CommentsDialog extends BaseDialogFragment {

    /**
     * Called with the server's result after a successful add or delete, so the caller can refresh
     * a count or preview without reloading.
     */
    public interface CommentsDialogListener {
        void onLastCommentChanged(CommentResult result);
    }

    private static final String ARG_ID = "arg_id";
    private static final String ARG_IS_OWNER = "arg_is_owner";

    private String mId;
    /**
     * True when the user owns the commented target, which lets them delete any comment in the
     * list.
     */
    private boolean mIsOwner;
    /**
     * Not kept across a recreation of the dialog.
     */
    private CommentsDialogListener mListener;

    /**
     * Grows page by page in server order, and list positions index straight into it.
     */
    private ArrayList<Comment> mComments = new ArrayList<>();
    private CommentsAdapter mAdapter;
    private View mProgressBar;
    /**
     * An empty cursor asks for the first page (a null one would be sent as "null").
     */
    private String mCursor = "";
    /**
     * Whether the server reported pages beyond those already appended.
     */
    private boolean mMore;
    /**
     * Set while a page request is in flight; it gates both the next page and the local append of a
     * new comment.
     */
    private boolean mLoading;

    public static CommentsDialog newInstance(String id, boolean isOwner, CommentsDialogListener listener) {
        CommentsDialog dialog = new CommentsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putBoolean(ARG_IS_OWNER, isOwner);
        dialog.setArguments(args);
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        mId = getArguments().getString(ARG_ID);
        mIsOwner = getArguments().getBoolean(ARG_IS_OWNER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_comments, container, false);

        mProgressBar = rootView.findViewById(R.id.progressbar);

        ListView listView = rootView.findViewById(R.id.list_comments);
        mAdapter = new CommentsAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Comment comment = mComments.get(position);
                String userId = AccountUtils.getCurrentUser(view.getContext()).id;
                // Owners may delete any comment; other users may delete only rows whose owner id
                // matches the signed-in user. A comment with no owner can be deleted only by the
                // target's owner, and taps that fail both checks do nothing.
                if (mIsOwner || (comment.owner != null && comment.owner.id.equals(userId))) {
                    confirmDeleteComment(view.getContext(), comment);
                }
            }
        });

        final EditText editTextComment = rootView.findViewById(R.id.text_comment);
        rootView.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that blank or whitespace-only input sends nothing.
                String content = editTextComment.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // The field is cleared before the request, so the typed text is gone whether or
                // not sending succeeds.
                editTextComment.setText("");
                addComment(content);
            }
        });

        // The first load uses the empty initial cursor; later pages are requested from the
        // adapter.
        loadComments();

        return rootView;
    }

    private void loadComments() {
        // Set before the request so that a row bound in the meantime won't start a second load.
        mLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        Request.getCommentsAsync(Request.getSession(getActivity()), mId, mCursor,
                new Request.LantalixCallback<CommentsBundle>() {
                    @Override
                    public void onCompleted(CommentsBundle bundle, Response response) {
                        mLoading = false;
                        mProgressBar.setVisibility(View.GONE);
                        // Pages are appended and never replace earlier ones. For example, cursor
                        // "" might return 20 comments with more=true and a next_curs; binding row
                        // 19 then loads the next page with that cursor.
                        mComments.addAll(Arrays.asList(bundle.comments));
                        mMore = bundle.more;
                        // The next request resumes from the cursor the server just returned.
                        mCursor = bundle.next_curs;
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(LantalixDataResult errResult) {
                    }
                });
    }

    private void addComment(String content) {
        Request.addCommentAsync(Request.getSession(getActivity()), mId, content,
                new Request.LantalixCallback<CommentResult>() {
                    @Override
                    public void onCompleted(CommentResult result, Response response) {
                        // Comments are listed oldest first, so the new one is the last; while
                        // a page is loading or still to come it arrives with the last page.
                        if (!mMore && !mLoading) {
                            // Appended only when the whole list is already loaded, which keeps it
                            // from showing twice once the last page arrives with it.
                            mComments.add(result.last_comment);
                            mAdapter.notifyDataSetChanged();
                        }
                        if (mListener != null) {
                            // Notified even when the comment was not appended locally.
                            mListener.onLastCommentChanged(result);
                        }
                    }

                    @Override
                    public void onError(LantalixDataResult errResult) {
                    }
                });
    }

    /**
     * Asks before deleting; only the positive button sends the request, and cancel just closes the
     * prompt.
     */
    private void confirmDeleteComment(final Context context, final Comment comment) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.msg_delete_comment)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(context, comment);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteComment(Context context, final Comment comment) {
        Request.deleteCommentAsync(Request.getSession(context), comment.id,
                new Request.LantalixCallback<CommentResult>() {
                    @Override
                    public void onCompleted(CommentResult result, Response response) {
                        // Removes the first element equal to the tapped comment, which came from
                        // mComments itself. The list is not reloaded, so the paging cursor stays
                        // as it was.
                        mComments.remove(comment);
                        mAdapter.notifyDataSetChanged();
                        if (mListener != null) {
                            mListener.onLastCommentChanged(result);
                        }
                    }

                    @Override
                    public void onError(LantalixDataResult errResult) {
                    }
                });
    }

    private class CommentsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mComments.size();
        }

        @Override
        public Comment getItem(int position) {
            return mComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when a comment is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // Recycled rows are reused; a row is inflated only when none is supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_comment, parent, false);
            }
            Comment comment = getItem(position);

            UserIconView iconView = convertView.findViewById(R.id.profile_picture);
            iconView.setEnableLaunchUserProfile(true);
            iconView.setUser(comment.owner);
            ((TextView) convertView.findViewById(R.id.text_user_name)).setText(comment.owner.name);
            ((TextView) convertView.findViewById(R.id.text_content)).setText(comment.content);
            TextView textTime = convertView.findViewById(R.id.text_time);
            try {
                // created_time is parsed with the shared GMT format and shown through
                // DateTimeUtils. On a parse failure the stack trace is printed and the row is
                // still returned.
                textTime.setText(DateTimeUtils.getFormattedTimeString(context,
                        DateTimeUtils.sDateTimeFormatGmt.parse(comment.created_time)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Reaching the last row asks for the next page.
            if (position == getCount() - 1 && mMore && !mLoading) {
                loadComments();
            }
            return convertView;
        }
    }
}
