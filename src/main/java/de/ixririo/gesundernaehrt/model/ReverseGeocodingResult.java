/*
 * Gson target for a reverse geocoding response: a list of address components, each with type tags
 * and a long and a short name.
 */
package de.ixririo.gesundernaehrt.model;

import java.util.List;

public class ReverseGeocodingResult {
    public class AddressComponent {
        public List<String> types;
        public String long_name;
        public String short_name;
    }
    public List<AddressComponent> address_components;
}
