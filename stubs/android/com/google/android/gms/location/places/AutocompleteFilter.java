// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompleteFilter
// (play-services-places). The callers only ever pass null, so it has no members.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
