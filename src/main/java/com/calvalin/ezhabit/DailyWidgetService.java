/*
 * Hands each widget list a DailyRemoteViewsFactory built from the application context and the
 * request intent, which carries the date under EXTRA_DATE.
 */
package com.calvalin.ezhabit;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class DailyWidgetService extends RemoteViewsService {

	public static final String EXTRA_DATE = "date";
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new DailyRemoteViewsFactory(this.getApplicationContext(), intent);
	}

}
