/*
 * Stores places as Gson-serialized JSON rows in a SQLite table keyed by id. Each row also holds
 * counters, flags and Unix-second timestamps for calls, map opens, hearts, reviews, mutes and
 * notifications. The static onCreate and onUpgrade work on a database passed to them, while
 * instance methods get a readable or writable database from the helper given to the constructor.
 * Readers turn the json column back into a PlaceModel and clear its is_fully_loaded flag. Writers
 * run UPDATE statements that bump counters and stamp times, and recordCall and recordMap also bump
 * counters in App.pref.
 */
package com.talmenex.jeeran.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.PlaceModel;

public class TblPlaces {

	/**
	 * Used by every query except the index statements, which write the literal name places, so
	 * renaming the table means editing those too.
	 */
	private static final String table = "places";

	/**
	 * Compared against newVersion in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	SQLiteOpenHelper helper;
	Context context;

	public TblPlaces(Context c, SQLiteOpenHelper h) {
		this.context = c;
		this.helper = h;
	}

	/**
	 * Builds the schema: view_count defaults to 1, so a freshly inserted row already counts one
	 * view, and sync_time has no default, so every insert must supply it.
	 */
	public static void onCreate(SQLiteDatabase db) {

		// json model
		String sql = "CREATE TABLE " + table
				+ " (id INTEGER PRIMARY KEY NOT NULL, "
				+ "short_name VARCHAR(128) NOT NULL, "
				+ "json TEXT NOT NULL, " + "call_count INTEGER NOT NULL DEFAULT 0, "
				+ "view_count INTEGER NOT NULL DEFAULT 1, "
				+ "map_count INTEGER NOT NULL DEFAULT 0, "
				+ " is_hearted INTEGER NOT NULL DEFAULT 0, "
				+ "is_reviewed INTEGER NOT NULL DEFAULT 0, "
				+ "call_time INTEGER DEFAULT NULL, "
				+ "heart_time INTEGER DEFAULT NULL, "
				+ "map_time INTEGER DEFAULT NULL, "
				+ " review_time INTEGER DEFAULT NULL, "
				+ "view_time INTEGER DEFAULT NULL, "
				+ "action_time INTEGER DEFAULT NULL, "
				+ "muted_time INTEGER DEFAULT NULL, "
				+ "notified_time INTEGER DEFAULT NULL, "
				+ "sync_time INTEGER NOT NULL)";

		db.execSQL(sql);

		// The unique index makes an insert fail when another id already holds the same short_name;
		// add reacts to that failure with its update branch.
		sql = "CREATE UNIQUE INDEX ix_places_short_name ON places(short_name)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_calls ON places(call_count)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_maps ON places(map_count)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_views ON places(view_count)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_hearted ON places(is_hearted)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_reviewed ON places(is_reviewed)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_action ON places(action_time)";
		db.execSQL(sql);

		sql = "CREATE INDEX ix_places_mute ON places(muted_time)";
		db.execSQL(sql);
		
		sql = "CREATE INDEX ix_places_notified ON places(notified_time)";
		db.execSQL(sql);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Any upgrade whose target is version 3 or lower drops the table and every stored place,
		// then rebuilds it; a higher target leaves the table as it is.
		if (newVersion <= DATABASE_VERSION) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);

		}
	}

	public PlaceModel get(int placeId) {

		PlaceModel place = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		// The limit of 1 only restates the primary key, since id already matches at most one row;
		// no row gives a null result.
		Cursor c = db.query(table, new String[] { "json" }, "id="
				+ placeId, null, null, null, null, "1");

		if (c.moveToFirst()) {

			String json = c.getString(0);
			Gson gson = new Gson();
			place = gson.fromJson(json, PlaceModel.class);
			// Every reader in this class clears this flag on the model it returns.
			place.is_fully_loaded = false;
		}
		c.close();

		return place;
	}
	
	public PlaceModel getByShortName(String short_name) {

		PlaceModel place = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		// short_name is passed as a bound argument rather than joined into the clause.
		Cursor c = db.query(table, new String[] { "json" }, "short_name=?", new String[]{short_name}, null, null, null, "1");

		if (c.moveToFirst()) {

			String json = c.getString(0);
			Gson gson = new Gson();
			place = gson.fromJson(json, PlaceModel.class);
			place.is_fully_loaded = false;
		}
		c.close();

		return place;
	}

	public PlaceModel getCalledPlace() {
		PlaceModel place = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		// First choice is the unreviewed, never-notified row with the latest call_time; SQLite
		// sorts NULL lowest, so never-called rows come last, e.g. B called at 50 beats C never
		// called.
		Cursor c = db.query(table, new String[] { "json" },
				"is_reviewed=0 AND notified_time IS NULL", null, null, null, "call_time DESC",
				"1");
		
		// If every unreviewed row has been notified, fall back to the most-called one, ties broken
		// by the latest call.
		if(!c.moveToFirst()){
			c.close();
			c = db.query(table, new String[] { "json" },
					"is_reviewed=0 AND call_count > 0", null, null, null, "call_count DESC, call_time DESC",
					"1");
			// Neither query matched, so null is returned.
			if(!c.moveToFirst()){
				c.close();
				return place;
			}
		}

		String json = c.getString(0);
		Gson gson = new Gson();
		place = gson.fromJson(json, PlaceModel.class);
		place.is_fully_loaded = false;
		c.close();

		return place;
	}

	public void recordCall(int placeId) {

		// The app-wide call counter in preferences rises even when no row has this id; commit
		// writes synchronously.
		App.pref.edit()
				.putInt("call_counter",
						App.pref.getInt("call_counter", 0) + 1).commit();

		// Unix time in seconds, narrowed to int, matching the INTEGER time columns.
		int now = (int) (System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "UPDATE " + table + " SET call_count=call_count+1, "
				+ "call_time=" + now + " WHERE id=" + placeId;
		db.execSQL(sql);

		App.pref.edit().putString("last_action_place_view", "call").commit();
	}

	public PlaceModel getTopPlace() {

		PlaceModel place = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		// Only places that were called or mapped, are unreviewed and were never muted; the latest
		// call wins, then the latest map open.
		Cursor c = db.query(table, new String[] { "json" },
				"(call_count>0 Or map_count>0) AND is_reviewed=0 AND muted_time IS NULL",
				null, null, null, "call_time DESC, map_time DESC", "1");

		if (c.moveToFirst()) {

			String json = c.getString(0);
			Gson gson = new Gson();
			place = gson.fromJson(json, PlaceModel.class);
			place.is_fully_loaded = false;
		}
		c.close();

		return place;
	}

	public long add(PlaceModel placeModel) {

		long l = 0;

		// A row already stored under this id is left untouched and 0 is returned.
		PlaceModel exist = get(placeModel.id);

		if (exist == null) {

			int now = (int) (System.currentTimeMillis() / 1000L);

			SQLiteDatabase db = helper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("id", placeModel.id);

			Gson gson = new Gson();
			String json = gson.toJson(placeModel);
			cv.put("json", json);
			cv.put("short_name", placeModel.short_name);
			cv.put("is_hearted", placeModel.is_hearted ? 1 : 0);
			cv.put("is_reviewed", placeModel.is_reviewed ? 1 : 0);
			cv.put("sync_time", placeModel.fetched_at);
			// insert returns -1 on a constraint failure, such as a short_name clash, and otherwise
			// the new row id.
			l = db.insert(table, null, cv);

			if (l < 0) {

				// On failure l becomes the number of rows matched by id, not a row id, and
				// view_count is bumped on that same id.
				l = db.update(table, cv, "id=" + placeModel.id, null);

				db.execSQL("UPDATE " + table
						+ " SET view_count=view_count+1 WHERE id="
						+ placeModel.id);
			}
		}

		return l;
	}
	
	/**
	 * Setting notified_time drops the place from the first query in getCalledPlace.
	 */
	public void recordNotified(int placeId) {

		int now = (int) (System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "UPDATE " + table + " SET " + "notified_time=" + now
				+ " WHERE id=" + placeId;
		db.execSQL(sql);
	}

	public void recordMap(int placeId) {

		App.pref.edit()
				.putInt("map_counter",
						App.pref.getInt("map_counter", 0) + 1).commit();

		int now = (int) (System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "UPDATE " + table + " SET map_count=map_count+1, "
				+ "map_time=" + now + " WHERE id=" + placeId;
		db.execSQL(sql);

		App.pref.edit().putString("last_action_place_view", "map").commit();
		
		
		App.debugOnScreen("test");
	}

	/**
	 * Stamps action_time as well as heart_time.
	 */
	public void recordHeart(int placeId) {

		int now = (int) (System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "UPDATE " + table + " SET " + "is_hearted=1, "
				+ "heart_time=" + now + ", " + "action_time=" + now
				+ " WHERE id=" + placeId;
		db.execSQL(sql);
	}

	public void recordUnheart(int placeId) {
		// Only clears the flag; heart_time and action_time keep their last values.
		helper.getWritableDatabase().execSQL("UPDATE " + table + " SET is_hearted=0 WHERE id=?", new Object[] { placeId });
	}

	/**
	 * is_reviewed=1 removes the place from both getCalledPlace and getTopPlace.
	 */
	public void recordReview(int placeId) {

		int now = (int) (System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "UPDATE " + table + " SET " + "is_reviewed=1, "
				+ "review_time=" + now + ", " + "action_time=" + now
				+ " WHERE id=" + placeId;
		db.execSQL(sql);
	}

	/**
	 * muted_time is checked only by getTopPlace, so a muted place can still come back from
	 * getCalledPlace.
	 */
	public void mute(int placeId) {

		int now = (int) (System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "UPDATE " + table + " SET " + "muted_time=" + now
				+ " WHERE id=" + placeId;
		db.execSQL(sql);
	}

}
