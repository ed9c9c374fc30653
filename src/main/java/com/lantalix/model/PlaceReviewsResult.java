/*
 * Response holding an array of place reviews plus one review kept apart in self_review.
 */
package com.lantalix.model;

public class PlaceReviewsResult extends LantalixDataResult {
    public PlaceReview self_review;
    public PlaceReview[] results;
}
