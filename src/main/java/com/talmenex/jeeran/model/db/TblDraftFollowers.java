/*
 * Queues follow actions locally so they can be sent to the server later. markFollow stores a
 * pending row with the friend's user id and the time, and submitPendingFollows sends a User/follow
 * request for each pending row. A successful response marks that row submitted, while rows whose
 * callback reports an error keep status 0 and are sent again on the next submit. The schema is
 * created and dropped through AppDB's reflective onCreate and onUpgrade.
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

public class TblDraftFollowers {

	private static final String table = "draft_followers";
	private static final int DATABASE_VERSION = 4;
	Context context;
	SQLiteOpenHelper helper;
	

	public TblDraftFollowers(Context context, SQLiteOpenHelper helper) {
		super();
		this.context = context;
		this.helper = helper;
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"

				+ ", friend_user_id INTEGER NOT NULL"
				+ ", status INTEGER NOT NULL DEFAULT 0" // 0 pending, 1 submitted
				+ ", time INTEGER NOT NULL DEFAULT 0"
				+ ")");
		db.execSQL("CREATE INDEX ix_" + table + "_friend_user_id ON " + table + "(friend_user_id)");
		db.execSQL("CREATE INDEX ix_" + table + "_time ON " + table + "(time)");
		db.execSQL("CREATE INDEX ix_" + table + "_status ON " + table + "(status)");
	}

	/**
	 * With AppDB at version 4, this rebuilds the table on an upgrade to 4 and discards any pending
	 * follows.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion <= DATABASE_VERSION) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails; time is in epoch seconds, and following
	 * the same user twice adds two rows.
	 */
	public long markFollow(int friend_user_id) {
		Integer t = (int) (System.currentTimeMillis() / 1000);
		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("friend_user_id", friend_user_id);
		values.put("time", t);
		return db.insert(table, null, values);
	}
	
	public int submitPendingFollows() {
		SparseIntArray followers = getPendingFollowers();
		// The returned count is the number of requests issued, not of confirmed submissions, since
		// a row is marked only inside its callback.
		int n = followers.size();
		for (int i=0; i<n; i++) {
			final int row_id = followers.keyAt(i);
			final int friend_user_id = followers.valueAt(i);
			App.api.call("User/follow", JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(friend_user_id)), null, null, null, new ApiController.JsonCallback() {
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
					SQLiteDatabase db = TblDraftFollowers.this.helper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("status", 1);
					db.update(table, values, "id=" + row_id, null);
				}
			});
		}
		return n;
	}


	public SparseIntArray getPendingFollowers() {
		SparseIntArray a = new SparseIntArray();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Columns 0 and 1 are id and friend_user_id in creation order, so the array maps row id to
		// friend user id.
		Cursor c = db.query(table, null, "status=0", null, null, null, null);
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			a.put(c.getInt(0), c.getInt(1));
		}
		c.close();
		return a;
	}
}
