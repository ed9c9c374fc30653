// Stand-in for com.android.datetimepicker.time.RadialPickerLayout (the AOSP datetimepicker
// library). The stand-in TimePickerDialog has no radial clock: this is the frame that holds the
// framework's TimePicker, handed to OnTimeSetListener as the real layout is.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
