/*
 * Supplies the body of a marker's info window from the map_popup layout, filling its title and
 * snippet from the tapped marker.
 */
package com.talmenex.jeeran;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MapPopupAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;
    public Integer layout = R.layout.map_popup;
    ViewHolder holder = null;

    MapPopupAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // Returning null keeps the map's default window frame; the map then asks getInfoContents
        // for the inside.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Inflated once and reused, so every marker's window shares this one view. Its texts are
        // refreshed below on each call.
        if(holder == null) {
            holder = new ViewHolder();
            holder.popup = inflater.inflate(layout, null);
            holder.title = (TextView) holder.popup.findViewById(R.id.title);
            holder.snippet = (TextView) holder.popup.findViewById(R.id.snippet);
        }
        if(marker != null) {
            holder.title.setText(marker.getTitle());
            holder.snippet.setText(marker.getSnippet());
        }
        return holder.popup;
    }

    static class ViewHolder {
        View popup;
        TextView title;
        TextView snippet;
    }
}
