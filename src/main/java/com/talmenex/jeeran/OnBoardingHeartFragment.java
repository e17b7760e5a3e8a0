/*
 * Shows a paged list of places from the Place/getPerUserPromotedPlaces call and lets the user
 * toggle a heart on each one, collecting toggled places in a static map keyed by place id.
 * onCreateView builds the list and requests page 1. getPlaces first asks the user for a city when
 * there is neither a device location nor a saved preferred city, and otherwise names
 * populatePlaces as the callback for the results. Scrolling to the end raises a flag that, once
 * scrolling stops, advances the page and fetches again. saveToDb later writes the collected hearts
 * out, and OnBoardingReviewFragment.started reads the same static map.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;

public class OnBoardingHeartFragment extends Fragment implements JsonFragment, OnScrollListener {
	/**
	 * Shared across instances and read by OnBoardingReviewFragment.started; each value is the same
	 * JsonObject the adapter holds, so its to_be_hearted flag stays in step with the row.
	 */
	public static HashMap<Integer, JsonObject> hearts = new HashMap<Integer, JsonObject>();
	/**
	 * moreIsNeeded is raised by onScroll and consumed by onScrollStateChanged; pendingMore is set
	 * when a page request starts and blocks another from starting.
	 */
	public static boolean pendingMore = false, moreIsNeeded = false;
	public View root = null;
	/**
	 * onNoCity fills this holder's spinner and radio buttons, and the dialog's apply button reads
	 * the spinner selection from it.
	 */
	public static SearchActivity.FilterHolder filterHolder =  new SearchActivity.FilterHolder();

	public JsonArrayAdapter adapter;
	ViewGroup container;
	LayoutInflater inflater;
	/**
	 * One-based page number sent to the API; page 1 replaces the list, and later pages append to
	 * it.
	 */
	int page = 1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.container = container;
		this.inflater = inflater;
        root = inflater.inflate(R.layout.on_boarding_places, container, false);
         
        ListView listView = (ListView) root.findViewById(R.id.places);
		adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);
		listView.setOnScrollListener(this);
		// Resetting here makes a recreated view start over, so populatePlaces clears the adapter
		// instead of appending.
		page=1;
		getPlaces();
		
        return root;
	}

	public void getPlaces()
	{
		// -1 means no city has been saved yet.
		int cityId = App.pref.getInt("preferred_city", -1);
		// With no device location and no saved city there is nothing to search around, so the user
		// is asked to choose a city instead.
		if (App.locationController.getLocation() == null && cityId == -1) {
			onNoCity();
		} else {
		
			HashMap<String, String> getOpts = JUtils.hashMapBuilder(null, "q", "Restaurants", "page_rows", "20", 
					"page", String.valueOf(page), "order", "best_nearest", "places_type", "Heart", "distance", "50", "rrr", "1", "with_reviews", "0");
			// For example, a saved cityId of 3 sends city=App.citiesShortNames[3]; with -1 the
			// city parameter is left out.
			if (cityId > -1)
				getOpts.put("city", App.citiesShortNames[cityId]);
			App.api.call("Place/getPerUserPromotedPlaces", getOpts, null, this, "populatePlaces");
		}
	}
	
	public void populatePlaces(JsonElement json)
	{
		if(page == 1)
			adapter.clear();
		// A null response, a missing results key or a JSON null results value adds nothing; on
		// page 1 the list is still cleared, so it ends up empty.
		if (json != null && json.getAsJsonObject().has("results") && json.getAsJsonObject().get("results").isJsonNull() == false) {
			JsonArray places = json.getAsJsonObject().get("results").getAsJsonArray();
			for (JsonElement e : places) {
				JsonObject place = e.getAsJsonObject();
				adapter.add(place);
			}
		}
	}

	public void onNoCity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_action_search).setTitle(R.string.where_do_you_live);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (id == DialogInterface.BUTTON_POSITIVE) {
					// The spinner lists cities_array without its first entry, so position 0 is
					// cities_array[1]; that position is saved as preferred_city and later used to
					// index App.citiesShortNames.
					int cityId = filterHolder.locationEntry.getSelectedItemPosition();
					// The value is saved before getPlaces runs, so getPlaces finds a city and
					// fetches instead of reopening this dialog.
					App.pref.edit().putInt("preferred_city", cityId).commit();
					getPlaces();
				}
				else if(id ==  DialogInterface.BUTTON_NEUTRAL)
				{
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// When the settings screen returns, onActivityResult calls getPlaces again,
					// which shows this dialog again if there is still no location and no city.
					startActivityForResult(intent, 1);
				}
			}
		};
		builder.setPositiveButton(R.string.action_apply, listener);
		builder.setNeutralButton(R.string.action_location_services, listener);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location, null);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		// Drops the first entry of cities_array; a 5-entry array gives 4 choices.
		String[] cities = Arrays.copyOfRange(getResources().getStringArray(R.array.cities_array), 1, getResources().getStringArray(R.array.cities_array).length);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cities);
		filterHolder.locationEntry = (Spinner) view.findViewById(R.id.locationEntry);
		filterHolder.bestMatch = (RadioButton) view.findViewById(R.id.bestMatch);
		filterHolder.nearest = (RadioButton) view.findViewById(R.id.nearest);
		
		this.filterHolder.locationEntry.setAdapter(adapter);
		
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
	}
	
	/**
	 * A new row view gets a ViewHolder once; recycled rows reuse it. The heart button's tag points
	 * at the holder, so a click reads the place_id and json that the most recent bind stored
	 * there.
	 */
	@Override
	public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = adapter.inflater.inflate(R.layout.onboard_place_heart_row, null, false);
			holder = new ViewHolder();
			holder.heart = (ToggleButton) v.findViewById(R.id.heart);
			holder.heart.setTag(holder);
			holder.heart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View b) {
					ToggleButton toggle = (ToggleButton) b;
					ViewHolder h = (ViewHolder) toggle.getTag();
					// By the time the click listener runs, isChecked already reflects the new
					// state.
					if (toggle.isChecked()) {
						hearts.put(h.place_id, h.json);
						AnalyticsLogger.log("Place", "HeartedPlace", "On Boarding");
					} else {
						hearts.remove(h.place_id);
					}
					// The flag is kept in the item JSON so that a recycled row bound to this item
					// restores the right check state.
					h.json.addProperty("to_be_hearted", toggle.isChecked() ? 1 : 0);
				}
			}); 
			holder.logo = (ImageView) v.findViewById(R.id.place_header);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.desc = (TextView) v.findViewById(R.id.description);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			v.setTag(holder);
		}
		else
			holder = (ViewHolder) v.getTag();

		// Clears the old image before Glide loads the new one, so a recycled row never shows the
		// previous place's logo.
		holder.logo.setImageResource(android.R.color.transparent);
		holder.name.setText(JUtils.jsonLocalOptString(item, "title"));
		Glide.with(getActivity())
				.load(JUtils.jsonOptString(item, "img"))
				.fallback(R.drawable.person)
				.dontAnimate()
				.into(holder.logo);
		holder.desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(item, "region"), JUtils.jsonLocalOptString(item, "subcat")));
		holder.place_id = JUtils.jsonOptInt(item, "id", -1);
		holder.heart.setChecked(JUtils.jsonOptInt(item, "to_be_hearted", 0) != 0);
		holder.json = item.getAsJsonObject();
		
		// Distance is shown only when the item has a distance value and a non-empty lat; INVISIBLE
		// keeps the row layout the same width.
		if (item.getAsJsonObject().has("distance") == true && !"".equals(JUtils.jsonOptString(item, "lat"))) {
			float distance = item.getAsJsonObject().get("distance").getAsFloat();
			holder.distance.setVisibility(View.VISIBLE);
			holder.distance.setText(JUtils.fuzzyDistance(distance));
		}
		else
			holder.distance.setVisibility(View.INVISIBLE);

		return v;
	}
	
	@Override
	public void onItemClicked(int pos, JsonElement item, View v) {
	}

	/**
	 * Marks each hearted place id in the draft store, then runs the followers screen's save; the
	 * hearts map is not cleared here.
	 */
	public static void saveToDb() {
		for (int placeId : hearts.keySet()) {
			App.appDB.draftHearts.markHeart(placeId);
		}
		OnBoardingFollowersFragment.saveToDb();
	}

	static class ViewHolder {
		ToggleButton heart;
		JsonObject json;
		ImageView logo;
		TextView name;
		TextView desc;
		TextView distance;
		int place_id;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last item is visible; for example, first 15, visible 5 and total 20 gives
		// 20 == 20.
		boolean loadMore = totalItemCount == (firstVisibleItem + visibleItemCount); 
		// The count of more than 2 keeps an empty or nearly empty list from asking for more pages.
		if( loadMore && totalItemCount>2)
			moreIsNeeded = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Waits until scrolling stops, so a single fling triggers at most one request.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE &&  moreIsNeeded && !pendingMore)
		{
			pendingMore = true;
			moreIsNeeded = false;
			// no further pages are requested after the sixth
			if (page != 6) {
				page++;
				getPlaces();
			}
		}
	}
	
	/**
	 * Any returning activity, including the location settings screen, makes the list fetch again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getPlaces();
	}
}
