/*
 * Shows an alert dialog in which the user picks an arrival time, or clears it, and a duration made
 * of an hour spinner plus a minute spinner in five-minute steps. newInstance stores the starting
 * values as fragment arguments and attaches the callback, and onCreateDialog reads them back to
 * fill the spinners and the time label. The arrival time lives in mHour and mMinute, which
 * setArrivalTime updates from the clear button or the time picker. The duration is only computed
 * when Save is pressed, then reported together with those two fields through the listener.
 */
package com.lantalix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lantalix.R;
import com.lantalix.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A {@link DialogFragment} to set an arrival time and a duration.
 * <p/>
 * A callback can be registered by using {@link #setListener(TimeFrameDialogCallback)}.
 */
public class TimeFrameDialog extends DialogFragment {
	public static final String ARG_TIME_HOUR = "arg_time_hour";
	public static final String ARG_TIME_MINUTE = "arg_time_minute";
	public static final String ARG_DURATION = "arg_duration";
	/**
	 * Minute step of the duration; the 12 minute entries run from 0 to 55.
	 */
	private static final int TIME_GRADUATION = 5;

	/**
	 * Receives the chosen values on Save; hour and minute are both -1 when no arrival time is set.
	 */
	public interface TimeFrameDialogCallback{
		void onTimeFrameUpdated(int hour, int minute, int duration);
	}

	private TextView mTextViewArrivalTime;
	private View mButtonArrivalTime;
	private AppCompatSpinner mSpinnerHour;
	private AppCompatSpinner mSpinnerMinute;
	private FormattedSeekBar mSeekBar;
	/**
	 * Held only in this field and not in the arguments, so it survives only as long as this
	 * fragment instance.
	 */
	private TimeFrameDialogCallback mListener;

	/**
	 * Both -1 means no arrival time; setArrivalTime keeps them and the label in step.
	 */
	private int mHour;
	private int mMinute;
	private int mDuration;


	/**
	 * Hour and minute may be -1 for no arrival time; duration is in minutes.
	 */
	public static TimeFrameDialog newInstance(int hour, int minute, int duration, TimeFrameDialogCallback listener){
		TimeFrameDialog fragment = new TimeFrameDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_TIME_HOUR, hour);
		args.putInt(ARG_TIME_MINUTE, minute);
		args.putInt(ARG_DURATION, duration);
		fragment.setArguments(args);
		fragment.setListener(listener);
		return fragment;
	}

	public void setListener(TimeFrameDialogCallback listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is not kept when the fragment is recreated (e.g. on rotation), so the
		// restored dialog is closed instead of offering a Save that reports nothing.
		if (savedInstanceState != null && mListener == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getContext();

		Bundle arguments = getArguments();
		// A missing argument falls back to -1, the same as no arrival time.
		int hour = arguments.getInt(ARG_TIME_HOUR, -1);
		int minute = arguments.getInt(ARG_TIME_MINUTE, -1);
		int duration = arguments.getInt(ARG_DURATION, 0);

		long durationGrade = 0;
		if(hour != -1 && minute != -1){
			durationGrade = duration / TIME_GRADUATION;
		}

		final View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_time_frame, null, false);
		mButtonArrivalTime = content.findViewById(R.id.button_arrival_time);
		mTextViewArrivalTime = (TextView) content.findViewById(R.id.text_arrival_time);
		final View buttonSetAsAutomatic = content.findViewById(R.id.button_set_as_automatic);
		buttonSetAsAutomatic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing stores -1 for both fields, and the label then shows the no-arrival
				// text.
				setArrivalTime(-1, -1);
			}
		});

		mSpinnerHour = (AppCompatSpinner) content.findViewById(R.id.spinner_hour);
		mSpinnerMinute = (AppCompatSpinner) content.findViewById(R.id.spinner_minute);

		String[] hours = new String[24];
		for(int i = 0; i < hours.length ; i++){
			hours[i] = String.format(getString(R.string.format_duration_hour), i);
		}
		String[] minutes = new String[12];
		for(int i = 0; i < minutes.length; i++){
			minutes[i] = String.format(getString(R.string.format_duration_minute), (i * TIME_GRADUATION));
		}

		ArrayAdapter<String> adapterHour = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, hours);
		adapterHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerHour.setAdapter(adapterHour);
		// Whole hours pick the hour entry, e.g. a duration of 95 selects index 1.
		mSpinnerHour.setSelection(duration / 60);

		ArrayAdapter<String> adapterMinute = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, minutes);
		adapterMinute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerMinute.setAdapter(adapterMinute);
		// The remaining minutes are floored to the five-minute step, e.g. 95 gives 35 / 5 = 7, and
		// 97 also gives 7, so 2 minutes are lost.
		mSpinnerMinute.setSelection((duration % 60) / TIME_GRADUATION);

		// Must run after mTextViewArrivalTime is bound, since setArrivalTime writes to it.
		setArrivalTime(hour, minute);
		mButtonArrivalTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current arrival time, or on 00:00 when none is set.
				TimePickerDialog dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
						setArrivalTime(hourOfDay, minute);
					}
				}, mHour == -1 ? 0 : mHour, mMinute == -1 ? 0 : mMinute, false);
				if(v.getContext() instanceof Activity){
					// The picker is shown through the activity's platform fragment manager, not
					// this fragment's support one.
					dialog.show(getActivity().getFragmentManager(), TimePickerDialog.class.getSimpleName());
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(content)
				.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mListener != null){
							// Rebuilds minutes from the two spinner positions, e.g. positions 1
							// and 7 give 1 * 60 + 7 * 5 = 95.
							mDuration = mSpinnerHour.getSelectedItemPosition() * 60 +
									mSpinnerMinute.getSelectedItemPosition() * TIME_GRADUATION;
							mListener.onTimeFrameUpdated(mHour, mMinute, mDuration);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.create();
	}

	/**
	 * The calendar is today's date with the given hour and minute; it is only formatted when both
	 * are set, otherwise the no-arrival string is shown.
	 */
	private void setArrivalTime(int hour, int minute){
		mHour = hour;
		mMinute = minute;
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, mHour);
		calendar.set(Calendar.MINUTE, mMinute);
		if(mHour != -1 && mMinute != -1) {
			mTextViewArrivalTime.setText(DateTimeUtils.sTimeFormatted.format(calendar.getTime()));
		}else{
			mTextViewArrivalTime.setText(getString(R.string.title_no_arrival_time));
		}
	}

}
