/*
 * Shows the app's existing friends of the user as up to six avatars with a count, and the user's
 * Facebook friends as an invite list. onCreateView inflates the layout, sets the header to its
 * zero-friends state, sets visibility from whether a Facebook id is stored, then requests
 * User/getFriends with gotFriends as the handler. gotFriends takes the jeeran_friends and
 * facebook_friends arrays from the reply's results object, fills the avatar row and the list, and
 * records Facebook ids without a pending invitation in JActivity.allUsers. render draws each
 * invite row and ticks its toggle from JActivity.checkedUsers.
 */
package com.talmenex.jeeran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Iterator;

public class FindFriendsFragment extends Fragment implements JsonFragment{

	/**
	 * The count is static, so it is shared by every instance. The root view is this instance's
	 * own, and a reply that comes after the view is gone fills that view.
	 */
	protected View root = null;
	protected static int jeeranFriendsCount = 0;
	String userId = "";
	
	/**
	 * Set in gotFacebookFriends from the list's context and used by render to inflate new rows.
	 */
	LayoutInflater inflater;
	public static class ViewHolder {
		TextView name;
		JImageView img;
		ToggleButton checked;
		String facebook_id;
		boolean pendingInvitation;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// root must be set first, since the three calls below look up their views in it.
		root = inflater.inflate(R.layout.find_friends, container, false);
		zeroJeeranFriends();
		refreshVisibility();
		getFriendFromJeeran();
		return root;
	}


	public void getFriendFromJeeran() {
		
		App.api.call("User/getFriends", JUtils.hashMapBuilder(null, "user_id", userId,
				"type", "facebook"), this,
				"gotFriends");
	}
	
	public void zeroJeeranFriends() {
		String message = App.res.getString(R.string.zero_jeeran_friends);
		((TextView)root.findViewById(R.id.jeeranFriendsText)).setText(message);
		(root.findViewById(R.id.avatars)).setVisibility(View.GONE);
	}

	protected void refreshVisibility() {
		TextView addFriendsTitle = (TextView)root.findViewById(R.id.addYourFriendsText);

		// An empty stored id counts as not connected: the sign-in button shows, and the friend
		// list and invite button are hidden.
		String fbId = App.pref.getString("com.talmenex.jeeran.filter.faceID", "");
		if(fbId.length()==0) {
			addFriendsTitle.setText(R.string.connect_your_facebook);
			root.findViewById(R.id.facebookFriendsListView).setVisibility(View.GONE);
			root.findViewById(R.id.fb_signin).setVisibility(View.VISIBLE);
			root.findViewById(R.id.invite).setVisibility(View.GONE);
		}
		else {
			addFriendsTitle.setText(R.string.add_your_friends);
			root.findViewById(R.id.facebookFriendsListView).setVisibility(View.VISIBLE);
			root.findViewById(R.id.fb_signin).setVisibility(View.GONE);
			root.findViewById(R.id.invite).setVisibility(View.VISIBLE);
		}
	}

	public void gotFriends(JsonElement json) {
		App.debug("got "+json);

		// The static set is emptied before gotFacebookFriends refills it, so ids from an earlier
		// reply do not stay.
		JActivity.allUsers.clear();

		JsonArray arrayJeeranFriends = json.getAsJsonObject().get("results").getAsJsonObject()
				.get("jeeran_friends").getAsJsonArray();
		App.jeeranFriends = arrayJeeranFriends;
		gotJeeranFriends(arrayJeeranFriends);
		
		
		JsonArray arrayFacebookFriends = json.getAsJsonObject().get("results").getAsJsonObject()
				.get("facebook_friends").getAsJsonArray();
		App.debug("#### got friends: " + arrayFacebookFriends.size());
		gotFacebookFriends(arrayFacebookFriends);
	}

