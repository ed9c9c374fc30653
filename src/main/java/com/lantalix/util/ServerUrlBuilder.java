/*
 * Holds fixed outbound links and a sender id as constants, and builds share links by appending an
 * id path under one server base.
 */
package com.lantalix.util;

public class ServerUrlBuilder {
    public static final String URL_PRIVACY = "https://www.tripplanner.example/policy/privacy";
    public static final String FACEBOOK_URL = "https://www.facebook.com/tripplanner";
    public static final String TWITTER_URL = "https://twitter.com/tripplanner";
    public static final String GOOGLE_PLAY_URL = "https://www.tripplanner.example/app/android";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String SERVER_BASE_URL = "https://www.tripplanner.example";

    /**
     * serverId is inserted as given, with no URL encoding; "42" yields the base followed by
     * /plan/42.
     */
    public static String buildPlanUrl(String serverId) {
        return String.format("%s/plan/%s", SERVER_BASE_URL, serverId);
    }

    public static String buildJourneyUrl(String journeyId) {
        return String.format("%s/journey/%s", SERVER_BASE_URL, journeyId);
    }
}
