/*
 * Holds an arrival time, a fallback auto_arrival time and a stay length in minutes, and builds
 * display text for them. getTimeFrameText formats the time, appends the duration and caches the
 * result in timeFrameText. Only the direct arrival time and the duration travel through a Parcel,
 * so an unparcelled copy has no auto time and no cached text.
 */
package com.lantalix.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantalix.R;
import com.lantalix.util.DateTimeUtils;

import java.util.Calendar;

public class TimeFrame implements Parcelable {
    /**
     * -1 marks an hour or minute as unset; a pair is used only when both parts are above -1.
     */
    public int arrival_hour = -1;
    public int arrival_minute = -1;
    public int auto_arrival_hour = -1;
    public int auto_arrival_minute = -1;
    public int duration = 60;
    /**
     * Cache: once non-empty it is returned as is, so later field changes are not reflected.
     */
    public String timeFrameText;

    public TimeFrame() {

    }

    /**
     * Reads in the same order writeToParcel writes; changing one without the other shifts every
     * value.
     */
    public TimeFrame(Parcel parcel) {
        this.arrival_hour = parcel.readInt();
        this.arrival_minute = parcel.readInt();
        this.duration = parcel.readInt();
    }

    public String getTimeFrameText(Context context) {
        if (!TextUtils.isEmpty(timeFrameText))
            return this.timeFrameText;

        // The direct time wins; the auto pair is used only when the direct pair is unset.
        if (arrival_hour > -1 && arrival_minute > -1) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, arrival_hour);
            cal.set(Calendar.MINUTE, arrival_minute);
            this.timeFrameText = DateTimeUtils.sTimeFormatted.format(cal.getTime());
        } else if (auto_arrival_hour > -1 && auto_arrival_minute > -1) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, auto_arrival_hour);
            cal.set(Calendar.MINUTE, auto_arrival_minute);
            this.timeFrameText = DateTimeUtils.sTimeFormatted.format(cal.getTime());
        }

        // For example, duration 90 gives hour 1 and minute 30, so both format strings are joined
        // by a space; 45 gives only the minute string, and 0 or below gives none.
        int hour = duration / 60;
        int minute = duration % 60;
        String durationStr = "";
        if (hour > 0 && minute > 0)
            durationStr = String.format(context.getString(R.string.format_duration_hour) + " " + context.getString(R.string.format_duration_minute), hour, minute);
        else if (hour > 0)
            durationStr = String.format(context.getString(R.string.format_duration_hour), hour);
        else if (minute > 0)
            durationStr = String.format(context.getString(R.string.format_duration_minute), minute);
        // Duration is added only after a time; with no time set the text stays null or empty and
        // the duration is dropped.
        if (!TextUtils.isEmpty(durationStr) && !TextUtils.isEmpty(timeFrameText)) {
            this.timeFrameText += ", ";
            this.timeFrameText += durationStr;
        }
        return this.timeFrameText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.arrival_hour);
        parcel.writeInt(this.arrival_minute);
        parcel.writeInt(this.duration);
    }

    public static final Parcelable.Creator<TimeFrame> CREATOR = new Parcelable.Creator<TimeFrame>() {

        @Override
        public TimeFrame createFromParcel(Parcel parcel) {
            return new TimeFrame(parcel);
        }

        @Override
        public TimeFrame[] newArray(int size) {
            return new TimeFrame[size];
        }
    };
}
