/*
 * Shows one photo above its comment list and lets a logged-in user comment on it or heart it.
 * onCreateView takes the photo id from the saved model or the arguments, with the arguments
 * winning. It builds the header row and sends "PlacePhoto/get" with "populateComments" as the
 * callback name. That callback fills the shared PhotoModel through populatePhoto, redraws the
 * header through renderPhoto, and replaces the adapter's rows. The comment and heart actions first
 * pass a method name to App.requireLogin, then call the API, and their result handlers update the
 * same model and the stats text in place. The model is saved in onSaveInstanceState so a recreated
 * view can draw it before the server answers.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The fragment is passed to JUtils.attachAdaptedList as the row source, and render builds each
 * comment row for the adapter.
 */
public class PhotoViewFragment extends Fragment implements JsonFragment {
	ImageView photoView, avatarView, heartView;
	TextView statsView, descriptionView, userNameView, placeView, timeView;
	ViewGroup photoHeader = null;
	ListView listView;
	protected View progress = null;
	public JsonArrayAdapter adapter;
	/**
	 * The one model every handler reads and writes; it is replaced only when restored from saved
	 * state and is otherwise changed field by field.
	 */
	PhotoModel photo = null;
	View root;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// -1 means no id is known yet; if it stays -1 the request below sends "-1" as photo_id.
		int photo_id = -1;
		if (savedInstanceState != null && savedInstanceState.containsKey("photo")) {
			photo = (PhotoModel) savedInstanceState.getSerializable("photo");
			if (photo != null) {
				photo_id = photo.id;
			}
		}
		Bundle bundle = getArguments();
		// Arguments override the saved model: with a saved photo of id 5 and photo_id 7 in the
		// arguments, photo_id becomes 7 and the saved model is cleared below because 5 != 7.
		if (bundle != null && bundle.containsKey("photo_id")) {
			photo_id = bundle.getInt("photo_id");
		}

		root = inflater.inflate(R.layout.activity_photo, container, false);
		listView = (ListView) root.findViewById(R.id.comments);

