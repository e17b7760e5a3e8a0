/*
 * Stores unsent place reviews and posts them later. addDraft saves the place, text, rating, price
 * and, optionally, coordinates with a pending status of 0. submitPendingReviews walks the pending
 * rows and builds a PlaceReview/addReview request for each, and the success callback sets that
 * row's status to 1. Rows whose callback reports an error stay pending for the next submit.
 */
package com.talmenex.jeeran.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonElement;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.JUtils;
import com.talmenex.jeeran.controller.ApiController;

import java.util.HashMap;

public class TblDraftReviews {

	public static final String table = "draft_review";
	private static final int DATABASE_VERSION = 1;

	private static final int STATUS_UNFINISHED = 0;
	private static final int STATUS_FINISHED = 1;
	private static final int STATUS_SUBMITTED = 2;

	Context context;
	SQLiteOpenHelper helper;

	public TblDraftReviews(Context context, SQLiteOpenHelper helper) {
		super();
		this.context = context;
		this.helper = helper;
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"

				+ ", place_id INTEGER NOT NULL"
				+ ", status INTEGER NOT NULL DEFAULT 0" // 0 pending, 1 submitted
				+ ", content TEXT NOT NULL"
				+ ", rating INTEGER NOT NULL DEFAULT 0"
				+ ", price INTEGER NOT NULL DEFAULT 0"
				+ ", lat FLOAT DEFAULT NULL"
				+ ", lon FLOAT DEFAULT NULL"
				+ ", time INTEGER NOT NULL DEFAULT 0"
				+ ")");
		db.execSQL("CREATE INDEX ix_" + table + "_place_id ON " + table + "(place_id)");
		db.execSQL("CREATE INDEX ix_" + table + "_time ON " + table + "(time)");
		db.execSQL("CREATE INDEX ix_" + table + "_status ON " + table + "(status)");
	}

	/**
	 * Acts only when the target version is at most 1, so an upgrade to AppDB's version 4 changes
	 * nothing here.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion <= DATABASE_VERSION) {
			db.execSQL("DROP TABLE IF EXISTS " + "draft_hearts");
			onCreate(db);
		}
	}

	/**
	 * Stores a pending review; lat/lon are saved only when includeLocation is set.
	 */
	public long addDraft(int place_id, String content, int rating, int price, boolean includeLocation, float lat,
			float lon) {
		// content is NOT NULL in the schema, so a null content makes the insert fail and return
		// -1.
		Integer t = (int) (System.currentTimeMillis() / 1000);
		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("time", t);
		values.put("place_id", place_id);
		values.put("content", content);
		values.put("rating", rating);
		values.put("price", price);
		// Without includeLocation the lat and lon columns stay NULL, and submitPendingReviews
		// reads that as no location.
		if (includeLocation) {
			values.put("lat", lat);
			values.put("lon", lon);
		}
		return db.insert(table, null, values);
	}

	public void onSubmitted(JsonElement json) {

	}

	public int submitPendingReviews() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(table, null, "status=0", null, null, null, null);
		// Counts rows visited, which equals requests issued rather than confirmed submissions.
		int i = 0;
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			i++;
			// Column indices follow the CREATE TABLE order: 0 id, 1 place_id, 2 status, 3 content,
			// 4 rating, 5 price, 6 lat, 7 lon.
			final int row_id = c.getInt(0);
			int place_id = c.getInt(1);
			String content = c.getString(3);
			int rating = c.getInt(4);
			int price = c.getInt(5);
			boolean includeLocation = false;
			float lat = 0, lon = 0;
			// Both coordinates must be present for the review to count as located; if either is
			// NULL, user_at_place is sent as 0 with no coordinates.
			if (!c.isNull(6) && !c.isNull(7)) {
				includeLocation = true;
				lat = c.getFloat(6);
				lon = c.getFloat(7);
			}

			HashMap<String, String> params = JUtils.hashMapBuilder(null, "rate", String.valueOf(rating), "content",
					content, "user_at_place", includeLocation ? "1" : "0", "facebook_publish_actions_old_status", "0",
					"facebook_publish_actions", "no", "twitter_publish_actions", "no");
			// A price of 0, the column default, is treated as unset and not sent.
			if (price > 0)
				params.put("price", String.valueOf(price));

			if (includeLocation) {
				params.put("lat", String.valueOf(lat));
				params.put("lon", String.valueOf(lon));
			}

			// place_id travels in the first map and the review fields in the second.
			App.api.call("PlaceReview/addReview", JUtils.hashMapBuilder(null, "place_id", String.valueOf(place_id)),
					params, null, null, new ApiController.JsonCallback() {
						@Override
						public void start() {

						}

						@Override
						public void end() {

						}

						@Override
						public void error() {

						}

						@Override
						public void call(JsonElement response) {
							SQLiteDatabase db = TblDraftReviews.this.helper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("status", 1);
							db.update(table, values, "id=" + row_id, null);
						}
					});
		}
		c.close();
		return i;
	}
}
