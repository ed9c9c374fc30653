/*
 * Builds a plain-text rendering of one journey once, when the dialog is created. It shows that
 * text as the dialog message and puts the same string on the clipboard when the copy button is
 * pressed.
 */
package com.lantalix.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.lantalix.R;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;

/**
 * Shows the journey as plain text (title, then each day with its note and places) and copies it
 * to the clipboard.
 */
public class CopyJourneyAsTextDialog extends DialogFragment {

    private static final String ARG_JOURNEY = "arg_journey";

    /**
     * The journey stays the same object while the process lives; after a recreation it comes
     * back from its parcel, which keeps names and notes but not times.
     */
    public static CopyJourneyAsTextDialog newInstance(Journey journey) {
        CopyJourneyAsTextDialog dialog = new CopyJourneyAsTextDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_JOURNEY, journey);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // Read from the arguments on each creation, so a recreated dialog rebuilds the text from
        // the parcel.
        Journey journey = getArguments().getParcelable(ARG_JOURNEY);
        // Built before the dialog so that the message and the copied clip are exactly the same
        // string.
        final String text = buildText(context, journey);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.title_copy_as_text)
                .setMessage(text)
                .setPositiveButton(R.string.action_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip is labelled with the dialog's title.
                        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.title_copy_as_text), text));
                        Toast.makeText(context, context.getString(R.string.msg_text_copied), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Example:
     * Paris
     *
     * Day 1, 2024-05-01
     * - 09:00, 1 h Eiffel Tower
     */
    private static String buildText(Context context, Journey journey) {
        StringBuilder sb = new StringBuilder();
        sb.append(journey.title);
        if (journey.days != null) {
            for (int i = 0; i < journey.days.length; i++) {
                JourneyDay day = journey.days[i];
                // Days are numbered from their array index, so days[0] is day 1, and each day
                // opens after a blank line.
                sb.append("\n\n").append(context.getString(R.string.pattern_day_number, i + 1));
                // The date and the note are added only when non-empty, so an undated day without a
                // note reads as its number alone.
                if (!TextUtils.isEmpty(day.dateString)) {
                    sb.append(", ").append(day.dateString);
                }
                if (!TextUtils.isEmpty(day.desc)) {
                    sb.append('\n').append(day.desc);
                }
                // A day without places still gets its heading, then the loop moves on to the next
                // day.
                if (day.places == null) {
                    continue;
                }
                for (JourneyPlace place : day.places) {
                    sb.append("\n- ");
                    // A missing time frame, or one with empty text, leaves the line as just "- "
                    // followed by the name.
                    String time = place.time_frame == null ? null : place.time_frame.getTimeFrameText(context);
                    if (!TextUtils.isEmpty(time)) {
                        sb.append(time).append(' ');
                    }
                    // A custom name, when set, replaces the place's own name.
                    sb.append(TextUtils.isEmpty(place.custom_name) ? place.place_name : place.custom_name);
                    if (!TextUtils.isEmpty(place.desc)) {
                        // The place note goes on its own line, indented two spaces under the item.
                        sb.append("\n  ").append(place.desc);
                    }
                }
            }
        }
        return sb.toString();
    }
}
