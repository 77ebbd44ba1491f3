/*
 * Supplies the rows of the daily home-screen widget list, one row per habit scheduled for a given
 * date, showing its title, colour and that day's recorded value. The date comes from the intent
 * extra set by the widget provider. onDataSetChanged reloads habits and their records from the
 * database into mDailyItems, and getCount and getViewAt then read that list, so the host must call
 * onDataSetChanged before asking for views.
 */
package com.calvalin.ezhabit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

class DailyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context mContext;
	/**
	 * Packed date that this factory lists; it defaults to UtilDate.packIntDate() when the intent
	 * carries no EXTRA_DATE.
	 */
	private int mDate;
	/**
	 * Null when the date has no habits, which getCount reports as zero rows.
	 */
	private ArrayList<DailyItem> mDailyItems;

	public DailyRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mDate = intent.getIntExtra(DailyWidgetService.EXTRA_DATE,
				UtilDate.packIntDate());
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		EzHabitDatabase dbHelper = new EzHabitDatabase(mContext);
		Cursor cursor = dbHelper.fetchDailyHabit(mDate);
		if (cursor.getCount() > 0) {
			mDailyItems = new ArrayList<DailyItem>();
			ArrayList<Long> habitIds = new ArrayList<Long>();
			cursor.moveToFirst();
			do {
				DailyItem item = new DailyItem();
				item.title = cursor.getString(cursor.getColumnIndex("title"));
				item.type = (byte) cursor.getShort(cursor.getColumnIndex("type"));
				item.color = cursor.getInt(cursor.getColumnIndex("color"));
				mDailyItems.add(item);
				// Ids are gathered in cursor order so the record lookup can be matched back to
				// items by position.
				habitIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
			} while (cursor.moveToNext());
			
			// Values are paired with items by index, so fetchDailyRecord must return one entry per
			// id, in the same order.
			ArrayList<String> recordValues = dbHelper.fetchDailyRecord(
					mDate, habitIds);
			for (int i = 0; i < mDailyItems.size(); i++) {
				mDailyItems.get(i).value = recordValues.get(i);
			}
		} else {
			// An empty result clears the list, and the widget then shows the empty view the
			// provider registered.
			mDailyItems = null;
		}
		cursor.close();
		dbHelper.close();
	}

	@Override
	public void onDestroy() {
		if (mDailyItems != null) {
			mDailyItems.clear();
			mDailyItems = null;
		}
	}

	@Override
	public int getCount() {
		return mDailyItems != null ? mDailyItems.size() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		DailyItem item = mDailyItems.get(position);
		RemoteViews rv = null;
		// Bool rows show the checked icon for "1"; null or any other string shows unchecked.
		if (item.type == Habit.TYPE_BOOL) { // Boolean
			rv = new RemoteViews(mContext.getPackageName(),
					R.layout.item_daily_widget_image);
			if (item.value == null) {
				rv.setImageViewResource(R.id.imageView_value, R.drawable.ic_bool_false);
			} else if (item.value.equals("1")) {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_bool_true);
			} else {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_bool_false);
			}
		} else if (item.type == Habit.TYPE_FIVE) { // Five
			// Five rows pick the matching icon for "1" to "5"; null or anything else falls back to
			// the zero icon.
			rv = new RemoteViews(mContext.getPackageName(),
					R.layout.item_daily_widget_image);
			if (item.value == null) {
				rv.setImageViewResource(R.id.imageView_value, R.drawable.ic_five_0);
			} else if (item.value.equals("1")) {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_five_1);
			} else if (item.value.equals("2")) {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_five_2);
			} else if (item.value.equals("3")) {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_five_3);
			} else if (item.value.equals("4")) {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_five_4);
			} else if (item.value.equals("5")) {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_five_5);
			} else {
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_five_0);
			}
		} else { // int / double / text
			// Int, decimal and text rows show the not-recorded icon when nothing is stored, the
			// value is empty, or a numeric type holds zero. For example, an int "0" gets the icon,
			// while "3" is shown as text.
			if (item.value == null || item.value.equals("")
					|| (item.type == Habit.TYPE_DECIMAL && Double.parseDouble(item.value) == 0)
					|| (item.type == Habit.TYPE_INT && Integer.parseInt(item.value) == 0)) {
				rv = new RemoteViews(mContext.getPackageName(),
						R.layout.item_daily_widget_image);
				rv.setImageViewResource(R.id.imageView_value,
						R.drawable.ic_text_not);
			} else {
				rv = new RemoteViews(mContext.getPackageName(),
						R.layout.item_daily_widget_text);
				rv.setTextViewText(R.id.textView_value, item.value);
			}
		}
		// Title and colour strip are set on both layouts, so each layout must contain these views.
		rv.setTextViewText(R.id.textView_title, item.title);
		rv.setInt(R.id.textView_color, "setBackgroundColor", item.color);
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts are used: the image one and the text one.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
