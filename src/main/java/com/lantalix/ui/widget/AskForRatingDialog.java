/*
 * Builds the prompt that asks the user to rate the app, with a title, a message, three list rows
 * and one positive button. Only the positive button runs code of its own. It opens the store page
 * for the running app's own package and then logs a feedback event through AnalyticsHelper.
 */
package com.lantalix.ui.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lantalix.R;
import com.lantalix.util.AnalyticsHelper;

/**
 * The <code>AskForRatingDialog</code> is a dialog that shows prompt user to rate the app.
 *
 */
public class AskForRatingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes the host activity as its context, so the dialog uses that activity's
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the dialog title
        builder.setTitle(R.string.title_rate_our_app)
                // Set the action buttons
                .setItems(new CharSequence[]{getString(R.string.title_rate_now),
                                getString(R.string.title_remind_me_later),
                                getString(R.string.title_no_thanks)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setMessage(R.string.desc_rate_our_app)
                .setPositiveButton(R.string.title_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String appId = getContext().getPackageName();
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + appId));
                        // NO_HISTORY keeps the store screen off the back stack once the user
                        // leaves it. NEW_TASK with MULTIPLE_TASK opens it in a task of its own.
                        // CLEAR_WHEN_TASK_RESET drops it when the task is reset.
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // The event is sent only after startActivity returns; if no activity
                        // handles the market scheme, the tap is ignored and no event is sent.
                        try {
                            getActivity().startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            return;
                        }
                        AnalyticsHelper.send("feedback", "click", "review");
                    }
                });

        return builder.create();
    }

}
