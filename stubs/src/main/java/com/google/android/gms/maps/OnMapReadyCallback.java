// Stand-in for the Google Maps SDK's OnMapReadyCallback: the real interface ships in
// play-services-maps, which is not on the class path.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
