package com.talmenex.jeeran;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List adapter of JSON items; every row is built by the fragment's render method.
 */
public class JsonArrayAdapter extends ArrayAdapter<JsonElement> {
    public LayoutInflater inflater;
    private final JsonFragment fragment;

    public JsonArrayAdapter(JsonFragment fragment, Context context, int layout) {
        super(context, layout, new ArrayList<JsonElement>());
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Adds every remaining item of the iterator and refreshes the list once.
     */
    public void addAll(Iterator<JsonElement> items) {
        setNotifyOnChange(false);
        while (items.hasNext()) {
            add(items.next());
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return fragment.render(this, getItem(position), position, convertView, parent);
    }
}
