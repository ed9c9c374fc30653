/*
 * A button that shows the friendship state of one user and, on tap, offers the matching friend
 * actions in a list dialog. setUser maps the status string to a label and the activated state. The
 * click listener builds options from the same status and runs Request.unfriend or
 * Request.addFriend for the chosen item. On success it copies the new status back and refreshes
 * the button if it still shows that user, and a tap does nothing until setUser has been called.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.graph.Session;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.User;
import com.lantalix.ui.CommentsDialog;

import java.util.ArrayList;

public class FollowButton extends ActivableButton {
	/**
	 * Item keys returned by the list dialog; the switch in the click handler maps them to
	 * requests.
	 */
	private static final String ITEM_SEND_FRIEND_REQUEST = "send";
	private static final String ITEM_ACCEPT_FRIEND_REQUEST = "accept";
	private static final String ITEM_REJECT_FRIEND_REQUEST = "reject";
	private static final String ITEM_CANCEL_FRIEND_REQUEST = "cancel";
	private static final String ITEM_CLOSE = "close";
	private static final String ITEM_UNFRIEND = "unfriend";
	private User mUser;

	public FollowButton(Context context) {
		super(context);
		init();
	}

	public FollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public void setUser(User user) {
		mUser = user;

		// Activated only for "friend"; the user must be non-null, since its status is read
		// straight away.
		setActivated("friend".equals(user.status));

		final Context context = getContext();
		// Any status other than "friend", "sent" or "wait", null included, falls to the add-friend
		// label.
		if ("friend".equals(user.status)) {
			setText(context.getString(R.string.friend));
		} else if ("sent".equals(user.status)) {
			setText(context.getString(R.string.request_sent));
		} else if ("wait".equals(user.status)) {
			setText(context.getString(R.string.response));
		} else {
			setText(context.getString(R.string.add_friend));
		}
	}

	public User getUser() {
		return mUser;
	}

	private void init() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final User user = getUser();
				if (user == null) {
					return;
				}

				Context context = getContext();
				ArrayList<ListDialogFragment.Option> options = new ArrayList<>();
				// Options mirror setUser's cases: a "wait" user gets both accept and reject, and a
				// close item is always added last.
				if ("friend".equals(user.status)) {
					options.add(new ListDialogFragment.Option(ITEM_UNFRIEND, context.getString(R.string.unfriend)));
				} else if ("sent".equals(user.status)) {
					options.add(new ListDialogFragment.Option(ITEM_CANCEL_FRIEND_REQUEST, context.getString(R.string.cancel_friend_request)));
				} else if ("wait".equals(user.status)) {
					options.add(new ListDialogFragment.Option(ITEM_ACCEPT_FRIEND_REQUEST, context.getString(R.string.accept_friend_request)));
					options.add(new ListDialogFragment.Option(ITEM_REJECT_FRIEND_REQUEST, context.getString(R.string.reject_friend_request)));
				} else {
					options.add(new ListDialogFragment.Option(ITEM_SEND_FRIEND_REQUEST, context.getString(R.string.send_friend_request)));
				}
				options.add(new ListDialogFragment.Option(ITEM_CLOSE, context.getString(R.string.common_close)));

				final Session session = Request.getSession(context);

				Request.LantalixCallback callback = new Request.LantalixCallback<User>() {

					@Override
					public void onCompleted(User result, Response response) {
						// The status is written to the captured user first; setUser then runs only
						// if the button wasn't given another user while the request ran.
						user.status = result.status;
						if (user == getUser()) {
							setUser(result);
						}
					}

					@Override
					public void onError(LantalixDataResult error) {

					}
				};

				ListDialogFragment fragment = ListDialogFragment.newInstance(null, options, new ListDialogFragment.ListDialogListener() {

					@Override
					public void onItemClick(DialogInterface dialog, String item) {
						// Cancel, reject and unfriend all send the unfriend request, send and
						// accept both send addFriend, and close falls to default and sends
						// nothing.
						switch (item) {
								case ITEM_CANCEL_FRIEND_REQUEST:
								case ITEM_REJECT_FRIEND_REQUEST:
								case ITEM_UNFRIEND:
									Request.unfriend(session, user, callback);
									break;
								case ITEM_SEND_FRIEND_REQUEST:
								case ITEM_ACCEPT_FRIEND_REQUEST:
									Request.addFriend(session, user, callback);
									break;
							default:
								break;
						}
					}
				});

				// The dialog needs a FragmentActivity: either the context itself or the base of
				// one ContextWrapper layer; with any other context nothing is shown.
				if (context instanceof FragmentActivity) {
					fragment.show(((FragmentActivity) view.getContext()).getSupportFragmentManager()
							, CommentsDialog.class.getSimpleName());
				} else if (context instanceof ContextWrapper) {
					ContextWrapper cw = (ContextWrapper) context;
					if (cw.getBaseContext() instanceof FragmentActivity) {
						fragment.show(((FragmentActivity) cw.getBaseContext()).getSupportFragmentManager()
								, CommentsDialog.class.getSimpleName());
					}
				}
			}
		});

	}
}
