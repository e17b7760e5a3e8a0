/*
 * Sets up a home-screen widget whose four areas each open MainActivity with their own action
 * string. isValidAction lets a receiver test an incoming action against those same four constants.
 * onUpdate builds the click intents through getPendingSelfIntent.
 */
package com.talmenex.jeeran.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.talmenex.jeeran.MainActivity;
import com.talmenex.jeeran.R;

import java.util.Arrays;

public class JeeranWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_RESTAURANT_CLICK = "com.talmenex.jeeran.action.RESTAURANTS_CLICK";
	public static final String ACTION_RECENT_CLICK = "com.talmenex.jeeran.action.RECENT_CLICK";
	public static final String ACTION_NEAR_CLICK = "com.talmenex.jeeran.action.NEAR_CLICK";
	public static final String ACTION_HEARTS_CLICK = "com.talmenex.jeeran.action.HEARTS_CLICK";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Every widget instance gets the same layout and the same four click targets.
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			
			// Register an onClickListener
		    remoteViews.setOnClickPendingIntent(R.id.layout_restaurants, getPendingSelfIntent(context, ACTION_RESTAURANT_CLICK));
		    
		    remoteViews.setOnClickPendingIntent(R.id.layout_recent, getPendingSelfIntent(context, ACTION_RECENT_CLICK));
		    
		    remoteViews.setOnClickPendingIntent(R.id.layout_near, getPendingSelfIntent(context, ACTION_NEAR_CLICK));
		    
		    remoteViews.setOnClickPendingIntent(R.id.layout_hearts, getPendingSelfIntent(context, ACTION_HEARTS_CLICK));

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}
	
	private PendingIntent getPendingSelfIntent(Context context, String action) {
	    Intent intent = new Intent(context, MainActivity.class);
	    intent.setAction(action);
	    // All four use request code 0 and no flags, but their actions differ, and the action
	    // counts when intents are matched, so each area keeps its own PendingIntent.
	    return PendingIntent.getActivity(context, 0, intent, 0);
	}
	
	public static boolean isValidAction(String action){
		// A null action returns false, and so does any string other than the four widget actions.
		return action!=null && (Arrays.asList(ACTION_RESTAURANT_CLICK, ACTION_RECENT_CLICK, ACTION_NEAR_CLICK, ACTION_HEARTS_CLICK).contains(action));
	}
}
