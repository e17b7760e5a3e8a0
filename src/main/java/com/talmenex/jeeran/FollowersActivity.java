/*
 * Lists the followers of a user a page at a time. onCreate reads user_id from the intent, or
 * finishes if it is absent. It then sets a UserModel adapter whose rows come from render and
 * requests page 0, with followersList as the reply handler. onScroll marks that more rows are
 * needed once the last row is visible, and onScrollStateChanged asks for the next page when
 * scrolling stops. Rows show a circular avatar and a name. The holder is put on several views so
 * that onUserClicked can open the profile of the user in the row.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Iterator;

public class FollowersActivity extends JActivity implements AbsListView.OnScrollListener {

	public ArrayAdapter<UserModel> adapter;
	/**
	 * Both flags are static, so every instance of this activity shares them. pendingMore is true
	 * while a page request is in flight, and onScroll sets moreIsNeeded.
	 */
	public static boolean pendingMore = false;
	public static boolean moreIsNeeded = false;
	
	LayoutInflater inflater;
	String user_id;
	/**
	 * Starts at 0 and goes up by one before each extra request, so followersList can tell the
	 * first page apart from later ones.
	 */
	int page = 0;
		
	private void getFollowers(){
		App.api.call("User/getFollowers", JUtils.hashMapBuilder(null, 
				"page", String.valueOf(page),
				"target_user_id", user_id,
				"language", App.lang), null, this, "followersList");		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followers);
		setupToolbar();
		progress = findViewById(R.id.progress);
		ListView rows = (ListView) findViewById(R.id.users);
		adapter = new ArrayAdapter<UserModel>(rows.getContext(), R.layout.hearts_user_row){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				UserModel user = getItem(position);			
				return render(user, position, convertView, parent);
			}
		};
		rows.setAdapter(adapter);
		rows.setOnScrollListener(this);
		inflater = LayoutInflater.from(this);
		if (this.getIntent().hasExtra("user_id")) {
			// The id is turned into a string because every API parameter is passed as a string.
			user_id = String.valueOf(this.getIntent().getIntExtra("user_id", -1));
			getFollowers();
		}
		else {
			this.finish();
		}			
	}
	
	public void followersList(JsonElement json){
		// The first page (0) replaces the adapter's contents; a page fetched while scrolling is
		// added to the earlier rows.
		pendingMore = false;
		if (page == 0) adapter.clear();
		// An empty page adds nothing. onScroll sets moreIsNeeded again when the last row shows, so
		// the next idle stop at the bottom asks for the following page.
		JsonArray a = json.getAsJsonObject().get("results").getAsJsonArray();
		Iterator<JsonElement> it = a.iterator();
		while(it.hasNext()){
			adapter.add(UserModel.newFromJson(it.next()));
		}
		
	}
	View render(UserModel item, int pos,
			View convertView, ViewGroup parent) {
		
		// Reuses PlaceHeartsActivity's holder with the same row layout. The review button is
		// hidden when the view is created.
		PlaceHeartsActivity.ViewHolder holder;		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.hearts_user_row, null, false);
			holder = new PlaceHeartsActivity.ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.review = (Button) convertView.findViewById(R.id.review);
			holder.review.setVisibility(View.GONE);
			holder.user = null;
			convertView.setTag(holder);
			holder.review.setTag(holder);
			holder.img.setTag(holder);
			holder.name.setTag(holder);
		} else {
			holder = (PlaceHeartsActivity.ViewHolder)convertView.getTag();
		}
		
		holder.user = item;
		
		// The image is cleared before the async load so a recycled row does not show the previous
		// user's avatar while the new one loads.
		holder.img.setImageResource(android.R.color.transparent);
		
		final PlaceHeartsActivity.ViewHolder imageHolder = holder;
		// The custom target turns the centre-cropped bitmap into a circular drawable before it is
		// shown.
		Glide.with(App.context).load(item.avatar).asBitmap().centerCrop().fallback(R.drawable.person).dontAnimate()
				.into(new BitmapImageViewTarget(holder.img) {
			@Override
			protected void setResource(Bitmap resource) {
				RoundedBitmapDrawable circularBitmapDrawable =
						RoundedBitmapDrawableFactory.create(getResources(), resource);
				circularBitmapDrawable.setCircular(true);
				imageHolder.img.setImageDrawable(circularBitmapDrawable);
			}
		});
		
		// The signed-in user's own row gets the "you" label added after the name.
		if(holder.user.id == App.getUserId()){
			holder.name.setText(item.name + " (" + App.res.getString(R.string.you) + ")" );				
		} else {
			holder.name.setText(item.name);
		}	
		
		// The review drawable and text change only when review_id is positive.
		if(holder.user.review_id>0){
			holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_on, 0, 0);
			holder.review.setText(R.string.view_review);
		}
		return convertView;
	}

	public void onUserClicked(View view){
		PlaceHeartsActivity.ViewHolder holder = (PlaceHeartsActivity.ViewHolder) view.getTag();
		if(holder!=null){
			// Only positive user ids open a profile.
			if(holder.user.id>0){
				Intent profileIntent = new Intent(App.app, ProfileActivity.class);
				profileIntent.putExtra("user_id", holder.user.id);
				startActivity(profileIntent);
			}
		}
	}	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 20 items, the first visible at 14 and 6 visible, 14+6 = 20, so the last row is on
		// screen. The "> 2" test keeps a very short list from triggering more pages.
		boolean lastItem = totalItemCount == firstVisibleItem + visibleItemCount;
		if(lastItem && totalItemCount > 2){
			moreIsNeeded  = true;
		} 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE){
			// pendingMore blocks a further page request until followersList gets the reply.
			if(moreIsNeeded && !pendingMore){
				pendingMore = true;
				moreIsNeeded = false;
				page += 1;
				getFollowers();
			}								
		}			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.place, menu);
		setupMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	protected String getScreenName() {
		return "User Followers Screen";
	}	
	
}
