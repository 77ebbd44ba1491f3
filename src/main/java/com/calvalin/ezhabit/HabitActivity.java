/*
 * Lists every habit as a card with its title, type, date range, days of week, latest record and
 * weekly bar graphs, plus edit and delete buttons, while the action bar opens the other screens.
 * Each onStart calls reloadHabit, which closes the old list cursor and queries the habits. For
 * each habit it builds frequency bars, average bars for five-point, integer and decimal habits,
 * and a latest-record string, all keyed by habit id. bindView later looks these up by the row's
 * _id, so the maps and the cursor must come from the same reload. Confirming a delete removes the
 * habit, rebuilds the list and asks the daily widget to refresh.
 */
package com.calvalin.ezhabit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class HabitActivity extends ActionBarActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; both reloadHabit and the delete dialog query or
	 * change it.
	 */
	private EzHabitDatabase mDatabase;
	/**
	 * Stays null until the first reloadHabit; each reload swaps in a new adapter that holds the
	 * current habit cursor.
	 */
	private HabitCursorAdapter mHabitCursorAdapter = null;
	private LayoutInflater mInflater;
	/**
	 * Indexed directly by a habit's type byte in bindView, so the array order must follow the type
	 * values.
	 */
	private String[] mHabitType;
	/**
	 * Shown as the latest record for boolean habits in place of the stored value.
	 */
	private String mTextSuccess;
	private ListView mListViewHabit;
	/**
	 * The preference is stored as a string and converted with Integer.parseInt in reloadHabit.
	 */
	private String mPrefNumWeeksKey;
	private String mPrefNumWeeksDefault;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_habit);

		// Get Resources
		Resources resources = getResources();
		mHabitType = resources.getStringArray(R.array.array_habit_type);
		mTextSuccess = resources.getString(R.string.text_habit_success);

		// Get keys for preference
		mPrefNumWeeksKey = resources.getString(R.string.pref_numWeeksStat_key);

		// Get default values for preference
		mPrefNumWeeksDefault = resources
				.getString(R.string.pref_numWeeksStat_default);

		// Save inflater
		mInflater = getLayoutInflater();

		// Get database
		mDatabase = new EzHabitDatabase(this);

		// Set an empty view for the habit list
		mListViewHabit = (ListView) findViewById(R.id.listView_habit);
		mListViewHabit.setEmptyView(findViewById(R.id.textView_empty_habit));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start lets changes made in NewHabitActivity or other screens appear
		// when the user returns.
		reloadHabit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The last list cursor and the database opened in onCreate go with the screen.
		if (mHabitCursorAdapter != null) {
			mHabitCursorAdapter.getCursor().close();
		}
		mDatabase.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_habit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_new: {
			Intent intent = new Intent(this, NewHabitActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.action_today: {
			Intent intent = new Intent(this, DailyActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.action_monthly: {
			Intent intent = new Intent(this, MonthlyActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.action_record: {
			Intent intent = new Intent(this, RecordActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.action_settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void reloadHabit() {
		// Get preference
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A stored value that is not an integer makes parseInt throw here.
		int numRecentWeek = Integer.parseInt(sharedPref.getString(
				mPrefNumWeeksKey, mPrefNumWeeksDefault));

		// Close previous cursor
		if (mHabitCursorAdapter != null) {
			// The old cursor is closed before the new query; the list keeps the old adapter until
			// setAdapter at the end of this method.
			Cursor c = mHabitCursorAdapter.getCursor();
			c.close();
		}

		// Get locale information object
		Locale locale = getResources().getConfiguration().locale;

		// Fetch habits
		Cursor cursorHabit = mDatabase.fetchHabit();
		// Used only as the initial capacity of the two maps.
		int habitCount = cursorHabit.getCount();

		// Data for bar graphs and recent records
		SimpleArrayMap<Long, CombinedBarInfos> records = new SimpleArrayMap<Long, CombinedBarInfos>(
				habitCount);
		SimpleArrayMap<Long, String> recentRecords = new SimpleArrayMap<Long, String>(
				habitCount);

		if (cursorHabit.moveToFirst()) {
			do {
				// Get ID
				long habitId = cursorHabit.getLong(cursorHabit
						.getColumnIndex("_id"));

				// Get habit Type
				byte habitType = (byte) cursorHabit.getShort(cursorHabit
						.getColumnIndex("type"));

				// Get Start date and end date
				int[] startAndEndDate = UtilDate
						.getRecentWeekStartAndEndDate(numRecentWeek);

				// Get all values
				String[] allValues = mDatabase.fetchHabitRecord(habitId,
						startAndEndDate[0], startAndEndDate[1]);

				// Choose array of values from all values
				String[] values = new String[startAndEndDate[1]
						- startAndEndDate[0] + 1];
				// Only the days inside the range are kept; for example start 100 and end 113 gives
				// 14 entries, two full weeks. If allValues is shorter than that, arraycopy throws.
				System.arraycopy(allValues, 0, values, 0, values.length);

				// Make bar information
				ArrayList<MyBarGraphView.BarInfo> barInfosFrequency = makeBarInfosFrequencyFromValues(
						values, startAndEndDate[0]);
				// Stays null for habit types without an average graph; bindView reads it only for
				// the three numeric types.
				ArrayList<MyBarGraphView.BarInfo> barInfosAverage = null;
				if (habitType == Habit.TYPE_FIVE
						|| habitType == Habit.TYPE_INT
						|| habitType == Habit.TYPE_DECIMAL) {
					barInfosAverage = makeBarInfosAverageFromValues(values,
							startAndEndDate[0]);
				}
				records.put(habitId, new CombinedBarInfos(barInfosAverage,
						barInfosFrequency));

				String recentRecord = null;
				// Scans backward across all of allValues, so the latest day holding a record wins.
				// If no day has one, the string stays null and bindView shows the no-recent-record
				// message.
				for (int i = allValues.length - 1; i >= 0; i--) {
					if (isExistRecord(allValues[i])) {
						if (habitType == Habit.TYPE_BOOL) {
							recentRecord = mTextSuccess;
						} else {
							recentRecord = allValues[i];
						}
						// A date is appended, giving the success text or the stored value followed
						// by that day's date in parentheses.
						recentRecord += " ("
								+ UtilDate.makeDateString(
										startAndEndDate[0] + i, locale) + ")";
						break;
					}
				}
				recentRecords.put(habitId, recentRecord);
			} while (cursorHabit.moveToNext());
		}
		// The adapter now owns cursorHabit; it is closed by the next reload or by onDestroy.
		mHabitCursorAdapter = new HabitCursorAdapter(this, cursorHabit, 0,
				records, recentRecords);
		mListViewHabit.setAdapter(mHabitCursorAdapter);
	}

	/**
	 * Makes one bar per full 7-day block, labelled with the block's last day; days without a value
	 * count as 0, so the bar is the mean over all seven days. For example 3, "", 5, 0, 4, "", 2
	 * sums to 14, giving 2.0. Trailing days that do not fill a block are dropped.
	 */
	private ArrayList<MyBarGraphView.BarInfo> makeBarInfosAverageFromValues(
			String[] values, int startDate) {
		ArrayList<MyBarGraphView.BarInfo> barInfos = new ArrayList<MyBarGraphView.BarInfo>();
		float sum = 0;
		for (int i = 0; i < values.length; i++) {
			float v = 0;
			try {
				v = Float.parseFloat(values[i]);
			} catch (NumberFormatException e) {
				// Unparsable values count as 0
			}
			sum += v;
			if ((i + 1) % 7 == 0) {
				barInfos.add(new MyBarGraphView.BarInfo(UtilDate
						.makeShortWeekString(startDate + i), sum / 7));
				sum = 0;
			}
		}
		return barInfos;
	}

	/**
	 * Counts the days with a record in each full 7-day block, as isExistRecord decides. For
	 * example "1", "", "0", "2", "0.0", "3", "x" gives 4. Leftover days past the last full week
	 * are dropped.
	 */
	private ArrayList<MyBarGraphView.BarInfo> makeBarInfosFrequencyFromValues(
			String[] values, int startDate) {
		ArrayList<MyBarGraphView.BarInfo> barInfos = new ArrayList<MyBarGraphView.BarInfo>();
		int sum = 0;
		for (int i = 0; i < values.length; i++) {
			if (isExistRecord(values[i])) {
				sum++;
			}
			if ((i + 1) % 7 == 0) {
				barInfos.add(new MyBarGraphView.BarInfo(UtilDate
						.makeShortWeekString(startDate + i), sum));
				sum = 0;
			}
		}
		return barInfos;
	}

	/**
	 * An empty string, the literal "0" or the decimal zero "0.0" means no record; a null argument
	 * throws.
	 */
	private boolean isExistRecord(String s) {
		// The match is exact, so strings such as "0.00" or " " count as records.
		return !(s.equals("") || s.equals("0") || s.equals("0.0"));
	}

	/**
	 * Binds each habit row using the per-habit bar data and latest-record strings built by
	 * reloadHabit.
	 */
	private class HabitCursorAdapter extends CursorAdapter {

		/**
		 * Holds the id between a delete tap and the dialog's OK; -1 means nothing is pending. A
		 * cancel leaves it set, and the next delete tap overwrites it.
		 */
		private long mTempDeleteId = -1;
		private SimpleArrayMap<Long, CombinedBarInfos> mRecords;
		private SimpleArrayMap<Long, String> mRecentRecords;

		public HabitCursorAdapter(Context context, Cursor c, int flags,
				SimpleArrayMap<Long, CombinedBarInfos> records,
				SimpleArrayMap<Long, String> recentRecords) {
			super(context, c, flags);
			mRecords = records;
			mRecentRecords = recentRecords;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled cards apart, because the average graph's visibility is
			// set only in newView, never in bindView.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Cursor cursor = (Cursor) getItem(position);
			int type = cursor.getShort(cursor
					.getColumnIndex("type"));
			if (type == Habit.TYPE_FIVE
					|| type == Habit.TYPE_INT
					|| type == Habit.TYPE_DECIMAL) {
				// Type 0 is for the numeric habits that show the average graph; type 1 is for all
				// other habits.
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Get view
			CardView layout = (CardView) mInflater.inflate(
					R.layout.item_habit, parent, false);

			// Button actions
			Button buttonEdit = (Button) layout.findViewById(R.id.button_edit);
			buttonEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Move to "NewHabitActivity"
					Intent intent = new Intent(HabitActivity.this,
							NewHabitActivity.class);

					// The tag is set in bindView, so a recycled card still passes the id of the
					// habit it currently shows.
					intent.putExtra(NewHabitActivity.KEY_HABIT_ID,
							(Long) v.getTag());
					startActivity(intent);
				}
			});

			Button buttonDelete = (Button) layout
					.findViewById(R.id.button_delete);
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The id is saved in the adapter field because the dialog's listener runs
					// later, after this click handler has returned.
					mTempDeleteId = (Long) v.getTag();

					// Make dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(
							HabitActivity.this);
					builder.setMessage(R.string.msg_delete_ok)
							.setPositiveButton(R.string.label_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Do delete
											if (mTempDeleteId != -1) {
												mDatabase
														.deleteHabit(mTempDeleteId);
												// The id is reset right after deleting, so a later
												// OK with no new tap does nothing.
												mTempDeleteId = -1;
												// Reload Records
												reloadHabit();
												// Update widget
												DailyWidgetProvider
														.sendUpdateWidget(HabitActivity.this);
											}
										}
									}).setNegativeButton(R.string.label_cancel, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// Layout settings (change visibility of graph)
			byte type = (byte) cursor.getShort(cursor
					.getColumnIndex("type"));
			MyBarGraphView graphAverage = (MyBarGraphView) layout
					.findViewById(R.id.myBarGraphView_average);
			if (type == Habit.TYPE_FIVE
					|| type == Habit.TYPE_INT
					|| type == Habit.TYPE_DECIMAL) {
				graphAverage.setVisibility(View.VISIBLE);
			} else {
				graphAverage.setVisibility(View.GONE);
			}

			return layout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Get locale information object
			Locale locale = getResources().getConfiguration().locale;

			// Set color
			RelativeLayout card = (RelativeLayout) view
					.findViewById(R.id.relativeLayout_card);
			card.setBackgroundColor(cursor.getInt(cursor
					.getColumnIndex("color")));

			// Show Title
			TextView title = (TextView) view.findViewById(R.id.textView_title);
			title.setText(cursor.getString(cursor
					.getColumnIndex("title")));

			// Show Type
			TextView type = (TextView) view.findViewById(R.id.textView_type);
			byte habitType = (byte) cursor.getShort(cursor
					.getColumnIndex("type"));
			// A type value outside the array's range throws here.
			type.setText(mHabitType[habitType]);

			// Show Date
			TextView date = (TextView) view.findViewById(R.id.textView_date);
			int dateFrom = cursor.getInt(cursor
					.getColumnIndex("datefrom"));
			int dateTo = cursor.getInt(cursor
					.getColumnIndex("dateto"));
			String dateStr = UtilDate.makeDateString(dateFrom, locale) + " -";
			// A dateTo at or above INF_DATE means the habit has no end, so only the start date and
			// a trailing dash are shown.
			if (dateTo < UtilDate.INF_DATE) {
				dateStr += " " + UtilDate.makeDateString(dateTo, locale);
			}
			date.setText(dateStr);

			// Show Day of Week
			byte dayOfWeekFlag = (byte) cursor.getShort(cursor
					.getColumnIndex("dowflag"));
			TextView dayOfWeek = (TextView) view
					.findViewById(R.id.textView_day_of_week);
			dayOfWeek.setText(UtilDate.makeDayOfWeekString(dayOfWeekFlag));

			// ID
			Long habitId = new Long(cursor.getLong(cursor
					.getColumnIndex("_id")));
			view.findViewById(R.id.button_edit).setTag(habitId);
			view.findViewById(R.id.button_delete).setTag(habitId);

			// Recent Record
			TextView textViewRecentRecord = (TextView) view
					.findViewById(R.id.textView_recent_record);
			String recentRecord = mRecentRecords.get(habitId);
			if (recentRecord != null) {
				textViewRecentRecord.setText(recentRecord);
			} else {
				textViewRecentRecord.setText(R.string.msg_no_recent_record);
			}

			// Bar Graph
			MyBarGraphView graphFrequency = (MyBarGraphView) view
					.findViewById(R.id.myBarGraphView_frequency);

			MyBarGraphView graphAverage = (MyBarGraphView) view
					.findViewById(R.id.myBarGraphView_average);

			CombinedBarInfos combinedBarInfos = mRecords
					.get(habitId);
			graphFrequency.setBarInfos(combinedBarInfos.barInfosFrequency);
			graphFrequency.setIsInt(true);
			// The frequency axis tops out at the number of days the habit is scheduled per week.
			graphFrequency.setMax(UtilDate
					.countDaysFromDayOfWeekFlag(dayOfWeekFlag));

			if (habitType == Habit.TYPE_FIVE
					|| habitType == Habit.TYPE_INT
					|| habitType == Habit.TYPE_DECIMAL) {

				graphAverage.setBarInfos(combinedBarInfos.barInfosAverage);
				if (habitType == Habit.TYPE_FIVE) {
					// Five-point habits get a fixed ceiling of 5; integer and decimal habits set
					// no maximum here.
					graphAverage.setMax(5);
				}
			}
		}
	}

	/**
	 * Pairs a habit's two bar lists; barInfosAverage is null for habits that have no average
	 * graph.
	 */
	public static class CombinedBarInfos {
		public CombinedBarInfos(
				ArrayList<MyBarGraphView.BarInfo> barInfosAverage,
				ArrayList<MyBarGraphView.BarInfo> barInfosFrequency) {
			this.barInfosAverage = barInfosAverage;
			this.barInfosFrequency = barInfosFrequency;
		}

		public ArrayList<MyBarGraphView.BarInfo> barInfosAverage;
		public ArrayList<MyBarGraphView.BarInfo> barInfosFrequency;
	}
}
