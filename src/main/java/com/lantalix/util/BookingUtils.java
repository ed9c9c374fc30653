package com.lantalix.util;

import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Opens a hotel search on the booking site.
 */
public class BookingUtils {

    private static final String SEARCH_URL = "https://www.booking.com/searchresults.html";

    /**
     * Searches hotels around lat/lng for one night from checkIn, or without dates when checkIn is
     * null, in the browser.
     */
    public static void startBookingActivity(Context context, double lat, double lng, Date checkIn) {
        // The coordinates are written with String.valueOf, which always uses a '.' decimal point.
        Uri.Builder builder = Uri.parse(SEARCH_URL).buildUpon()
                .appendQueryParameter("latitude", String.valueOf(lat))
                .appendQueryParameter("longitude", String.valueOf(lng));
        if (checkIn != null) {
            // Locale.US keeps ASCII digits whatever the device's language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar checkOut = Calendar.getInstance();
            checkOut.setTime(checkIn);
            // Calendar rolls over month and year ends: the 31st gives the 1st of the next month.
            checkOut.add(Calendar.DATE, 1);
            builder.appendQueryParameter("checkin", format.format(checkIn))
                    .appendQueryParameter("checkout", format.format(checkOut.getTime()));
        }
        context.startActivity(ContextUtils.INSTANCE.createChromeCustomTabsIntent(context, builder.build()));
    }
}
