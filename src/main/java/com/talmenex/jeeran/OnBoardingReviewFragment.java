/*
 * Second onboarding list: shows places, each with a review button that opens AddReviewActivity in
 * draft mode, and marks a row as reviewed when that activity returns OK with a place_id. started()
 * fills the list from the places hearted on OnBoardingHeartFragment when there are any, and
 * otherwise fetches from the API. populatePlaces writes a running rank into each item. Paging on
 * scroll uses the same flags as the heart screen, but it has no page limit.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class OnBoardingReviewFragment extends Fragment implements JsonFragment, OnScrollListener {
	/**
	 * Holds the most recently created instance; onCreateView sets it.
	 */
	public static OnBoardingReviewFragment frag = null;
	public static View root = null;
	/**
	 * Counts review submissions; onReviewSubmit increments it even when no row matches.
	 */
	public static int pendingReviews = 0;
	/**
	 * These are this class's own flags, separate from the heart screen's.
	 */
	public static boolean pendingMore = false, moreIsNeeded = false;

	public JsonArrayAdapter adapter;
	ViewGroup container;
	LayoutInflater inflater;
	int page = 1;
	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		this.inflater = inflater;
		frag = this;
		page = 1;
		
        root = inflater.inflate(R.layout.on_boarding_places, container, false);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.review_any);
        listView = (ListView) root.findViewById(R.id.places);
		adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);
		listView.setOnScrollListener(this);
		// No fetch happens here; the list stays empty until started() is called.
		page = 1;
        return root;
	}

	public void started() {
		App.debug(" ############### review screen started");
		// Wraps the hearted objects as {"results":[...]} so populatePlaces handles them like an
		// API response. Their order follows HashMap iteration, not the order they were hearted,
		// and ranks are added to those same shared objects.
		if (OnBoardingHeartFragment.hearts.size() > 0) {
			JsonArray results = new JsonArray();
			for (Map.Entry<Integer, JsonObject> entry : OnBoardingHeartFragment.hearts.entrySet())
				results.add(entry.getValue());
			JsonObject json = new JsonObject();
			json.add("results", results);
			populatePlaces(json); 
		} else {
			getPlaces();
		}
	}
	
	public void getPlaces()
	{
		int cityId = App.pref.getInt("preferred_city", -1);
		// Same query as the heart screen but ordered by nearest, and it fetches even when there is
		// no location or saved city.
		HashMap<String, String> getOpts = JUtils.hashMapBuilder(null, "q", "Restaurants", "page_rows", "20",
				"page", String.valueOf(page), "order", "nearest", "places_type", "Heart", "distance", "50", "rrr", "1", "with_reviews", "0");
		if (cityId > -1)
			getOpts.put("city", App.citiesShortNames[cityId]);

		App.api.call("Place/getPerUserPromotedPlaces", getOpts, null, this, "populatePlaces");
	}
	
	public void populatePlaces(JsonElement json) {
		int rank;
		// Rank continues across pages; with 20 rows already shown, page 2 starts at 21.
		if (page == 1) {
			rank = 1;
			adapter.clear();
		} else {
			rank = adapter.getCount() + 1;
		}
		if (json != null && json.getAsJsonObject().has("results") && json.getAsJsonObject().get("results").isJsonNull() == false) {
			JsonArray places = json.getAsJsonObject().get("results").getAsJsonArray();
			for (JsonElement e : places) {
				JsonObject place = e.getAsJsonObject();
				place.addProperty("rank", rank);
				adapter.add(place);
				rank++;
			}
		}
	}

	/**
	 * The holder is tagged on both the row and its review button, so the click handler finds the
	 * place_id from the latest bind.
	 */
	@Override
	public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = adapter.inflater.inflate(R.layout.onboard_place_review_row, null, false);
			holder = new ViewHolder();
			holder.logo = (ImageView) v.findViewById(R.id.place_header);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.desc = (TextView) v.findViewById(R.id.description);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			holder.review = (Button) v.findViewById(R.id.review);
			holder.review.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AnalyticsLogger.log("Review", "ReviewAdded", "On Boarding");
					ViewHolder h = (ViewHolder) v.getTag();
					Intent intent = new Intent(v.getContext(), AddReviewActivity.class);
					intent.putExtra("place_id", h.place_id);
					intent.putExtra("draftMode", true);
					// Started from the fragment so that onActivityResult here receives request
					// code 1.
					startActivityForResult(intent, 1);
				}
			});
			v.setTag(holder);
			holder.review.setTag(holder);
		}
		else
			holder = (ViewHolder) v.getTag();
			
		holder.logo.setImageResource(android.R.color.transparent);
		holder.name.setText(JUtils.jsonLocalOptString(item, "title"));
		Glide.with(getActivity())
				.load(JUtils.jsonOptString(item, "img"))
				.fallback(R.drawable.ic_place_white_24dp)
				.dontAnimate()
				.into(holder.logo);
		holder.desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(item, "region"), JUtils.jsonLocalOptString(item, "subcat")));
		holder.place_id = JUtils.jsonOptInt(item, "id", -1);
		App.debug("** getting is_reviewed" + JUtils.jsonOptInt(item, "is_reviewed", 0));
		// The icon follows is_reviewed, which onReviewSubmit sets after a draft review is saved.
		if (JUtils.jsonOptInt(item, "is_reviewed", 0) != 0)
			holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_on, 0, 0);
		else
			holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_off, 0, 0);
		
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
	 * Scans the adapter for the first item whose id matches, sets is_reviewed on it, then
	 * invalidateViews rebinds the visible rows so the icon switches to on.
	 */
	public void onReviewSubmit(int place_id) {
		int count = adapter.getCount();

		pendingReviews++;
		
		App.debug("searching for place_id=" + place_id + " among n=" + count);
		
		for (int i = 0; i < count; i++) {
			JsonObject json = adapter.getItem(i).getAsJsonObject();
			
			int id = JUtils.jsonOptInt(json, "id", -1); 
			App.debug(" got place_id:" + id);
			if (id == place_id) {
				json.addProperty("is_reviewed", 1);
				App.debug("setting is_reviewed=1 for place_id=" + place_id);
				break;
			}
		}
		listView.invalidateViews();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on results that carry a place_id and come back from request 1 with RESULT_OK.
		if (data != null && data.hasExtra("place_id")) {
			int place_id = data.getIntExtra("place_id", 0);
			if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK)
				onReviewSubmit(place_id);
		}
	}
	
	static class ViewHolder {
		ImageView logo;
		TextView name;
		TextView desc;
		TextView distance;
		Button review;
		int place_id;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last item is visible; for example, first 15, visible 5 and total 20 gives
		// 20 == 20.
		boolean loadMore = totalItemCount == (firstVisibleItem + visibleItemCount);
		if (loadMore && totalItemCount > 2)
			moreIsNeeded = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Waits until scrolling stops, so a single fling triggers at most one request.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE &&  moreIsNeeded && !pendingMore)
		{
			pendingMore = true;
			moreIsNeeded = false;
			// Unlike the heart screen, this one keeps paging with no upper limit.
			page++;
			getPlaces();
		}
	}
	
	
}
