package com.talmenex.jeeran;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;

/**
 * A screen or fragment that shows a list of JSON items through a JsonArrayAdapter: it builds
 * each row and handles the taps that JUtils.attachAdaptedList passes on.
 */
public interface JsonFragment {
    View render(JsonArrayAdapter adapter, JsonElement item, int position, View convertView, ViewGroup parent);

    void onItemClicked(int position, JsonElement item, View view);
}
