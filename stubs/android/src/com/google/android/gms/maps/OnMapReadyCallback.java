// Stand-in for the Google Maps SDK's OnMapReadyCallback: receives the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
