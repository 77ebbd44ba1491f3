/*
 * Builds the daily home-screen widget and keeps it current. onUpdate schedules an alarm for the
 * coming midnight that rebroadcasts ACTION_APPWIDGET_UPDATE with the same widget ids, so the
 * provider runs again on the new day. It then points each widget's list at DailyWidgetService for
 * today's date. The alarm objects live in static fields shared by every provider instance;
 * removeAlarm cancels them before rescheduling and when the last widget is removed.
 */
package com.calvalin.ezhabit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;

public class DailyWidgetProvider extends AppWidgetProvider {

	private static PendingIntent mPendingIntent = null;
	private static AlarmManager mAlarmManager = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Drops any earlier alarm so that repeated updates keep one alarm pending at a time.
		removeAlarm();
		
		// Schedule the next update for the coming midnight
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // HOUR with AM_PM set to AM gives 00:00 today, and adding one day moves it to the next
        // midnight: 15:30 on the 4th becomes 00:00 on the 5th.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);        
        calendar.add(Calendar.DATE, 1);
        
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intentBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        mPendingIntent = PendingIntent.getBroadcast(context, 0, intentBroadcast, 0);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mPendingIntent); 
        
        for (int appWidgetId : appWidgetIds) {
			// Perform this loop procedure for each App Widget that belongs to this provider
			
			int date = UtilDate.packIntDate();			
			Intent intent = new Intent(context, DailyWidgetService.class);
			intent.putExtra(DailyWidgetService.EXTRA_DATE, date);
			// Intent equality ignores extras, so encoding them into the data URI keeps intents for
			// different dates distinct and stops the service reusing a factory built for another
			// date.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			
			// Get the layout for the App Widget and attach an on-click listener
			// to the widget
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.daily_appwidget);
			// The header shows the same date the list is built for.
			views.setTextViewText(R.id.textView_date, UtilDate.makeDateStringWOYear(date, context.getResources().getConfiguration().locale));
			
			views.setRemoteAdapter(R.id.listView_record, intent);
            views.setEmptyView(R.id.listView_record, R.id.textView_empty_list);
            
			Intent intentClick = new Intent(context, DailyActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intentClick, 0);
			views.setOnClickPendingIntent(R.id.daily_widget, pendingIntent);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		removeAlarm();
	}
	
	private void removeAlarm() {
		if (mAlarmManager != null) {
			// Both the PendingIntent and the alarm are cancelled so the broadcast cannot fire
			// later.
			mPendingIntent.cancel();
			mAlarmManager.cancel(mPendingIntent);
			mAlarmManager = null;
			mPendingIntent = null;
		}	
	}
	
	public static void sendUpdateWidget(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
				DailyWidgetProvider.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		// Makes each widget's factory run onDataSetChanged again, rereading records without
		// rebuilding the layout.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
				R.id.listView_record);
	}

}
