/*
 * Shows nearby search results as green map markers and reloads them whenever the visible area
 * changes. onCreate sets the layout and asks the map fragment for its map; onMapReady enables the
 * my-location layer, loads markers for the first view, and installs a camera listener and a
 * location listener. updateMarkers builds a query from the visible bounds, plus the user position
 * when known, and fetches JSON through HttpService. On success it parses the JSON into
 * NearByResult objects on the UI thread and replaces all markers with them.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.model.NearByResult;
import de.ixririo.gesundernaehrt.service.HttpService;

import java.lang.reflect.Type;
import java.util.List;

public class AroundMapActivity extends BaseActivity implements OnMapReadyCallback {

    MapFragment mapFragment;
    /**
     * Last location fix seen by the location listener; it stays null until the first fix, which is
     * how that listener recognizes the first one.
     */
    Location userPosition;

    GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
        // onMapReady is called back once the map is available; nothing touches the map before
        // then.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        map = googleMap;

        googleMap.setMyLocationEnabled(true);

        // getMyLocation is null until a fix exists; the camera then stays put and the location
        // listener centers it on the first fix instead.
        if (googleMap.getMyLocation() != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(),
                    googleMap.getMyLocation().getLongitude()), 13));
        }

        // Loads markers for the initial view at once instead of waiting for the first camera move.
        updateMarkers(googleMap);

        // Each camera change starts another request for the new visible region, so the response
        // that arrives last decides which markers remain.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                updateMarkers(googleMap);
            }
        });

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                boolean newLocation = false;
                if (userPosition == null) {
                    newLocation = true;
                }

                // Center the map only on the first location fix
                if (newLocation) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                            location.getLongitude()), 13));
                    updateMarkers(googleMap);
                }

                // Stored after the check so that only the very first fix moves the camera, and
                // later fixes leave the user's panning alone.
                userPosition = location;
            }
        });
    }

    private void updateMarkers(GoogleMap googleMap) {

        VisibleRegion mapRegion = googleMap.getProjection().getVisibleRegion();

        LatLngBounds bounds = mapRegion.latLngBounds;

        // The query sends the region center plus its full span; bounds from 52.4 to 52.6 latitude
        // give center 52.5 and deltaLat 0.2, and Math.abs keeps the span positive.
        double deltaLat = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
        double deltaLng = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);

        String url = "https://service.example/external/search_frauenaerzte.php?&lat=" +
                bounds.getCenter().latitude + "&lng=" + bounds.getCenter().longitude + "&deltaLat=" + deltaLat + "&deltaLng=" + deltaLng;

        // User coordinates are appended only when a fix exists; otherwise the query carries only
        // the region.
        if (googleMap.getMyLocation() != null) {

            url += "&userLat=" + googleMap.getMyLocation().getLatitude();
            url += "&userLng=" + googleMap.getMyLocation().getLongitude();
        }

        HttpService service = new HttpService();
        service.getJsonFromUrl(url, this, "doctores", new HttpService.HttpServiceCallback() {
            @Override
            public void serviceFailed(String viewIdentifier, Exception exception) {
                // Failures are only logged, and the markers already on the map stay.
                Log.e("AroundMapActivity", "Error!", exception);
            }

            @Override
            public void serviceSucceeded(final String viewIdentifier, final String jsonString, String eTag) {

                // The map is changed only inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        Log.d("AroundMapActivity", jsonString);

                        Type collectionType = new TypeToken<List<NearByResult>>(){}.getType();
                        // TypeToken keeps the generic List<NearByResult> type, so Gson builds
                        // NearByResult objects rather than plain maps; the JSON must be a
                        // top-level array.
                        List<NearByResult> nearByResults = CommonHelper.getGson().fromJson(jsonString, collectionType);

                        // The answer covers the whole visible region, so it replaces the markers.
                        googleMap.clear();
                        for (NearByResult nearByResult : nearByResults) {

                            // The marker title is the name, and the snippet is the address in the
                            // form street, zip city.
                            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(nearByResult.loc.lat, nearByResult.loc.lng))
                                    .title(nearByResult.name)
                                    .snippet(nearByResult.street + ", " + nearByResult.zip + " " + nearByResult.city);

                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

                            googleMap.addMarker(markerOptions);
                        }
                    }
                });
            }
        });
    }
}
