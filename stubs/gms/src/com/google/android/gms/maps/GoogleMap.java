// Stand-in for Google Play services' GoogleMap: keeps its markers (shown as the rows of SupportMapFragment's
// list) and the last camera target and zoom. Location and traffic layers have nothing to draw.
package com.google.android.gms.maps;

import android.widget.BaseAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    LatLng target;
    float zoom;
    OnInfoWindowClickListener infoWindowClickListener;
    BaseAdapter rows;
    private final UiSettings uiSettings = new UiSettings();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (rows != null) {
            rows.notifyDataSetChanged();
        }
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignores the flag and checks no location permission, whereas Google Maps throws
     * SecurityException without that permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    /**
     * Jumps straight to the target; Google Maps animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
