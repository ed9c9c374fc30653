/*
 * Dialog for choosing how to travel between two places. newInstance packs the origin, destination
 * and current mode into arguments, and onCreateDialog rebuilds them into mPlace and a fresh
 * DirectionDetail. Six icons are registered in mTravelModeButtons under their mode keys. Tapping
 * one calls setTravelMode, which highlights it, stores the mode in mDirections and asks
 * LocationUtils for a distance and duration estimate. Save passes mDirections to the listener,
 * while Close drops the choice.
 */
package com.lantalix.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.model.DirectionDetail;
import com.lantalix.model.DistanceMatrixElement;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Place;
import com.lantalix.util.LocationUtils;

import java.util.HashMap;
import java.util.Map;

public class TravelModeDialog extends DialogFragment
{
	/**
	 * Receives the destination and the chosen mode when Save is pressed.
	 */
	public interface TravelModeDialogListener
	{
		void onTravelModeChanged(DirectionDetail details);
	}

	static private final String ARG_ORIGIN = "arg_origin";
	static private final String ARG_DEST = "arg_dest";
	static private final String ARG_MODE = "arg_mode";

	private Place mPlace;
	private DirectionDetail mDirections;

	private TextView mTextEstimate;
	/**
	 * Maps each mode key to its icon. setTravelMode looks up the selected key here, so the map
	 * must hold all six entries before the first call.
	 */
	private HashMap<String, ImageView> mTravelModeButtons = new HashMap<String, ImageView>();
	private TravelModeDialogListener mListener;

	private int mColorGrayedOut;
	private int mColorHighlight;

	static public TravelModeDialog newInstance(JourneyPlace origin, JourneyPlace dest, String travelMode, TravelModeDialogListener listener)
	{
		TravelModeDialog dialog = new TravelModeDialog();

		Bundle args = new Bundle();
		args.putParcelable(ARG_ORIGIN, origin.toPlace());
		args.putParcelable(ARG_DEST, dest.toPlace());
		args.putString(ARG_MODE, travelMode);
		dialog.setArguments(args);
		dialog.setListener(listener);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Resources resources = getResources();
		// The colors must be read before setTravelMode runs below, because it paints every icon
		// with them.
		mColorGrayedOut = resources.getColor(R.color.icon_active);
		mColorHighlight = resources.getColor(R.color.main_color);

		Bundle args = getArguments();
		mPlace = args.getParcelable(ARG_ORIGIN);

		// A fresh DirectionDetail carries only the mode and the destination; this object is what
		// Save hands back.
		mDirections = new DirectionDetail();
		mDirections.mode = args.getString(ARG_MODE);

		Place place = args.getParcelable(ARG_DEST);
		mDirections.destination = new JourneyPlace(place);

		View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_travel_mode, null, false);
		((TextView)content.findViewById(R.id.text_origin)).setText(mPlace.name);
		((TextView)content.findViewById(R.id.text_dest)).setText(mDirections.destination.place_name);

		ImageView imageView = content.findViewById(R.id.button_car);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTravelMode("driving");
			}
		});
		mTravelModeButtons.put("driving", imageView);

		imageView = content.findViewById(R.id.button_walk);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTravelMode("walking");
			}
		});
		mTravelModeButtons.put("walking", imageView);

		imageView = content.findViewById(R.id.button_bike);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTravelMode("bicycling");
			}
		});
		mTravelModeButtons.put("bicycling", imageView);

		imageView = content.findViewById(R.id.button_transit);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTravelMode("transit");
			}
		});
		mTravelModeButtons.put("transit", imageView);

		imageView = content.findViewById(R.id.button_flight);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTravelMode("flight");
			}
		});
		mTravelModeButtons.put("flight", imageView);

		imageView = content.findViewById(R.id.button_boat);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTravelMode("boat");
			}
		});
		mTravelModeButtons.put("boat", imageView);

		mTextEstimate = content.findViewById(R.id.text_estimate);
		mTextEstimate.setText(getString(R.string.hint_loading_distance_matrix));

		// Called last, once all icons and mTextEstimate exist, to highlight the initial mode and
		// start its first estimate.
		setTravelMode(mDirections.mode);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(content)
		    .setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener()
		    {
			    public void onClick(DialogInterface dialog, int id)
			    {
				    if (mListener != null)
				    {
					    mListener.onTravelModeChanged(mDirections);
				    }
			    }
		    })
		    .setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener()
		    {
			    // Close dismisses without notifying the listener, so any mode picked in the dialog
			    // is discarded.
			    public void onClick(DialogInterface dialog, int id)
			    {
			    }
		    });
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	private void setTravelMode(String travelMode)
	{
		// A null or empty mode, such as one passed to newInstance without a value, falls back to
		// driving.
		if (TextUtils.isEmpty(travelMode))
		{
			travelMode = "driving";
		}

		// Grays out every icon first, so only the one highlighted next stands out.
		for (Map.Entry<String, ImageView> e : mTravelModeButtons.entrySet())
		{
			e.getValue().setColorFilter(mColorGrayedOut);
		}

		// travelMode must be one of the keys added in onCreateDialog for this lookup to find an
		// icon.
		mTravelModeButtons.get(travelMode).setColorFilter(mColorHighlight);
		mDirections.mode = travelMode;

		// Shows the loading hint until the estimate for this mode arrives.
		mTextEstimate.setText(getString(R.string.hint_loading_distance_matrix));
		LocationUtils.calculateDistanceMatrix(mPlace.loc, mDirections.destination.loc, travelMode,
			new LocationUtils.OnDistanceMatrixResultListener()
			{
				@Override
				public void onResult(String travelMode, DistanceMatrixElement element)
				{
					// Ignore results for a mode that is no longer selected
					if (!mDirections.mode.equals(travelMode))
					{
						// For example, after tapping walking and then driving, a late walking
						// result no longer matches mDirections.mode and is dropped, so it cannot
						// overwrite the driving estimate.
						return;
					}

					if (getActivity() == null)
					{
						// A detached fragment has no activity and getString would throw, so
						// results arriving after dismissal are ignored.
						return;
					}

					if (element != null)
					{
						// Shows the distance text followed by the duration text; for example, "12
						// km" and "15 mins" give "12 km, 15 mins". A null element means no route
						// was found.
						mTextEstimate.setText(String.format("%s, %s", element.distance.text, element.duration.text));
					}
					else
					{
						mTextEstimate.setText(getString(R.string.hint_no_route_found));
					}
				}
			});
	}

	public void setListener(TravelModeDialogListener listener)
	{
		this.mListener = listener;
	}
}
