/*
 * Shows a journey's days as a list inside an AlertDialog, letting the user jump to a day or start
 * copying the whole itinerary. The dialog is built either from a Journey object or from just a
 * title and journey id. In the second case the adapter starts with a null journey, which is
 * fetched when the adapter asks for more: first through JourneyHelper, then from the server
 * through Request. The click, load-more and copy handlers all share mJourney and mJourneyId. The
 * positive button asks for confirmation and then opens JourneyActivity with the journey id.
 */
package com.lantalix.journey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.ui.widget.EnhancedRecyclerAdapter;
import com.lantalix.ui.widget.NoticeDialogFragment;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.JourneyHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.Nullable;

public class JourneyItineraryDialog extends DialogFragment {

    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_JOURNEY = "arg_journey";
    public static final String ARG_JOURNEY_ID = "arg_journey_id";

    private JourneyDaysAdapter mAdapter;

    /**
     * Null in the id-only case until a load completes and replaces it.
     */
    private Journey mJourney;
    /**
     * Used both for loading and for the copy intent. It is set from the arguments even if the
     * journey never loads.
     */
    private String mJourneyId;

    private RecyclerView mRecyclerView;
    /**
     * Kept only in this field, not in the arguments Bundle, and cleared in onDetach; the click
     * handler checks it for null.
     */
    private JourneyItineraryDialogListener mListener;

    /**
     * The dialog's title and id come from the journey itself; ARG_TITLE and ARG_JOURNEY_ID are
     * left unset.
     */
    public static JourneyItineraryDialog newInstance(Journey journey, JourneyItineraryDialogListener listener) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_JOURNEY, journey);

        JourneyItineraryDialog lantalixItineraryDialog = new JourneyItineraryDialog();
        lantalixItineraryDialog.setArguments(bundle);
        lantalixItineraryDialog.setListener(listener);

        return lantalixItineraryDialog;
    }

    /**
     * Used when only the id is known: the given title is shown, and the days arrive later through
     * onLoadMore.
     */
    public static JourneyItineraryDialog newInstanceWithJourneyId(String title, String journeyId, JourneyItineraryDialogListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_JOURNEY_ID, journeyId);

        JourneyItineraryDialog lantalixItineraryDialog = new JourneyItineraryDialog();
        lantalixItineraryDialog.setArguments(bundle);
        lantalixItineraryDialog.setListener(listener);

        return lantalixItineraryDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach a day click only dismisses the dialog, because the click handler skips a
        // null listener.
        mListener = null;
    }

    public void setListener(JourneyItineraryDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments are read again on each onCreateDialog call, so mJourney reverts to the
        // Bundle's journey; a journey loaded later is never stored back into them.
        mJourney = args.getParcelable(ARG_JOURNEY);
        mJourneyId = args.getString(ARG_JOURNEY_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mJourney == null) {
            builder.setTitle(args.getString(ARG_TITLE));
        } else {
            // A given journey wins: its title and id replace ARG_TITLE and ARG_JOURNEY_ID.
            builder.setTitle(mJourney.title);
            mJourneyId = mJourney.id;
        }

        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new JourneyDaysAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new Function2<View, Object, Unit>() {
            @Override
            public Unit invoke(View view, Object data) {
                // Only JourneyDay items react; any other item leaves the dialog open. The dialog
                // closes even without a listener, and the analytics event is sent only when a
                // listener was called.
                if (data instanceof JourneyDay) {
                    JourneyDay journeyDay = (JourneyDay) data;
                    if (mListener != null) {
                        mListener.onDayClick(mJourney, journeyDay);
                        AnalyticsHelper.send("journey", "click", "jump to day");
                    }
                    JourneyItineraryDialog.this.dismiss();
                }
                return null;
            }
        });

        mAdapter.setOnLoadMoreListener(new EnhancedRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(@Nullable Bundle bundle) {
                final Context context = getContext();
                // A null context means the fragment is no longer attached, so nothing is loaded. A
                // null or empty id also skips loading.
                if (context == null) {
                    return;
                }

                if (!TextUtils.isEmpty(mJourneyId)) {
                    JourneyHelper journeyHelper = new JourneyHelper(context);
                    journeyHelper.getJourneyAsync(mJourneyId, new JourneyHelper.JourneyCallback() {
                        @Override
                        public void onCompleted(Journey journey) {
                            // Checked again because the helper answers later, when the fragment
                            // may have been detached.
                            Context currentContext = getContext();
                            if (currentContext == null) {
                                return;
                            }

                            // The local copy is used only if it exists and has a positive
                            // last_updated_timestamp. For example, a journey with timestamp 0
                            // still triggers the server fetch.
                            if (journey != null && journey.last_updated_timestamp > 0) {
                                mJourney = journey;
                                mAdapter.setJourney(mJourney);
                            } else {
                                Request.getJourneyAsync(Request.getSession(currentContext), mJourneyId, true, new Request.LantalixCallback<Journey>() {
                                    @Override
                                    public void onCompleted(Journey object, Response response) {
                                        // The server result replaces both mJourney and the
                                        // adapter's journey; onError leaves both unchanged.
                                        mJourney = object;
                                        mAdapter.setJourney(mJourney);
                                    }

                                    @Override
                                    public void onError(LantalixDataResult result) {
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        // In the id-only case mJourney is still null here.
        mAdapter.setJourney(mJourney);

        builder.setView(mRecyclerView);
        // The empty handler still closes the dialog, since AlertDialog dismisses after any of its
        // buttons is clicked.
        builder.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setPositiveButton(R.string.title_use_this_itinerary, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The notice is shown on the activity's fragment manager, so it stays up after
                    // this dialog closes following the click.
                    showCopyNotice();
                    AnalyticsHelper.send("journey", "click", "copy");
                }
            });

        return builder.create();
    }

    /**
     * Only mJourneyId goes into the intent, so copying works from the id even when the journey
     * itself was never loaded.
     */
    private void showCopyNotice() {
        NoticeDialogFragment copyNoticeDialog = NoticeDialogFragment.newInstance(getString(R.string.title_use_this_itinerary),
                getString(R.string.title_copy_journey_desc), false, new NoticeDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog, int which) {

                        // The context comes from the notice, not from this dialog, which has
                        // already closed by the time the notice is answered.
                        Intent intent = new Intent(JourneyActivity.ACTION_COPY_JOURNEY);
                        intent.setClass(dialog.getContext(), JourneyActivity.class);
                        intent.putExtra(JourneyActivity.EXTRA_COPY_JOURNEY_ID, mJourneyId);
                        dialog.getContext().startActivity(intent);

                    }
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });

        copyNoticeDialog.show(getActivity().getSupportFragmentManager(), NoticeDialogFragment.class.getSimpleName());
    }

    /**
     * Receives the current mJourney together with the clicked JourneyDay.
     */
    public interface JourneyItineraryDialogListener {
        void onDayClick(Journey journey, JourneyDay day);
    }

}
