// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction
// (play-services-places): one suggestion; the given style marks the part that matched the query.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    String getPlaceId();
}
