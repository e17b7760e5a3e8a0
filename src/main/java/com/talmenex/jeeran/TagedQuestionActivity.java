/*
 * Shows a paged list of questions for one tag in one city, loaded from the
 * Discussion/getTagQuestions endpoint and drawn row by row through render. handleIntent loads page
 * 1 when both tag_id and city_id extras exist; populateQuestions appends the results and clears
 * the list first only for page 1. Infinite scrolling takes two steps: onScroll sets moreIsNeeded
 * when the last row is visible, and onScrollStateChanged, once scrolling stops, increments page
 * and fetches again. Tapping a row's card or name opens the question or the asker's profile, using
 * ids stored in the row's ViewHolder.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;

public class TagedQuestionActivity extends JActivity implements JsonFragment,AbsListView.OnScrollListener {
	 int tag_id,city_id;
	 Button ask_question_btn;
	 ViewGroup container;
	 LayoutInflater inflater;
 
	 /**
	  * 1-based page index sent with each request.
	  */
	 int page=1;
	 /**
	  * These flags are static, so they are shared by every instance of this activity rather than
	  * held per screen.
	  */
	 public static boolean pendingMore = false;
     public static boolean moreIsNeeded = false;
     public JsonArrayAdapter adapter;
     public static View root=null;
 	 public static SearchActivity.FilterHolder filterHolder = new SearchActivity.FilterHolder();
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tagged_question_activity);
			setupToolbar();
			progress = findViewById(R.id.progress);
			
			final ListView listView = (ListView) findViewById(R.id.questions);
			adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);
			listView.setOnScrollListener(this);
			ask_question_btn = (Button) findViewById(R.id.ask_question_btn);
			ask_question_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onAddQuestionClick();
				}
			});
	        // Reset here because the static flag may still hold a value from an earlier instance.
	        pendingMore = false;
			handleIntent(getIntent());
	 }
	 
	 private void  handleIntent(Intent intent) {
		    // Nothing loads unless both extras are present; if either is missing the list stays
		    // empty.
		    if(intent.hasExtra("tag_id") && intent.hasExtra("city_id")) {
		    	tag_id = intent.getIntExtra("tag_id", -1);
				city_id = intent.getIntExtra("city_id", -1);
				setTitle(intent.getStringExtra("question_tag_title"));
				getQuestions();
		    }
	 }
	 
	 public void onAddQuestionClick() {
	     AnalyticsLogger.log("Ask Jeeran", "AddQuestion",     "Tagged Questions");
		 // Only the city is passed on to the question form, not the tag.
		 Bundle b = new Bundle(); b.putInt("city_id", city_id);
			 
	     App.requireLogin(this, AddQuestionActivity.class, b);
     }

	 
	 public void getQuestions() {
			// Fixed page size of 10 rows per request.
			HashMap<String, String> getOpts = JUtils.hashMapBuilder(null,
				"page_rows", "10", "page", String.valueOf(page));
			
			getOpts.put("question_tag_id", String.valueOf(tag_id));
			// A city_id of 0 becomes 1 before sending, and the field itself changes, so later
			// pages and the add-question bundle also use 1.
			if(city_id==0)
				city_id=1;
			getOpts.put("city_id", String.valueOf(city_id));
	   		App.api.call("Discussion/getTagQuestions", getOpts, null , this, "populateQuestions");
	 }
	 

		/**
		 * With null json or a missing or null "results", nothing is added, but on page 1 the list
		 * has still been cleared.
		 */
		public void populateQuestions(JsonElement json) {
			if(page == 1) adapter.clear();
			if(json!=null && json.getAsJsonObject().has("results") && !json.getAsJsonObject().get("results").isJsonNull()) {
				JsonArray questions = json.getAsJsonObject().get("results").getAsJsonArray();
				for (Iterator<com.google.gson.JsonElement> it = questions.iterator(); it.hasNext();) {
					JsonObject question = it.next().getAsJsonObject();
					adapter.add(question);
				}
			}
		}
	 
	 
		@Override
		public View render(JsonArrayAdapter adapter, JsonElement item, int position,
				View r, ViewGroup parent) {
			final ViewHolder holder;
			// A row is inflated only when no recycled view is given; its views and click listeners
			// are set up once and the holder is kept as the view's tag.
			if(r == null) {
				r = adapter.inflater.inflate(R.layout.question_row, null, false);
				holder = new ViewHolder();
				holder.logo    = (ImageView)  r.findViewById(R.id.hot_user_img);
				holder.name    = (TextView)   r.findViewById(R.id.name);
				holder.question_tag = (Button) r.findViewById(R.id.question_tag);
				// The tag button is hidden on this screen, although its text is still filled in
				// below.
				holder.question_tag.setVisibility(View.GONE);
				holder.subject = (TextView)   r.findViewById(R.id.subject);
				holder.time    = (TextView)   r.findViewById(R.id.time);
				
				holder.subject_card_view = (CardView) r.findViewById(R.id.subject_card_view);
				holder.subject_card_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onQuestionClicked(v);
					}
				});
				
				holder.name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAskedUserClicked(v);
					}
				});
				
				r.setTag(holder);
				// Tagging the name and card with the same holder lets their click handlers find
				// the row's ids from the clicked view alone.
				holder.name.setTag(holder);
				holder.subject_card_view.setTag(holder);
			} else {
				holder = (ViewHolder) r.getTag();
			}
			
			// Clears the recycled image first so the previous row's photo isn't shown while Glide
			// loads the new one.
			holder.logo.setImageResource(android.R.color.transparent);
			holder.name.setText(JUtils.jsonLocalOptString(item, "user_name"));
			Glide.with(App.context)
			.load(JUtils.jsonLocalOptString(item,"user_photo")).asBitmap().centerCrop()
			.fallback(R.drawable.person)
			.dontAnimate().into(new BitmapImageViewTarget(holder.logo) {
				@Override
				protected void setResource(Bitmap resource) {
					RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
					circularBitmapDrawable.setCircular(true);
					holder.logo.setImageDrawable(circularBitmapDrawable);
				}
			});
			
			if(App.lang.equals("ar"))
				holder.question_tag.setText(JUtils.jsonLocalOptString(item, "question_tag_ar"));
			else
				 holder.question_tag.setText(JUtils.jsonLocalOptString(item, "question_tag_en"));
	        holder.subject.setText(JUtils.jsonLocalOptString(item, "subject"));
			holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at", -1)));
			// Missing ids become -1, and the click handlers require ids above 0, so tapping such a
			// row does nothing.
			holder.question_id  = JUtils.jsonOptInt(item, "question_id", -1);
			holder.user_id  = JUtils.jsonOptInt(item, "user_id", -1);
			
			
			holder.json = item.getAsJsonObject();
			return r;
		}


		@Override
		public void onItemClicked(int pos, JsonElement item, View v) {
		}
		
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fetching only when scrolling stops avoids firing requests throughout a fling; the
			// flag is cleared first so one idle event requests exactly one page.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && moreIsNeeded) {
				pendingMore = true;
				moreIsNeeded = false;
				page++;
				getQuestions();
			}
		}


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// True when the last visible row is the last item; for example, first 8 plus 5 visible
			// equals a total of 13. Requiring more than 2 items keeps a very short or empty list
			// from triggering paging.
			boolean loadMore = totalItemCount == (firstVisibleItem + visibleItemCount);
			if(loadMore && totalItemCount > 2) {
				moreIsNeeded = true;
			}
		}
		public void onAskedUserClicked(View v) {
			
			App.debug("tracing :its clicking");
			ViewHolder holder = (ViewHolder) v.getTag();
			// The holder comes from the tag set in render; a null tag or a missing user id skips
			// navigation.
			if(holder != null && holder.user_id > 0) {
				Intent intent = new Intent(App.app, ProfileActivity.class);
				intent.putExtra("user_id", holder.user_id);
				startActivity(intent);
			}
		}
		
		public void onQuestionClicked(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if(holder != null && holder.question_id > 0) {
				Intent intent = new Intent(App.app, QuestionActivity.class);
				intent.putExtra("question_id", holder.question_id);
				startActivity(intent);
			}
		}
		
		/**
		 * Holds a row's views plus its question and user ids, which the click handlers read back
		 * through the view tags.
		 */
		static class ViewHolder {
			ImageView logo;
			TextView  name;
			TextView time;
			Button question_tag;
			TextView  subject;
			ToggleButton heart;
			CardView subject_card_view;
			JsonObject json;
			int question_id;
			int user_id;
		}
		
		@Override
		protected String getScreenName() {
			return "Ask Jeeran Tagged Questions Screen";
		}

}
