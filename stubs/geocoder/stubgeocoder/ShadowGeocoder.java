/*
 * Stands in for the device's geocoding service, which these machines lack: a Robolectric shadow
 * of android.location.Geocoder, registered in src/test/resources/robolectric.properties, that
 * finds places in stubs/geocoder/places.txt.
 */
package stubgeocoder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks the comma-separated parts of a name up in the place list in their order, most specific
 * first (street, sub-district, district, province, country), and answers one address at the
 * first place found (none if maxResults is 0); a name with no known part gets an empty list, as
 * from a real geocoder with no match.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {
    private static final String PLACES = "stubs/geocoder/places.txt";

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<String> places = Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8);
        // A null name throws NullPointerException here; Geocoder itself throws
        // IllegalArgumentException.
        for (String part : locationName.split(",")) {
            for (String place : places) {
                String[] fields = place.split(";");
                if (!place.startsWith("#") && fields[0].equalsIgnoreCase(part.trim())) {
                    Address address = new Address(Locale.getDefault());
                    address.setFeatureName(fields[0]);
                    address.setLatitude(Double.parseDouble(fields[1]));
                    address.setLongitude(Double.parseDouble(fields[2]));
                    List<Address> addresses = new ArrayList<>();
                    if (maxResults > 0) {
                        addresses.add(address);
                    }
                    return addresses;
                }
            }
        }
        return new ArrayList<>();
    }
}
