// Stand-in for the Google Maps MapFragment (framework android.app.Fragment, usable from a layout
// <fragment> tag): shows a plain surface in a solid colour and hands its GoogleMap to
// getMapAsync callbacks on the main thread once the fragment is attached.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private static final int SURFACE_COLOR = 0xFFE8E4DA;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private View surface;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new View(inflater.getContext());
        surface.setBackgroundColor(SURFACE_COLOR);
        if (map != null) map.setSurface(surface);
        return surface;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!pending.isEmpty()) deliverLater();
    }

    @Override
    public void onDestroy() {
        if (map != null) map.setMyLocationEnabled(false);
        super.onDestroy();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return; // onStart tries again
                if (map == null) map = new GoogleMap(getActivity(), surface);
                while (!pending.isEmpty()) {
                    pending.remove(0).onMapReady(map);
                }
            }
        });
    }
}
