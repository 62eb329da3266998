// Stand-in for the host's geocoding service (reverse geocoding needs a network backend this machine lacks): a
// Robolectric shadow of android.location.Geocoder, in place of Robolectric's own, whose results are set per
// instance and so can't reach the Geocoder the app makes for each lookup. It answers getFromLocation with the
// places it is given, nearest first, those within MAX_METERS of the point.
package hoststub;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(Geocoder.class)
public class ShadowGeocoderService {
    private static final float MAX_METERS = 1000;
    private static final List<Address> places = new ArrayList<>();

    /** Makes the service know a place (its latitude, longitude and address lines). */
    public static void addPlace(Address place) {
        places.add(place);
    }

    /** Forgets every place (static state outlives a test). */
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) <= MAX_METERS) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] meters = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, meters);
        return meters[0];
    }
}
