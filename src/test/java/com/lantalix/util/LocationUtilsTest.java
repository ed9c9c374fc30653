/*
 * Asks LocationUtils for directions and a distance matrix in six travel modes between the Louvre
 * and the Eiffel Tower. For the four routable modes, the test expects routes of about 3.2 km whose
 * distance and duration match the matrix and whose durations rise from driving to walking. Flight
 * and boat get null answers, and the server's call log shows no request for either.
 */
package com.lantalix.util;

import com.lantalix.AppHost;
import com.lantalix.localserver.LocalServer;
import com.lantalix.model.DirectionsResult;
import com.lantalix.model.DirectionsRoute;
import com.lantalix.model.DistanceMatrixElement;
import com.lantalix.model.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void routeAndDistanceForEachTravelMode() throws Exception {
        LocalServer server = AppHost.setUp();
        // Calls already logged are skipped, so the count below covers only this test.
        int before = server.calls().size();
        GeoPoint louvre = new GeoPoint(48.8606, 2.3376), eiffel = new GeoPoint(48.8584, 2.2945);
        Map<String, DirectionsResult> routes = new HashMap<>();
        Map<String, DistanceMatrixElement> distances = new HashMap<>();
        String[] modes = {"driving", "walking", "bicycling", "transit", "flight", "boat"};
        for (String mode : modes) {
            // Each callback puts its answer under the mode, so a mode whose answer is null still
            // counts in the map's size.
            LocationUtils.queryDirections(louvre, eiffel, mode, routes::put);
            LocationUtils.calculateDistanceMatrix(louvre, eiffel, mode, distances::put);
        }
        // Both maps need six keys, which includes the null answers for flight and boat.
        assertTrue(AppHost.waitFor(() -> routes.size() == 6 && distances.size() == 6));

        // Starts at zero, so driving only has to take some time; each later mode must take longer
        // than the one before.
        int previous = 0;
        for (String mode : new String[]{"driving", "transit", "bicycling", "walking"}) {
            DirectionsRoute route = routes.get(mode).routes[0];
            DistanceMatrixElement element = distances.get(mode);
            // Allows 30 metres either side of 3180.
            assertEquals(3180, route.distance.value, 30);   // the straight line, about 3.2 km
            assertEquals(route.distance.value, element.distance.value);
            assertEquals(route.duration.value, element.duration.value);
            assertTrue(mode + " is slower", route.duration.value > previous);
            previous = route.duration.value;
        }
        assertNull(routes.get("flight"));
        assertNull(distances.get("boat"));
        // Four modes with one directions call and one matrix call each give eight calls.
        assertEquals(8, server.calls().subList(before, server.calls().size()).stream()
                .filter(c -> c.path.startsWith("/maps/api/") && !c.query.matches(".*mode=(flight|boat).*")).count());
        assertTrue(server.calls().stream().noneMatch(c -> c.query != null && c.query.matches(".*mode=(flight|boat).*")));
    }
}
