// Stand-in for play-services-maps (the map host, Google Play services, is absent here): see README.
package com.google.android.gms.maps;

/** Told when a map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