		// The header is built once per view: onDestroyView forgets it, so a recreated view gets
		// its own header.
		if (photoHeader == null) {
			photoHeader = (ViewGroup) inflater.inflate(R.layout.photo_row, listView, false);
			listView.addHeaderView(photoHeader);
			photoView = (ImageView) photoHeader.findViewById(R.id.photo);
			avatarView = (ImageView) photoHeader.findViewById(R.id.avatar);
			statsView = (TextView) photoHeader.findViewById(R.id.stats);
			descriptionView = (TextView) photoHeader.findViewById(R.id.description);
			userNameView = (TextView) photoHeader.findViewById(R.id.user);
			placeView = (TextView) photoHeader.findViewById(R.id.place);
			timeView = (TextView) photoHeader.findViewById(R.id.time);
			heartView = (ImageView) photoHeader.findViewById(R.id.heart);
			progress = photoHeader.findViewById(R.id.progress);
			heartView.setTag(this);
			photoHeader.findViewById(R.id.comment).setTag(this);
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(App.app, FullscreenActivity.class);
					// photo.img is read at click time, so the click opens whatever URL
					// populatePhoto stored last.
					intent.putExtra("url", PhotoViewFragment.this.photo.img);
					startActivity(intent);
				}
			});
		}

		adapter = JUtils.attachAdaptedList(this, listView, R.layout.comment_row, 1);

		// A saved model that matches the requested id, or any saved model when no id was passed,
		// is drawn right away; the request below still refreshes it.
		if (photo == null) {
			photo = new PhotoModel();
		} else {
			if (photo_id > 0 && photo.id != photo_id) {
				photo.clear(); // The wrong photo in there, clear it
			} else {
				photo_id = photo.id;
				renderPhoto();
			}
		}

		// These three views carry the model itself as their tag, not a holder or the fragment.
		this.avatarView.setTag(photo);
		this.userNameView.setTag(photo);
		this.placeView.setTag(photo);

		App.api.call("PlacePhoto/get", JUtils.hashMapBuilder(null, "photo_id", String.valueOf(photo_id)), null,
			this, "populateComments");

		return root;
	}

	public void renderPhoto() {
		// Nothing is drawn until the model has a positive id, so a fresh model, or one whose JSON
		// lacked "id" (defaulting to -1), leaves the header as inflated.
		if(photo != null && photo.id > 0 ) {
			userNameView.setText(photo.user_name);
			placeView.setText(photo.getPlaceName());
			descriptionView.setText(photo.description);

			Glide.with(getActivity())
				.load(photo.avatar)
				.dontAnimate()
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(avatarView);

			// The grey square and the spinner show while the full image loads; only the success
			// hook hides the spinner, and both hooks return false so Glide still sets the image
			// itself.
			photoView.setImageResource(R.drawable.square);
			progress.setVisibility(View.VISIBLE);

			Glide.with(getActivity())
				.load(photo.img)
				.dontAnimate()
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						progress.setVisibility(View.GONE);
						return false;
					}
				})
				.into(photoView);

			heartView.setImageResource(photo.is_hearted ? R.drawable.ic_heart_grey600_18dp_green : R.drawable.ic_heart_grey600_18dp);

			// A created_at of 0 is what populatePhoto stores when the key is absent, so it shows
			// as an empty time.
			if(photo.created_at > 0) {
				timeView.setText(JUtils.fuzzyTime(photo.created_at));
			} else {
				timeView.setText("");
			}

			// With 3 hearts and 2 comments this gives "♥ 3 " plus the useful string, a newline,
			// then "≡ 2 " plus the comments string.
			statsView.setText(String.format("♥ %d %s\n≡ %d %s", photo.stat_hearts, App.res.getString(R.string.useful),
					photo.stat_comments, App.res.getString(R.string.comments)));
		}
	}

	/**
	 * Absent keys fall back to the defaults given here; the server's "stat_likes" feeds
	 * stat_hearts, and any nonzero "is_hearted" counts as hearted.
	 */
	public void populatePhoto(JsonObject json) {
		photo.avatar = JUtils.jsonOptString(json, "user_img");
		photo.user_name = JUtils.jsonOptString(json, "user_name");
		photo.img = JUtils.jsonOptString(json, "url");
		photo.description = JUtils.jsonOptString(json, "description");
		photo.is_hearted = JUtils.jsonOptInt(json, "is_hearted", 0) != 0;
		photo.id = JUtils.jsonOptInt(json, "id", -1);
		App.debug(" ** photo json " + json);
		photo.created_at = JUtils.jsonOptInt(json, "created_at", 0);
		photo.place_id = JUtils.jsonOptInt(json, "place_id", -1);
		App.debug(" ** photo place_id " + photo.place_id);
		photo.user_id = JUtils.jsonOptInt(json, "user_id", -1);
		photo.stat_comments = JUtils.jsonOptInt(json, "stat_comments", 0);
		photo.stat_hearts = JUtils.jsonOptInt(json, "stat_likes", 0);

		renderPhoto();
	}

	/**
	 * The response must hold a "photo" object; its "comments" array replaces every adapter row,
	 * and a response without "comments" keeps the old rows.
	 */
	public void populateComments(JsonElement json) {
		App.debug("got comment: " + json.toString());
		JsonObject response = json.getAsJsonObject();
		if (response != null && response.has("photo")) {
			JsonObject photoJson = response.get("photo").getAsJsonObject();
			if (photoJson != null) {
				populatePhoto(photoJson);
				if (photoJson.has("comments")) {
					JsonArray comments = photoJson.get("comments").getAsJsonArray();
					if (comments != null) {
						adapter.clear();
						adapter.addAll(comments.iterator());
					}
				}
			}
		}
	}

	/**
	 * Standard holder reuse: a new row is inflated only when the list gives no view to recycle.
	 */
	public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = adapter.inflater.inflate(R.layout.comment_row, null, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) v.findViewById(R.id.avatar);
			holder.user = (TextView) v.findViewById(R.id.user);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.content = (TextView) v.findViewById(R.id.content);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// The avatar is blanked first so a recycled row does not show the previous user's picture
		// while the new one loads.
		holder.avatar.setImageResource(android.R.color.transparent);
		Glide.with(getActivity())
			.load(JUtils.jsonOptString(item, "user_img"))
			.dontAnimate()
			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
			.into(holder.avatar);
		holder.user.setText(JUtils.jsonOptString(item, "user_name"));
		// A missing created_at reaches fuzzyTime as -1.
		holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at", -1)));
		holder.content.setText(JUtils.jsonOptString(item, "content"));
		holder.user_id = JUtils.jsonOptInt(item, "user_id", -1);
		// The holder, which carries user_id, is the tag of both the avatar and the name view.
		holder.avatar.setTag(holder);
		holder.user.setTag(holder);
		return v;
	}

	/**
	 * Comment rows do nothing when clicked.
	 */
	public void onItemClicked(int pos, JsonElement item, View v) {
	}

	public void onAddCommentClicked(View v) {
		AnalyticsLogger.log("Photo", "CommentOnPhoto", "Photo View");
		// showAddComment is named by string and runs through App.requireLogin.
		App.requireLogin(getActivity(), this, "showAddComment");
	}

	public void showAddComment() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setIcon(R.drawable.ic_comment_text_grey600_18dp)
				.setTitle("Add Comment");

		final EditText txt = new EditText(getActivity());
		txt.setGravity(Gravity.TOP);
		txt.setLines(3);
		txt.setSingleLine(false);
		builder.setView(txt);
		txt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// One listener serves both buttons; only the positive button submits, so Cancel just
		// closes the dialog.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (id == DialogInterface.BUTTON_POSITIVE) {
					String content = txt.getText().toString();
					App.debug("submit: " + content);
					App.api.call("PlacePhoto/addComment",
							JUtils.hashMapBuilder(null, "photo_id", String.valueOf(photo.id)),
							JUtils.hashMapBuilder(null, "content", content),
							PhotoViewFragment.this, "onCommentAdded");
				}
			}
		};
		builder.setPositiveButton(R.string.action_submit, listener);
		builder.setNegativeButton(R.string.action_cancel, listener);
		AlertDialog dialog = builder.create();
		// Taps outside the dialog do not dismiss it, so typed text is not lost to a stray touch.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void onCommentAdded(JsonElement json) {
		// On success the count goes up locally at once, and the follow-up get then replaces it
		// with the server's numbers and comments.
		if ("success".equals(json.getAsJsonObject().get("status").getAsString())) {
			View container = listView;
			Snackbar.make(container, R.string.comment_added, Snackbar.LENGTH_SHORT).show();
			photo.stat_comments += 1;
			statsView.setText(String.format("♥ %s %s\n≡ %s %s", photo.stat_hearts, App.res.getString(R.string.useful),
					photo.stat_comments, App.res.getString(R.string.comments)));
			App.api.call("PlacePhoto/get", JUtils.hashMapBuilder(null, "photo_id", String.valueOf(photo.id)), null,
					this, "populateComments");
		} else {
			View container = listView;
			Snackbar.make(container, R.string.cant_comment, Snackbar.LENGTH_LONG)
					.setAction(R.string.snackbar_action, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Retry opens a new dialog with an empty EditText; the earlier text is
							// not carried over.
							showAddComment();
						}
					})
					.show();
		}
	}

	public void onPhotoHeartClicked(View v) {
		AnalyticsLogger.log("Photo", "Hearted", "Photo View");
		App.requireLogin(getActivity(), this, "photoHeartForLoggedIn");
	}

	public void photoHeartForLoggedIn() {
		if (photo != null && photo.id > 0) {
			// The heart turns green before the server answers.
			heartView.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
			App.api.call("PlacePhoto/vote",
					JUtils.hashMapBuilder(null, "photo_id", String.valueOf(photo.id)),
					this, "onPhotoHearted");
		}
	}

	public void onPhotoHearted(JsonElement json) {
		final JsonObject res = json.getAsJsonObject();

		// A "noChange" result means the photo was already hearted, so only a message shows and the
		// counts stay as they are.
		if (res.has("status") && "success".equals(res.get("status").getAsString())) {
			if (res.has("type") && "noChange".equals(res.get("type").getAsString())) {
				View container = root;
				Snackbar.make(container, R.string.hearted, Snackbar.LENGTH_SHORT).show();
			} else {
				View container = listView;
				Snackbar.make(container, R.string.hearted, Snackbar.LENGTH_SHORT).show();
				heartView.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
				photo.is_hearted = true;
				// Any other success adds one locally; with 4 hearts the stats line shows 5.
				photo.stat_hearts += 1;
				statsView.setText(String.format("♥ %d %s\n≡ %d %s",
						photo.stat_hearts,
						App.res.getString(R.string.useful),
						photo.stat_comments,
						App.res.getString(R.string.comments)));
			}
		} else {
			View container = listView;
			Snackbar.make(container, R.string.cant_heart, Snackbar.LENGTH_LONG)
					.setAction(R.string.snackbar_action, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							photoHeartForLoggedIn();
						}
					})
					.show();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the header makes the next onCreateView build a new one for the new ListView,
		// since the old header belonged to the destroyed view.
		photoHeader = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (photo != null) {
			// onCreateView reads this back under the same "photo" key and casts it to PhotoModel.
			outState.putSerializable("photo", photo);
		}
	}

	/**
	 * Caches one comment row's child views plus the author's user_id.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView user;
		TextView time;
		TextView content;
		int user_id;
	}

}
