package de.ixririo.gesundernaehrt.service.responses;

import de.ixririo.gesundernaehrt.model.ReverseGeocodingResult;

import java.util.List;

/**
 * Java object mapping a Google Reverse Geocoding service response.
 * <p/>
 * In particular, it maps
 * https://maps.googleapis.com/maps/api/geocode/json?latlng=0,0&sensor=false
 * */
public class ReverseGeocodingResponse {

    public List<ReverseGeocodingResult> results;

    /**
     * Check status, such as "OK" or "ZERO_RESULTS", before relying on results.
     */
    public String status;

}
