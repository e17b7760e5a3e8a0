/*
 * Shows a grid of place classes as images. It first fills the grid from the in-memory App.classes
 * or from the local cache entry stored under the API method name, then replaces it with the server
 * reply. populateClasses stores every result in App.classes, so later views start from it. Tapping
 * a cell opens SearchActivity with the class id and English name.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.talmenex.jeeran.controller.ApiController;

public class ClassesGridFragment extends Fragment implements JsonFragment {
	static class ViewHolder {
		ImageView img;
	}

	View root;
	public JsonArrayAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.classes, container, false);
		
		AbsListView gridView = (AbsListView) root.findViewById(R.id.classes_grid);
		adapter = JUtils.attachAdaptedList(this, gridView, R.layout.class_cell);
		App.debug("sending class request");
		init();
		// Asks for images at resolution 96, and names populateClasses to receive the reply.
		App.api.call("PlaceTagItem/get_all", JUtils.hashMapBuilder(null, "img_resolution", "96"), null, this, "populateClasses");
		return root;
	}

	/**
	 * Fills the grid from memory or the local cache before the network reply
	 * arrives.
	 */
	private void init() {
		if (App.classes != null) {
			populateClasses(App.classes);
		} else {
			String json = (App.dbCache.get("PlaceTagItem/get_all"));
			if (json != null) {
				// Parses the cached JSON once and keeps it in App.classes, so later calls skip the
				// cache.
				App.classes = ApiController.jsonParser.parse(json);
				populateClasses(App.classes);
			}
		}
	}

	public void populateClasses(JsonElement json) {
		App.debug("got classes");
		App.classes = json;
		adapter.clear();
		// The reply must be a JSON array; clearing first means each call replaces the grid rather
		// than adding to it.
		adapter.addAll(json.getAsJsonArray().iterator());
	}

	@Override
	public View render(JsonArrayAdapter adapter, JsonElement item, int position,
                       View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = adapter.inflater.inflate(R.layout.class_cell, null, false);
			holder = new ViewHolder();
			holder.img = (ImageView) v.findViewById(R.id.img);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();
		// Cleared before the asynchronous load so a recycled cell does not show the previous
		// image.
		holder.img.setImageResource(android.R.color.transparent);
		// Always loads the English image URL.
		Glide.with(this).load(JUtils.jsonOptString(item, "img_en")).dontAnimate().into(holder.img);
		return v;
	}

	@Override
	public void onItemClicked(int pos, JsonElement item, View v) {
		// Expects each item to have name_en and id primitives, which are read for the snackbar and
		// the intent extras.
		Snackbar.make(root, "click on " + item.getAsJsonObject().getAsJsonPrimitive("name_en").getAsString(), Snackbar.LENGTH_SHORT).show();
		Intent intent = new Intent(App.app, SearchActivity.class);
		intent.putExtra("class_id", item.getAsJsonObject().getAsJsonPrimitive("id").getAsInt());
		intent.putExtra("class_name", item.getAsJsonObject().getAsJsonPrimitive("name_en").getAsString());
		startActivity(intent);
	}

}
