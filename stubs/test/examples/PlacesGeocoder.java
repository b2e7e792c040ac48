// Stand-in for the device's geocoder data, which Robolectric's Geocoder lacks: a few known places,
// and a reverse lookup that answers the nearest ones within 50 km of the point asked for.
package examples;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlacesGeocoder {

    private static final Object[][] PLACES = {
        {"Berlin", "Germany", 52.52, 13.405}, {"London", "United Kingdom", 51.507, -0.128}, {"Paris", "France", 48.857, 2.352}};

    /**
     * Unlike Android's Geocoder, which throws IllegalArgumentException for a latitude outside -90
     * to 90 or a longitude outside -180 to 180, this stub checks neither range.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<Address>();
        for (Object[] place : PLACES) {
            Address address = new Address(Locale.ENGLISH);
            address.setLocality((String) place[0]);
            address.setCountryName((String) place[1]);
            address.setLatitude((Double) place[2]);
            address.setLongitude((Double) place[3]);
            if (kilometres(address, latitude, longitude) <= 50) {
                found.add(address);
            }
        }
        found.sort(Comparator.comparingDouble(address -> kilometres(address, latitude, longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    private static double kilometres(Address address, double latitude, double longitude) {
        float[] metres = new float[1];
        android.location.Location.distanceBetween(address.getLatitude(), address.getLongitude(), latitude, longitude, metres);
        return metres[0] / 1000;
    }
}
