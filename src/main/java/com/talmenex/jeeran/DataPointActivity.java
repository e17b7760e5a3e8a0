/*
 * Shows a place's features as a flat list, each main feature followed by its values. onCreate
 * builds the list with a grey footer text view and attaches a JsonArrayAdapter, passing this
 * activity as its JsonFragment. handleIntent then asks the API for the data points of the place id
 * in the intent and names populateRows as the reply handler. populateRows flattens the reply into
 * small JSON objects that hold a name and an isMain flag, and render styles each row from that
 * flag. The footer shows a no-details message when the reply is missing, malformed or has no rows,
 * and is empty otherwise.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

public class DataPointActivity  extends JActivity implements JsonFragment{

	TextView listFooterView = null;
	public JsonArrayAdapter adapter;
	int place_id;
	
	static class ViewHolder{
		TextView text1;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_point);		
		setupToolbar();
		progress = findViewById(R.id.progress);
		ListView rows = (ListView) findViewById(R.id.dataPoints);

		// The field starts null, so the footer is built and added to the list once per activity
		// instance.
		if(listFooterView==null){
			listFooterView = new TextView(this);			
			listFooterView.setBackgroundColor(Color.LTGRAY);
			listFooterView.setGravity(Gravity.CENTER);
			// TextView.setHeight takes pixels, so this is 30 px, not 30 dp.
			listFooterView.setHeight(30);
			rows.addFooterView(listFooterView);
		}
		listFooterView.setText("");	
		adapter = JUtils.attachAdaptedList(this, rows, R.layout.comment_row);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	@Override
	protected String getScreenName() {
		return "Place Features Screen";
	}
	
	private void handleIntent(Intent intent) {
		App.debug("inside handleintent of photo");
		if(intent.hasExtra("place_id")){
			// The default of -1 makes a present but non-int extra fail the check below, so no
			// request is sent for it.
			place_id = intent.getIntExtra("place_id", -1);
			if(place_id>=0){
				// The string "populateRows" must match the handler method's name below.
				App.api.call("Place/getPlaceDataPoints", JUtils.hashMapBuilder(null, "id", String.valueOf(place_id), "lang", App.lang), null, this, "populateRows");
			}		
		}
		
	}

	public void populateRows(JsonElement json) {
		if(json == null){
			listFooterView.setText(R.string.no_details);
			return;
		} else {
			if(!json.isJsonObject()){
				listFooterView.setText(R.string.no_details);
				return;
			}
		}
		JsonObject jObject = json.getAsJsonObject();
		if(!jObject.has("PlaceFeatures")){
			listFooterView.setText(R.string.no_details);
			return;
		}
			
		// The adapter is cleared only after the reply has passed the checks above, so a bad reply
		// leaves the earlier rows in place.
		adapter.clear();				
		JsonArray mainFeatures = jObject.get("PlaceFeatures").getAsJsonArray();	
		
		// i counts every row added. Two main features with three values and none give 1+3+1 = 5
		// rows.
		int i=0;
		Iterator<JsonElement> elements = mainFeatures.iterator();
		while(elements.hasNext()){
			JsonObject mainFeature = elements.next().getAsJsonObject();
			JsonObject feature = new JsonObject();
			
			feature.addProperty("name", mainFeature.get("name").getAsString());
			feature.addProperty("isMain", true);
			adapter.add(feature );
			i += 1;
			JsonArray subfeatures = mainFeature.get("featureValue").getAsJsonArray();
			Iterator<JsonElement> subfiterator = subfeatures.iterator();
			while(subfiterator.hasNext()){
				feature = new JsonObject();
				feature.addProperty("name", subfiterator.next().getAsString() );				
				feature.addProperty("isMain", false);
				adapter.add( feature );
				i += 1;
			}
		}
		App.debug(" ** i=" + i);
		// i stays 0 only when PlaceFeatures is an empty array.
		if(i==0){
			listFooterView.setText(R.string.no_details);
			return;
		} else {
			listFooterView.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    
	    getMenuInflater().inflate(R.menu.common, menu);
	    setupMenu(menu);
	    return true;
	}

	@Override
	public void onItemClicked(int pos, JsonElement item, View view) {
	}
	
	@Override
	public View render(JsonArrayAdapter adapter, JsonElement jItem, int pos, View view,
			ViewGroup parent) {
		ViewHolder holder;
		JsonObject item;
		if (view == null) {
			view = adapter.inflater.inflate(android.R.layout.simple_list_item_1, null, false);
			holder = new ViewHolder();
			holder.text1 = (TextView) view.findViewById(android.R.id.text1);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.text1.setText(JUtils.jsonOptString(jItem, "name"));
					
		item = jItem.getAsJsonObject();			
		// Both branches set the typeface and background because a recycled view keeps the styling
		// of the row it showed before.
		if (item.get("isMain").getAsBoolean()) {
			holder.text1.setTypeface(null, Typeface.BOLD);
			holder.text1.setBackgroundColor(Color.LTGRAY);
		} else {
			holder.text1.setTypeface(null, Typeface.NORMAL);
			holder.text1.setBackgroundColor(Color.WHITE);
		}
		return view;
	}
}
