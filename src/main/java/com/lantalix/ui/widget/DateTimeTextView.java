/*
 * Shows a date and, when set, its time of day as text, and in editable mode turns the parts into
 * links that open a date or time picker. The text is always rebuilt from the shared fields mDate
 * and mEditable, so setTime and setEditable both regenerate it. A link click seeds a picker from
 * mDate. The picker's callback merges the chosen fields into mDate, redisplays it and notifies the
 * listener. A time of exactly 00:00 is treated as "no time chosen" when formatting.
 */
package com.lantalix.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lantalix.R;
import com.lantalix.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeTextView extends AppCompatTextView implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Null means no date is chosen yet. The picker callbacks read it so that fields the user did
     * not pick keep their old values.
     */
    private Date mDate;
    private OnDateTimeChangedListener mListener;
    /**
     * Controls whether the built text carries clickable links instead of plain text.
     */
    private boolean mEditable = false;

    public DateTimeTextView(Context context) {
        super(context);
        init();
    }

    public DateTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public interface OnDateTimeChangedListener {

        void onDateTimeChanged(Date date);

    }

    /**
     * LinkMovementMethod routes touches to the spans' onClick; without it the picker links would
     * not react.
     */
    private void init() {
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only redisplays; it does not call the listener, so callers that change the date notify
     * separately.
     */
    public void setTime(Date date) {
        mDate = date;
        setText(getDepartureTimeString(mDate));
    }

    public void setListener(OnDateTimeChangedListener listener) {
        mListener = listener;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        setText(getDepartureTimeString(mDate));
    }

    /**
     * Builds an HTML string, parses it with Html.fromHtml, then swaps each URLSpan for one whose
     * click opens a picker. The href values only act as keys and are never followed as addresses.
     */
    private CharSequence getDepartureTimeString(final Date date) {
        final Context context = getContext();
        String dateTimeString;

        if (date == null) {
            // With no date, read-only mode shows empty text and editable mode shows a single
            // set-date link.
            dateTimeString =
                    mEditable ? String.format("<a href=\"//set_date\">%s</a>", context.getString(R.string.set_departure_date)) : "";
        } else {
            Calendar departureCalendar = Calendar.getInstance();
            departureCalendar.setTime(date);

            // Midnight counts as no time set. For example, 00:00 shows the day plus a set-time
            // link, or just the day when read-only, while 14:30 shows the day and the formatted
            // time.
            if (departureCalendar.get(Calendar.HOUR_OF_DAY) == 0 && departureCalendar.get(Calendar.MINUTE) == 0) {
                dateTimeString = mEditable
                        ? String.format("<a href=\"//set_date\">%s</a>, <a href=\"//set_time\">%s</a>",
                                DateTimeUtils.getFormattedDayString(context, departureCalendar.getTime(), false), context.getString(R.string.set_time))
                        : DateTimeUtils.getFormattedDayString(context, departureCalendar.getTime(), false);
            } else {
                dateTimeString = mEditable ? String.format("<a href=\"//set_date\">%s</a>, <a href=\"//set_time\">%s</a>", DateTimeUtils.getFormattedDayString(context,
                        departureCalendar.getTime(), false), DateTimeUtils.sTimeFormatted.format(departureCalendar.getTime()))
                        : String.format("%s, %s", DateTimeUtils.getFormattedDayString(context, departureCalendar.getTime(), false),
                                DateTimeUtils.sTimeFormatted.format(departureCalendar.getTime()));
            }
        }

        Spanned text = Html.fromHtml(dateTimeString);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);

        URLSpan[] list = spannableBuilder.getSpans(0, spannableBuilder.length(), URLSpan.class);
        for (URLSpan span : list) {
            int start = spannableBuilder.getSpanStart(span);
            int end = spannableBuilder.getSpanEnd(span);
            int flags = spannableBuilder.getSpanFlags(span);
            // The span is removed and its replacement is attached at the same start, end and
            // flags, so the link text and behaviour of the layout are unchanged.
            spannableBuilder.removeSpan(span);
            final String url = span.getURL();
            URLSpan clickSpan = new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {

                    // Seeds the picker with the stored date, or today at 8:00 when there is none.
                    Calendar departureCalendar = Calendar.getInstance();
                    if (date != null) {
                        departureCalendar.setTime(date);
                    } else {
                        departureCalendar.set(Calendar.HOUR_OF_DAY, 8); // default 8 AM
                        departureCalendar.set(Calendar.MINUTE, 0);
                    }

                    // Any key other than //set_date opens the time picker.
                    if (url.equals("//set_date")) {
                        DatePickerDialog datePickerDialog =
                                DatePickerDialog.newInstance(DateTimeTextView.this, departureCalendar.get(Calendar.YEAR), departureCalendar.get(Calendar.MONTH),
                                        departureCalendar.get(Calendar.DAY_OF_MONTH));

                        // The dialogs need an Activity's FragmentManager. The context may be an
                        // Activity or a ContextWrapper directly around one; in any other case
                        // nothing is shown.
                        if (context instanceof Activity) {
                            datePickerDialog.show(((Activity) context).getFragmentManager(), "datePicker");
                        } else if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() instanceof Activity) {
                            datePickerDialog.show((((Activity) ((ContextWrapper) context).getBaseContext()).getFragmentManager()), "datePicker");
                        }

                    } else {

                        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(DateTimeTextView.this, departureCalendar.get(Calendar.HOUR_OF_DAY),
                                departureCalendar.get(Calendar.MINUTE), false);

                        if (context instanceof Activity) {
                            timePickerDialog.show(((Activity) context).getFragmentManager(), "timePicker");
                        } else if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() instanceof Activity) {
                            timePickerDialog.show((((Activity) ((ContextWrapper) context).getBaseContext()).getFragmentManager()), "datePicker");
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps link colour but drops the underline.
                    ds.setUnderlineText(false);
                }
            };
            spannableBuilder.setSpan(clickSpan, start, end, flags);
        }
        return spannableBuilder;

    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar departureCalendar = Calendar.getInstance();
        // With no date yet, the day starts at 00:00:00, so the result displays as a day without a
        // time; otherwise the existing time of day is kept.
        if (mDate == null) {
            departureCalendar.set(Calendar.HOUR_OF_DAY, 0);
            departureCalendar.set(Calendar.MINUTE, 0);
            departureCalendar.set(Calendar.SECOND, 0);
        } else {
            departureCalendar.setTime(mDate);
        }
        departureCalendar.set(Calendar.YEAR, year);
        // Month is stored exactly as received, the same zero-based Calendar.MONTH value that was
        // passed to newInstance.
        departureCalendar.set(Calendar.MONTH, month);
        departureCalendar.set(Calendar.DAY_OF_MONTH, day);

        mDate = departureCalendar.getTime();
        setTime(mDate);
        if (mListener != null) {
            mListener.onDateTimeChanged(mDate);
        }

    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
        Calendar departureCalendar = Calendar.getInstance();
        // Hour and minute are merged only into an existing date, with seconds cleared; in every
        // case the text is rebuilt and the listener is called with mDate.
        if (mDate != null) {
            departureCalendar.setTime(mDate);
            departureCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            departureCalendar.set(Calendar.MINUTE, minute);
            departureCalendar.set(Calendar.SECOND, 0);

            mDate = departureCalendar.getTime();
        }
        setTime(mDate);
        if (mListener != null) {
            mListener.onDateTimeChanged(mDate);
        }
    }
}
