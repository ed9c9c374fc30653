package com.lantalix.ui.widget;

/**
 * Positions are presumably ascending adapter indices, one per section.
 */
public interface SectionAdapter {

    /**
     * Get the array of indices of the first elements in each section.
     */
    public int[] getSectionPositions();
}