	public void gotJeeranFriends(JsonArray arrayJeeranFriends) {
		Iterator<JsonElement> it = arrayJeeranFriends.iterator();
		
		// The count is the full array size and is not capped at the six avatar slots.
		jeeranFriendsCount = arrayJeeranFriends.size();

		JImageView[] images = new JImageView[]{
				(JImageView)root.findViewById(R.id. friendImg1),
				(JImageView)root.findViewById(R.id. friendImg2),
				(JImageView)root.findViewById(R.id. friendImg3),
				(JImageView)root.findViewById(R.id. friendImg4),
				(JImageView)root.findViewById(R.id. friendImg5),
				(JImageView)root.findViewById(R.id. friendImg6),
		};
		
		int i=0;
		int maxImages = images.length;
		// Fills slots in order with 96x96 previews, then the second loop hides the rest. With 2
		// friends, slots 0 and 1 show and slots 2 to 5 are INVISIBLE, which keeps their space.
		while(it.hasNext() && i<maxImages) {
			JsonElement j = it.next();
			Glide.with(App.context).load(PhotoModel.previewUrl(
					JUtils.jsonOptString(j, "uri"), 96, 96)).dontAnimate().into(images[i]);
			images[i++].setVisibility(View.VISIBLE);
		}
		while(i<maxImages) {
			images[i++].setVisibility(View.INVISIBLE);
		}
				
		TextView friendImgCountText = ((TextView)root.findViewById(R.id.friendImgCountText));
		
		if(jeeranFriendsCount==0) {
			zeroJeeranFriends();
		}
		else {
			String message = App.res.getQuantityString(R.plurals.friends_on_jeeran, jeeranFriendsCount, jeeranFriendsCount);
			((TextView)root.findViewById(R.id.jeeranFriendsText)).setText(message);
			(root.findViewById(R.id.avatars)).setVisibility(View.VISIBLE);
		}

		// With 9 friends the text reads "9>" and the sixth avatar is dimmed to 0.35. The else
		// branch restores full alpha in case an earlier reply dimmed it.
		if(jeeranFriendsCount>maxImages) {
				friendImgCountText.setText(jeeranFriendsCount + ">");
				friendImgCountText.setVisibility(View.VISIBLE);
				images[5]/* 6th image */.setAlpha(0.35f);
		} else {
				friendImgCountText.setVisibility(View.GONE);
				images[5]/* 6th image */.setAlpha(1.0f);
		}
		refreshVisibility();
	}

	public void gotFacebookFriends(JsonArray a) {
		Iterator<JsonElement> it = a.iterator();
		ListView rows = (ListView) root.findViewById(R.id.facebookFriendsListView);
		// refreshVisibility, called at the end, sets the list's visibility again from the stored
		// Facebook id.
		if(it.hasNext()) {
			JsonArrayAdapter adapter = JUtils.attachAdaptedList(this, rows, R.layout.invite_friends_row, 0);
			while(it.hasNext()) {
				JsonElement friend = it.next();
				// An invite_status of "1" marks a pending invitation. Such friends are still
				// listed but are left out of allUsers.
				if(!"1".equals(JUtils.jsonOptString(friend, "invite_status"))){
					JActivity.allUsers.add(JUtils.jsonOptString(friend, "facebook_id"));
				}
				adapter.add(friend);
			}
			rows.setAdapter(adapter);
			inflater = LayoutInflater.from(rows.getContext());
			adapter.notifyDataSetChanged();
		}
		else {
			App.debug("gotFacebookFriends: No facebook_friends");
			rows.setVisibility(View.GONE);
		}		
		refreshVisibility();
	}

	@Override
	public void onItemClicked(int pos, JsonElement item, View view) {
		App.debugOnScreen("Clicked ");		
	}
	
	@Override
	public View render(JsonArrayAdapter adapter, JsonElement jItem, int pos,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Concatenating the JsonElements gives their JSON text, with quotes. "Ann" and "Lee"
		// become "\"Ann\" \"Lee\"", and stripping the quotes gives "Ann Lee", which snippet then
		// limits by 16. A missing field shows as null.
		String name = JUtils.snippet( String.valueOf(
					jItem.getAsJsonObject().get("first_name")
					+ " " +
					jItem.getAsJsonObject().get("last_name")
					).replace("\"", ""), 16);

		String facebook_id = String.valueOf(
				jItem.getAsJsonObject().get("facebook_id")).replace("\"", "");
		// The Graph picture URL is built from the unquoted id. Glide shows the person drawable as
		// its fallback.
		String avatar = "https://graph.facebook.com/" + facebook_id + "/picture";
		
		if(convertView == null){			
			convertView = inflater.inflate(R.layout.invite_friends_row, null, false);
			holder = new ViewHolder();
			holder.img = (JImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checked = (ToggleButton) convertView.findViewById(R.id.checked);
			// The toggle's tag holds the row's holder, so code given the toggle view can reach
			// facebook_id.
			holder.checked.setTag(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.pendingInvitation = "1".equals(JUtils.jsonOptString(jItem, "invite_status"));
		holder.facebook_id = facebook_id;
		Glide.with(App.context).load(avatar)
				.dontAnimate().fallback(R.drawable.person).into(holder.img);
		holder.name.setText(name);

		// The checked state is set again on every bind because rows are recycled. A pending
		// invitation then forces the toggle on and disables it.
		holder.checked.setChecked(JActivity.checkedUsers.contains(facebook_id));
		
		if(holder.pendingInvitation){
			holder.checked.setEnabled(false);
			holder.checked.setChecked(true);
		} else {
			holder.checked.setEnabled(true);
		}
				
		return convertView;
	}
}
