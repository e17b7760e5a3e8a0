/*
 * Opens the app's SQLite database and hands schema work to the table classes listed in TABLES,
 * each of which also gets an instance sharing this helper. Creation and upgrades call each class's
 * static onCreate or onUpgrade by reflection, in array order.
 */
package com.talmenex.jeeran.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppDB extends SQLiteOpenHelper {
	static String DATABASE_NAME = "jeeran-app.db";
	private static final int DATABASE_VERSION = 4;

	// each table class provides static onCreate/onUpgrade, invoked by reflection
	public static Class<?>[] TABLES = new Class<?>[] { TblPlaces.class, TblDraftHearts.class, TblDraftReviews.class,
			TblDraftFollowers.class };

	public TblPlaces places;
	public TblDraftHearts draftHearts;
	public TblDraftReviews draftReviews;
	public TblDraftFollowers draftFollowers;

	public AppDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		places = new TblPlaces(context, this);
		draftHearts = new TblDraftHearts(context, this);
		draftReviews = new TblDraftReviews(context, this);
		draftFollowers = new TblDraftFollowers(context, this);
	}

	/**
	 * Each table class must itself declare a static onCreate(SQLiteDatabase), since
	 * getDeclaredMethod ignores inherited methods and invoke gets a null target; a failure is
	 * logged and the next table still runs.
	 */
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> c : TABLES) {
			try {
				c.getDeclaredMethod("onCreate", SQLiteDatabase.class).invoke(null, db);
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException
					| NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every table receives both versions and decides for itself whether to rebuild; at version 4,
	 * a table whose own limit is below 4 is left as it is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> c : TABLES) {
			try {
				Method m = c.getDeclaredMethod("onUpgrade", SQLiteDatabase.class, int.class, int.class);
				m.invoke(null, db, oldVersion, newVersion);
			} catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException
					| IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
