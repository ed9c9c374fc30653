package com.lantalix.ui.widget;

import com.lantalix.model.Journey;

/**
 * Gives the screens the journey being shown and whether the current user may edit it.
 */
public interface JourneyDataProvider {

    /**
     * Null until the journey is loaded.
     */
    Journey getJourney();

    boolean isEditable();
}
