/*
 * Shows one month at a time as the middle of a three-page ViewPager whose side pages hold the
 * month before and after, so a swipe in either direction lands on a ready page. mCalendarStart is
 * the first day of the middle month, and mCursorList keeps one habit cursor per page in left,
 * middle, right order, filled in onStart. When a swipe settles, the cursor list is shifted by one
 * month, all pages are rebuilt and the pager jumps back to the middle without animation. Each page
 * draws a calendar of every habit's daily values and a list with each habit's completion
 * percentage and average. Tapping a list row shows that habit's values on the same page's
 * calendar.
 */
package com.calvalin.ezhabit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class MonthlyActivity extends ActionBarActivity {

    /**
     * Page positions double as indexes into mCursorList and mMyCalendarViewList.
     */
    private static final int PAGE_NUM = 3;
    private static final int PAGE_LEFT = 0;
    private static final int PAGE_MIDDLE = 1;
    private static final int PAGE_RIGHT = 2;
    private static final String STATE_CALENDAR_START = "calendarstart";

    private ViewPager mViewPager;
    /**
     * Position selected by the last onPageSelected; set back to the middle once a swipe settles.
     */
    private int mPage = PAGE_MIDDLE;

    private EzHabitDatabase mDatabase;
    /**
     * First day of the middle page's month; the side pages derive their month from it by adding or
     * subtracting one month.
     */
    private Calendar mCalendarStart;
    /**
     * Packed date of today, taken once in onCreate; days after it are never counted on any page.
     */
    private int mTodayDate;
    private LayoutInflater mInflater;

    /**
     * Exactly three open cursors after onStart, for the month before, the month of mCalendarStart,
     * and the month after.
     */
    private LinkedList<Cursor> mCursorList;

    private MonthlyPagerAdapter mMonthlyPagerAdapter;
    /**
     * Id of the highlighted habit row, or -1 for none; one value is shared by all three pages.
     */
    private long mSelectedItemId;

    /**
     * One calendar view per page position, so a row click can reach the calendar of its own page.
     */
    ArrayList<MyCalendarView> mMyCalendarViewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly);

        mInflater = getLayoutInflater();
        mDatabase = new EzHabitDatabase(this);

        // Restores the month packed by onSaveInstanceState, so rotation keeps the shown month.
        if (savedInstanceState != null) {
            mCalendarStart = UtilDate.unpackIntDate(savedInstanceState.getInt(STATE_CALENDAR_START));
        } else {
            mCalendarStart = UtilDate.getCalendar();
        }
        // Day 1 keeps month arithmetic from drifting: adding a month to January 31 gives a date in
        // February, and adding one back would not return to the 31st. instantiateItem also packs
        // this date as the first day of each page's month.
        mCalendarStart.set(Calendar.DATE, 1);
        mTodayDate = UtilDate.packIntDate();
        setTitle(UtilDate.makeMonthString(mCalendarStart, getResources().getConfiguration().locale));

        mCursorList = new LinkedList<>();
        mMyCalendarViewList = new ArrayList<>();
        // Null slots let instantiateItem call set(position) for pages that are created in any
        // order.
        for (int i = 0 ; i < PAGE_NUM ; ++i) {
            mMyCalendarViewList.add(null);
        }

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mMonthlyPagerAdapter = new MonthlyPagerAdapter();
        mViewPager.setAdapter(mMonthlyPagerAdapter);
        // Starting on the middle page leaves one page to swipe to on each side.
        mViewPager.setCurrentItem(PAGE_MIDDLE, false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A side page left before the scroll settled gives back its month, so the month
                // always counts from the middle page.
                if (mPage == PAGE_LEFT) {
                    mCalendarStart.add(Calendar.MONTH, 1);
                } else if (mPage == PAGE_RIGHT) {
                    mCalendarStart.add(Calendar.MONTH, -1);
                }
                mPage = position;

                // update mCalendarStart and title here; the cursor list is modified at onPageScrollStateChanged
                if (mPage == PAGE_LEFT) {
                    mCalendarStart.add(Calendar.MONTH, -1);
                } else if (mPage == PAGE_RIGHT) {
                    mCalendarStart.add(Calendar.MONTH, 1);
                }
                // The title follows the month as soon as a page is selected, before the cursors
                // are shifted.
                setTitle(UtilDate.makeMonthString(mCalendarStart, getResources().getConfiguration().locale));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The cursor window moves only once the scroll is idle. Example: with [Feb, Mar,
                // Apr] and mCalendarStart in March, a swipe right makes mCalendarStart April in
                // onPageSelected; at idle the February cursor is closed and May is appended,
                // giving [Mar, Apr, May].
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mPage == PAGE_LEFT) {
                        // Swiping left drops the month past the right page and prepends the month
                        // before the new middle.
                        Cursor cursor = mCursorList.pollLast();
                        cursor.close();
                        Calendar c = (Calendar)mCalendarStart.clone();
                        c.add(Calendar.MONTH, -1);
                        mCursorList.add(0, mDatabase.fetchRecordHabit(c.get(Calendar.YEAR), c.get(Calendar.MONTH)));
                    } else if (mPage == PAGE_RIGHT) {
                        Cursor cursor = mCursorList.pollFirst();
                        cursor.close();
                        Calendar c = (Calendar)mCalendarStart.clone();
                        c.add(Calendar.MONTH, 1);
                        mCursorList.add(mDatabase.fetchRecordHabit(c.get(Calendar.YEAR), c.get(Calendar.MONTH)));
                    }
                    if (mPage != PAGE_MIDDLE) {
                        // Because getItemPosition returns POSITION_NONE, this recreates all three
                        // pages, each reading the cursor now at its index.
                        mMonthlyPagerAdapter.notifyDataSetChanged();
                        // The month is settled, so the jump back to the middle gives nothing back.
                        mPage = PAGE_MIDDLE;
                        mViewPager.setCurrentItem(PAGE_MIDDLE, false);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the shown month as a packed int for onCreate to restore.
        savedInstanceState.putInt(STATE_CALENDAR_START, UtilDate.packIntDate(mCalendarStart));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // True only when old cursors were replaced; on the first start the list is empty and no
        // page refresh is requested.
        boolean isEmptyCursorList = false;

        // close old cursor list
        if (mCursorList.size() > 0) {
            for (Cursor c : mCursorList) {
                c.close();
            }
            mCursorList.clear();
            isEmptyCursorList = true;
        }

        // fill cursor list with new records
        fillCursorList();
        if (isEmptyCursorList) {
            // Rebuilds the pages so none keeps reading a cursor that was just closed.
            mMonthlyPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three month cursors and the database opened in onCreate go with the screen.
        for (Cursor c : mCursorList) {
            c.close();
        }
        mDatabase.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_monthly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown items fall through to the superclass result.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_today:
                Intent intentDaily = new Intent(this, DailyActivity.class);
                startActivity(intentDaily);
                break;
            case R.id.action_record:
                Intent intentRecord = new Intent(this, RecordActivity.class);
                startActivity(intentRecord);
                break;
            case R.id.action_new:
                Intent intentNew = new Intent(this, NewHabitActivity.class);
                startActivity(intentNew);
                break;
            case R.id.action_habit:
                Intent intentList = new Intent(this, HabitActivity.class);
                startActivity(intentList);
                break;
            case R.id.action_settings:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Appends three cursors in page order, so it expects an empty list. It works on a clone so
     * mCalendarStart is not moved, and passes the year and the zero-based Calendar month. Example:
     * mCalendarStart in January 2015 fetches December 2014, January 2015 and February 2015.
     */
    private void fillCursorList() {
        Calendar c = (Calendar)mCalendarStart.clone();
        c.add(Calendar.MONTH, -1);
        mCursorList.add(mDatabase.fetchRecordHabit(c.get(Calendar.YEAR), c.get(Calendar.MONTH)));
        c.add(Calendar.MONTH, 1);
        mCursorList.add(mDatabase.fetchRecordHabit(c.get(Calendar.YEAR), c.get(Calendar.MONTH)));
        c.add(Calendar.MONTH, 1);
        mCursorList.add(mDatabase.fetchRecordHabit(c.get(Calendar.YEAR), c.get(Calendar.MONTH)));
    }

    private class MonthlyPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as stale, so notifyDataSetChanged destroys and
            // rebuilds all of them.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Creating any page clears the shared selection.
            mSelectedItemId = -1;

            View layout = mInflater.inflate(R.layout.fragment_monthly, container, false);

            // The page's month is the middle month shifted by -1, 0 or +1 according to position.
            Calendar c = (Calendar)mCalendarStart.clone();
            if (position == PAGE_LEFT) {
                c.add(Calendar.MONTH, -1);
            } else if (position == PAGE_RIGHT) {
                c.add(Calendar.MONTH, 1);
            }
            MyCalendarView calendarView = (MyCalendarView)layout.findViewById(R.id.myCalendarView_monthly);
            calendarView.setYearMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
            calendarView.setOnDateClickListener(new MyCalendarView.OnDateClickListener() {
                @Override
                public void onDateClick(int date) {
                    Intent intent = new Intent(MonthlyActivity.this, DailyActivity.class);
                    intent.putExtra(DailyActivity.EXTRA_DATE, date);
                    startActivity(intent);
                }
            });
            mMyCalendarViewList.set(position, calendarView);

            // The cursor at the same index as the page holds that month's habits, one row per
            // habit.
            Cursor cursor = mCursorList.get(position);

            ListView listView = (ListView)layout.findViewById(R.id.listView_monthly);
            listView.setEmptyView(layout.findViewById(R.id.textView_empty_list));
            ArrayList<String> averages = new ArrayList<>();
            ArrayList<Integer> frequencies = new ArrayList<>();

            // firstDate and lastDate are the packed first and last day of the page's month. The
            // loop below counts days as lastDate - firstDate + 1 and takes firstDate + i as each
            // day, so it relies on packed dates within one month being consecutive integers.
            int firstDate = UtilDate.packIntDate(c);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            int lastDate = UtilDate.packIntDate(c);

            // Rows are read in cursor order, so the nth calendar entry, the nth average and the
            // nth frequency all belong to the nth list row.
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    byte type = (byte)cursor.getShort(cursor.getColumnIndex("type"));
                    int color = cursor.getInt(cursor.getColumnIndex("color"));
                    int habitDateFrom = cursor.getInt(cursor.getColumnIndex("datefrom"));
                    int habitDateTo = cursor.getInt(cursor.getColumnIndex("dateto"));
                    // The counted window is the later of habit start and month start up to the
                    // earliest of habit end, month end and today.
                    int startDate = Math.max(habitDateFrom, firstDate);
                    int endDate = Math.min(habitDateTo, lastDate);
                    endDate = Math.min(endDate, mTodayDate);
                    // A habit that starts after today gets an empty calendar entry and blank
                    // figures.
                    if (startDate <= mTodayDate) {
                        // One string per day of the month, indexed by offset from firstDate.
                        String[] values = mDatabase.fetchHabitRecord(id, firstDate, lastDate);
                        byte dow = (byte) cursor.getShort(cursor.getColumnIndex("dowflag"));
                        int total = 0;
                        Calendar cTemp = UtilDate.unpackIntDate(firstDate);
                        int valueNum = lastDate - firstDate + 1;
                        for (int i = 0; i < valueNum; ++i) {
                            // A day counts only if its weekday bit is set in the habit's dowflag
                            // mask and it lies inside the window; total is the number of such
                            // scheduled days.
                            byte b = UtilDate.dayOfWeekToFlag(cTemp.get(Calendar.DAY_OF_WEEK));
                            int thisDate = firstDate + i;
                            if ((b & dow) != 0 && thisDate >= startDate && thisDate <= endDate) {
                                ++total;
                                // A recorded zero on a numeric habit is turned into "" so it
                                // counts as not done.
                                if (type != Habit.TYPE_STRING &&
                                        !values[i].equals("")) {
                                    if (Double.parseDouble(values[i]) == 0) {
                                        values[i] = "";
                                    }
                                }
                            } else {
                                // Null marks days off schedule or outside the window, unlike "", a
                                // scheduled day with no result.
                                values[i] = null;
                            }
                            cTemp.add(Calendar.DATE, 1);
                        }

                        calendarView.addValues(values, type, color);

                        // cnt is the number of scheduled days with a non-empty, non-zero value.
                        int cnt = 0;
                        for (String s : values) {
                            if (s == null || s.equals("")) {
                                continue;
                            }
                            if (type == Habit.TYPE_STRING) {
                                ++cnt;
                            } else {
                                if (Double.parseDouble(s) != 0d) {
                                    ++cnt;
                                }
                            }
                        }
                        // Example: cnt 15 of total 20 gives 15 * 100 / 20.0 = 75.0, rounded to 75,
                        // plus 0.1 cast back to 75. With total 0, cnt is also 0, so 0 / 0.0 is
                        // NaN, which Math.round turns into 0.
                        frequencies.add((int) (Math.round(cnt * 100 / (double) total) + 0.1));

                        double sum = 0d;
                        // Only the numeric types get a sum; a null or "" day adds nothing.
                        if (type == Habit.TYPE_FIVE ||
                                type == Habit.TYPE_INT ||
                                type == Habit.TYPE_DECIMAL) {
                            for (String s : values) {
                                if (s == null || s.equals("")) {
                                    continue;
                                }
                                sum += Double.parseDouble(s);
                            }
                            // Divides by scheduled days, not recorded days: a sum of 30 over 20
                            // scheduled days shows "1.50", and no scheduled day shows "0.00". The
                            // format follows the default locale.
                            averages.add(String.format("%.2f", total > 0 ? sum / total : 0d));
                        } else if (type == Habit.TYPE_STRING) {
                            // show the latest recorded value
                            String maxString = null;
                            // Scans from the last day backward, so the first non-empty value found
                            // is the latest one.
                            for (int i = values.length - 1; i >= 0; --i) {
                                if (values[i] != null && !values[i].equals("")) {
                                    maxString = values[i];
                                    break;
                                }
                            }
                            averages.add(maxString);
                        } else {
                            // Other types have no average, so their row hides the average field.
                            averages.add(null);
                        }
                    } else {
                        // An all-null entry keeps each row's index equal to its calendar index.
                        calendarView.addValues(new String[lastDate - firstDate + 1], type, color);
                        frequencies.add(null);
                        averages.add(null);
                    }
                } while (cursor.moveToNext());
            }

            // The page position travels with the list view, so the shared click listener can find
            // this page's calendar.
            listView.setTag(Integer.valueOf(position));
            listView.setAdapter(new MonthlyCursorAdapter(
                    MonthlyActivity.this, cursor, 0, averages, frequencies));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int pagePosition = ((Integer)parent.getTag()).intValue();
                    // A row's tag is its habit id, set in bindView. Tapping the highlighted row
                    // unselects it, and -1 tells the calendar to show no single habit.
                    if (((Long)view.getTag()).longValue() == mSelectedItemId) {
                        mSelectedItemId = -1;
                        view.setBackgroundColor(Color.TRANSPARENT);
                        mMyCalendarViewList.get(pagePosition).setValuesIdx(-1);
                    } else {
                        // Only rows on screen need their old highlight cleared; rows bound later
                        // take their color from mSelectedItemId in bindView.
                        for (int i = parent.getChildCount() - 1; i >= 0; --i) {
                            View anotherView = parent.getChildAt(i);
                            if (((Long)anotherView.getTag()).longValue() == mSelectedItemId) {
                                anotherView.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                        view.setBackgroundColor(getResources().getColor(R.color.color_list_item_selected));
                        mSelectedItemId = (Long)view.getTag();
                        // The list position is also the habit's index in the calendar, since both
                        // follow cursor order.
                        mMyCalendarViewList.get(pagePosition).setValuesIdx(position);
                    }
                }
            });

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return PAGE_NUM;
        }

    }

    /**
     * Binds each habit row to its color, title, average and frequency; the two lists are read by
     * cursor position, so they must match the cursor's row order.
     */
    private class MonthlyCursorAdapter extends CursorAdapter {
        ArrayList<String> mAverages;
        ArrayList<Integer> mFrequencies;

        public MonthlyCursorAdapter(Context context, Cursor c, int flags, ArrayList<String> averages, ArrayList<Integer> frequencies) {
            super(context, c, flags);
            mAverages = averages;
            mFrequencies = frequencies;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled rows with a hidden average apart from rows that show
            // one, since newView hides the field and bindView never shows it again.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mAverages.get(position) == null ? 0 : 1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout v = (LinearLayout)mInflater.inflate(R.layout.item_monthly, parent, false);
            if (mAverages.get(cursor.getPosition()) == null) {
                v.findViewById(R.id.textView_average).setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // The highlight is restored from the shared id because recycled views may carry
            // another row's color.
            if (id != mSelectedItemId) {
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                view.setBackgroundColor(
                        getResources().getColor(R.color.color_list_item_selected));
            }

            TextView textView = (TextView)view.findViewById(R.id.textView_color);
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            textView.setBackgroundColor(color);

            textView = (TextView)view.findViewById(R.id.textView_title);
            String title = cursor.getString(cursor.getColumnIndex("title"));
            textView.setText(title);

            int cursorPosition = cursor.getPosition();
            String average = mAverages.get(cursorPosition);
            if (average != null) {
                textView = (TextView)view.findViewById(R.id.textView_average);
                textView.setText(average);
            }

            textView = (TextView)view.findViewById(R.id.textView_frequency);
            if (mFrequencies.get(cursorPosition) == null) {
                textView.setText("");
            } else {
                // Frequencies are whole percentages, shown with a "%" sign; null leaves the field
                // blank.
                textView.setText(mFrequencies.get(cursorPosition).toString() + "%");
            }

            // The id tag is what the row click listener compares with mSelectedItemId.
            view.setTag(Long.valueOf(id));
        }
    }

}
