/*
 * Keeps a string key-value cache in its own SQLite database, where each entry may carry an expiry
 * time in epoch seconds. set writes or replaces an entry, get returns it only while it is
 * unexpired, and gc deletes expired rows; entries with a NULL expiry never expire.
 */
package com.talmenex.jeeran.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBCache extends SQLiteOpenHelper {
	static String DATABASE_NAME = "jeeran-2.db";
	private static final int DATABASE_VERSION = 4;

	public DBCache(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cache (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, k TEXT, v TEXT"
				+ ", expiry INTEGER DEFAULT NULL)");
		// The unique index on k is what makes INSERT OR REPLACE in set overwrite an existing key
		// instead of adding a second row.
		db.execSQL("CREATE UNIQUE INDEX ix_cache_key ON cache(k)");
		db.execSQL("CREATE INDEX ix_cache_expiry ON cache(expiry)");
	}

	/**
	 * Any version change discards every cached entry.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cache");
		onCreate(db);
	}

	public int gc() {
		SQLiteDatabase db = this.getWritableDatabase();
		Integer t = (int) (System.currentTimeMillis() / 1000);
		// A NULL expiry compared with t yields NULL rather than true, so gc keeps entries stored
		// without a duration.
		db.execSQL("DELETE FROM cache WHERE expiry<?", new Integer[] { t });
		return 0;
	}

	public String get(String k) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT k, v,  expiry FROM cache WHERE k=?", new String[] { k });
		String v = null;

		int t = (int) (System.currentTimeMillis() / 1000);
		if (c.getCount() > 0) {
			c.moveToFirst();
			// Example: an entry set at second 1000 with duration 3600 has expiry 4600 and is
			// returned up to second 4599; from 4600 on, get returns null, though the row stays
			// until gc runs.
			if (c.isNull(2) || c.getInt(2) > t) {
				v = c.getString(c.getColumnIndex("v"));
			}
		}

		c.close();
		return v;
	}

	public void set(String k, String v, int duration) {
		SQLiteDatabase db = this.getWritableDatabase();
		Integer t = (int) (System.currentTimeMillis() / 1000) + duration;
		db.execSQL("INSERT OR REPLACE INTO cache (k, v, expiry) VALUES (?, ?, ?)", new Object[] { k, v, t });
	}

	public void set(String k, String v) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("INSERT OR REPLACE INTO cache (k, v, expiry) VALUES (?, ?, NULL)", new String[] { k, v });
	}
}
