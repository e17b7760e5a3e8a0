/*
 * Queues place hearts locally so they can be sent to the server later. markHeart stores a pending
 * row with the place id and the time, and submitPendingHearts sends a Place/heart request for each
 * pending row. A successful response sets that row's status to 1, while rows whose callback
 * reports an error stay pending for the next submit. The schema is managed through AppDB's
 * reflective onCreate and onUpgrade.
 */
package com.talmenex.jeeran.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

import com.google.gson.JsonElement;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.JUtils;
import com.talmenex.jeeran.controller.ApiController;

public class TblDraftHearts {

	private static final String table = "draft_hearts";
	private static final int DATABASE_VERSION = 1;
	Context context;
	SQLiteOpenHelper helper;

	public TblDraftHearts(Context context, SQLiteOpenHelper helper) {
		super();
		this.context = context;
		this.helper = helper;
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"

				+ ", place_id INTEGER NOT NULL"
				+ ", status INTEGER NOT NULL DEFAULT 0" // 0 pending, 1 submitted
				+ ", time INTEGER NOT NULL DEFAULT 0"
				+ ")");
		db.execSQL("CREATE INDEX ix_" + table + "_place_id ON " + table + "(place_id)");
		db.execSQL("CREATE INDEX ix_" + table + "_time ON " + table + "(time)");
		db.execSQL("CREATE INDEX ix_" + table + "_status ON " + table + "(status)");
	}

	/**
	 * DATABASE_VERSION is 1 here, so an upgrade to AppDB's version 4 keeps the table and its
	 * pending hearts.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion <= DATABASE_VERSION) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails; time is in epoch seconds, and hearting
	 * the same place twice adds two rows.
	 */
	public long markHeart(int place_id) {
		Integer t = (int) (System.currentTimeMillis() / 1000);
		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("place_id", place_id);
		values.put("time", t);
		return db.insert(table, null, values);
	}
	
	public int submitPendingHearts() {
		SparseIntArray hearts = getPendingHearts();
		// Counts requests issued, not confirmed submissions, because status changes only in the
		// success callback.
		int n = hearts.size();
		for (int i=0; i<n; i++) {
			final int row_id = hearts.keyAt(i);
			final int place_id = hearts.valueAt(i);
			App.api.call("Place/heart", JUtils.hashMapBuilder(null, "place_id", String.valueOf(place_id)), null, null, null, new ApiController.JsonCallback() {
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
					SQLiteDatabase db = TblDraftHearts.this.helper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("status", 1);
					db.update(table, values, "id=" + row_id, null);
				}
			});
		}
		return n;
	}

	public SparseIntArray getPendingHearts() {
		SparseIntArray a = new SparseIntArray();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Columns 0 and 1 are id and place_id in creation order, so the array maps row id to place
		// id.
		Cursor c = db.query(table, null, "status=0", null, null, null, null);
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			a.put(c.getInt(0), c.getInt(1));
		}
		c.close();
		return a;
	}

}
