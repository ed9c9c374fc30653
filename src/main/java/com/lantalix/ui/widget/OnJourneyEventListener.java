/*
 * Callbacks a journey screen raises as the user acts on days, places, notes, photos and
 * directions; the implementer handles each one. onViewNote and onAddNote are overloaded, so a day
 * and a place go to separate methods. Several of the calls pass the touched View along with the
 * model.
 */
package com.lantalix.ui.widget;

import android.view.View;

import com.lantalix.model.DirectionDetail;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;

public interface OnJourneyEventListener {
    void onAddDay();
    void onAddPlaceToDay(JourneyDay day);
    void onDaySuggestion(JourneyDay day);
    void onDayMore(View view, JourneyDay day);
    void onPlaceClick(JourneyPlace place);
    void onViewNote(JourneyDay day);
    void onViewNote(JourneyPlace place);
    void onAddNote(JourneyDay day);
    void onAddNote(JourneyPlace place);
    void onLoadMore();
    void onPhotoClick(View view, JourneyPlace place, Photo photo);
    void onPlaceMore(View view, JourneyPlace place);
    void onTravelModeClick(View view, JourneyPlace place);
    void onDirectionsChange(JourneyPlace place, DirectionDetail directions);
}
