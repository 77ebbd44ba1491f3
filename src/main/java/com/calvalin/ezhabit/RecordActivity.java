/*
 * Shows one month of habit records as a horizontally paged table in which every page lists each
 * day of the month as a row and up to mColumnsPerPage habits as columns. onCreate picks the year
 * and month, loadRecord fills the shared mHabits and mRecords arrays from EzHabitDatabase, and
 * RecordPagerAdapter then builds one page per block of habit columns. Each page's ListView uses a
 * RecordArrayAdapter that reads the same shared arrays. Choosing another month through the action
 * bar home button reloads the arrays and forces every page to rebuild, while the left and right
 * buttons step between pages and are shown or hidden by setLRButtonVisibility.
 */
package com.calvalin.ezhabit;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows one month of habit records as a paged table: each row is a day, each column a habit, with
 * mColumnsPerPage habit columns per page.
 */
public class RecordActivity extends ActionBarActivity {
    
    // Fragment Tag for YearMonthDialogFragment
    private static final String TAG_YEAR_MONTH_PICKER = "yearmonthpicker";
    // Keys For Saved Instance
    private static final String STATE_YEAR = "year";
    private static final String STATE_MONTH = "month";

    // Habit Records
    private Habit[] mHabits = null;
    /**
     * Indexed as [day of month - 1][habit index], in the same column order as mHabits; "" marks a
     * date the habit applies to, not after today, with no stored value, and null marks a cell that
     * shows nothing. Both arrays are null when the chosen month has no habits with records.
     */
    private String[][] mRecords = null;

    /**
     * Drives both the page count and how many column views each page builds; for example 7 habits
     * at 3 per page give 3 pages, the last with one filled column and two blank ones.
     */
    private int mColumnsPerPage = 3;   // Number of Habit Names(Record Column) per page

    // Today
    private int mTodayDate;
    // Year
    private int mYear;
    // Month
    private int mMonth;

    private LayoutInflater mInflater;

    private RecordPagerAdapter mRecordPagerAdapter;
    private ViewPager mViewPager;

    private Button mButtonLeft;
    private Button mButtonRight;
    
    /**
     * Initialisation order matters: the month must be known before the title and loadRecord, and
     * loadRecord must run before the pager adapter exists because its getCount reads mHabits.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_date);

        mInflater = getLayoutInflater();

        Calendar c = UtilDate.getCalendar();
        // Packed form of today's date, later compared directly with packed dates in loadRecord and
        // used to bound the month picker; it is recomputed on every creation, not saved.
        mTodayDate = UtilDate.packIntDate(c);

        // After recreation the previously viewed year and month come back from the bundle written
        // in onSaveInstanceState; on a fresh start the current month is used.
        if (savedInstanceState != null) {
            mYear = savedInstanceState.getInt(STATE_YEAR);
            mMonth = savedInstanceState.getInt(STATE_MONTH);
        } else {
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
        }

        setTitle();

        loadRecord();

        // Show "No Records" TextView
        setEmptyViewVisibility();

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mRecordPagerAdapter = new RecordPagerAdapter();
        mViewPager.setAdapter(mRecordPagerAdapter);
        mViewPager.setCurrentItem(0, false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the arrow buttons in step when the user swipes, not only when the buttons
                // are pressed.
                setLRButtonVisibility(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mButtonLeft = (Button)findViewById(R.id.button_left);
        mButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int positionTo = mViewPager.getCurrentItem() - 1;
                // Ignores a press on the first page, so the pager is never asked for position -1.
                if (positionTo >= 0) {
                    mViewPager.setCurrentItem(positionTo, true);
                }
            }
        });

        mButtonRight = (Button)findViewById(R.id.button_right);
        mButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int positionTo = mViewPager.getCurrentItem() + 1;
                // The upper bound comes from the adapter, so a press on the last page does
                // nothing.
                if (positionTo < mRecordPagerAdapter.getCount()) {
                    mViewPager.setCurrentItem(positionTo, true);
                }
            }
        });
        
        // Must run after both buttons are looked up, since setLRButtonVisibility changes both of
        // them.
        setLRButtonVisibility(0);
    }
    
    /**
     * Only the year and month are saved; the habit and record arrays are reloaded from the
     * database in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(STATE_YEAR, mYear);
        savedInstanceState.putInt(STATE_MONTH, mMonth);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = true;
        
        switch (item.getItemId()) {
            case R.id.action_today:     // Button(Menu) Today
                Intent intent = new Intent(this, DailyActivity.class);
                startActivity(intent);
                break;
            
            case R.id.action_monthly:   // Button(Menu) Monthly
                intent = new Intent(this, MonthlyActivity.class);
                startActivity(intent);
                break;
            
            // The home button is reused as a month picker (its indicator is swapped for a date
            // icon in onCreate); the dialog offers UtilDate.MIN_YEAR through today's year and
            // month, with the viewed month preselected.
            case android.R.id.home:     // Year-Month Picker
                // pick Year-Month of record Activity
                Calendar today = UtilDate.unpackIntDate(mTodayDate);
                YearMonthDialogFragment newFragment = YearMonthDialogFragment.newInstance(
                        UtilDate.MIN_YEAR, today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH), mYear, mMonth);
                newFragment.show(getFragmentManager(), TAG_YEAR_MONTH_PICKER);
                newFragment.setOnYearMonthSelectedListener(new YearMonthDialogFragment.OnYearMonthSelectedListener() {
                    @Override
                    public void onYearMonthSelected(int year, int month) {
                        mYear = year;
                        mMonth = month;

                        setTitle();

                        // Repeats the onCreate sequence for the new month; notifyDataSetChanged
                        // then rebuilds every page because getItemPosition returns POSITION_NONE,
                        // and the view returns to page 0 with the arrows reset to match.
                        loadRecord();

                        // Show "No Records" TextView
                        setEmptyViewVisibility();

                        mRecordPagerAdapter.notifyDataSetChanged();
                        mViewPager.setCurrentItem(0, false);

                        setLRButtonVisibility(0);
                    }
                });
                break;
            
            case R.id.action_habit:     // Button(Menu) Habit
                intent = new Intent(this, HabitActivity.class);
                startActivity(intent);
                break;
            
            case R.id.action_new:       // Button(Menu) New Habit
                intent = new Intent(this, NewHabitActivity.class);
                startActivity(intent);
                break;
            
            case R.id.action_settings:  // Button(Menu) Settings
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
    
    /**
     * Left is hidden on the first page and right on the last; for example with 3 pages, position 1
     * shows both and position 2 hides right, and with 0 pages right is always hidden.
     */
    private void setLRButtonVisibility(int position) {
        if (position <= 0) {
            mButtonLeft.setVisibility(View.GONE);
        } else {
            mButtonLeft.setVisibility(View.VISIBLE);
        }

        int count = mRecordPagerAdapter.getCount();
        if (count - 1 > position && count != 0) {
            mButtonRight.setVisibility(View.VISIBLE);
        } else {
            mButtonRight.setVisibility(View.GONE);
        }
    }

    /**
     * The "No Records" text is shown exactly when loadRecord found no habits, i.e. when mHabits is
     * null.
     */
    private void setEmptyViewVisibility() {
        TextView tv = (TextView)findViewById(R.id.textView_empty_record);

        if (mHabits == null) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }
    
    // Create Title: Year-Month
    public void setTitle() {
        setTitle(UtilDate.makeMonthString(UtilDate.getCalendar(mYear, mMonth, 1), getResources().getConfiguration().locale));
    }

    /**
     * Builds the month table in two passes: first every cell is set to "" or null from habit
     * validity and today's date, then each habit's stored values for the month overwrite their
     * cells.
     */
    private void loadRecord() {
        EzHabitDatabase database = new EzHabitDatabase(this);
        Cursor c = database.fetchRecordHabit(mYear, mMonth);

        if (!c.moveToFirst()) { // No Habits having records
            mHabits = null;
            mRecords = null;
        } else {  // Set Habits to array (mHabits)
            // The code treats monthStartDate + i as the packed date of day i + 1, so the row index
            // is the stored date minus monthStartDate.
            int monthStartDate = UtilDate.getMonthStartDate(mYear, mMonth);
            int dayOfMonth = UtilDate.getMaximumDayOfMonth(mYear, mMonth);

            int habitNum = c.getCount();
            mHabits = new Habit[habitNum];
            int col = 0;

            do {
                Habit habit = new Habit();
                habit.mId = c.getLong(c.getColumnIndex("_id"));
                habit.mTitle = c.getString(c.getColumnIndex("title"));
                habit.mType = (byte)c.getShort(c.getColumnIndex("type"));
                habit.mColor = c.getInt(c.getColumnIndex("color"));
                habit.mDateFrom = c.getInt(c.getColumnIndex("datefrom"));
                habit.mDateTo = c.getInt(c.getColumnIndex("dateto"));
                habit.mDayOfWeekFlag = (byte)c.getShort(c.getColumnIndex("dowflag"));
                mHabits[col] = habit;
                col++;
            } while(c.moveToNext());

            //Set records to array (mRecords)
            mRecords = new String[dayOfMonth][habitNum];

            // initialize mRecords
            for (int i = 0; i < dayOfMonth; i++) {
                int date = monthStartDate + i;
                for (int j = 0; j < habitNum; j++) {
                    // A cell becomes "" only if the habit applies on that date and the date is not
                    // after today; otherwise it stays null and renders as an empty column.
                    if (mHabits[j].isValid(date) && date <= mTodayDate) {
                        mRecords[i][j] = "";    // date is valid and earlier than today
                    } else {
                        mRecords[i][j] = null;  // invalid date or later than today
                    }
                }
            }

            // Set records to mRecords
            for (int i = 0; i < habitNum; i++) {
                Cursor cr = database.fetchRecordRecord(mHabits[i].mId, mYear, mMonth);

                if (cr.moveToFirst()) { // Records for selected habit
                    do {
                        int d = cr.getInt(cr.getColumnIndex("date"));
                        String v = cr.getString(cr.getColumnIndex("value"));
                        // For example a record dated monthStartDate + 4 lands in row 4, the fifth
                        // day, replacing the "" or null set above.
                        mRecords[d - monthStartDate][i] = v;
                    } while (cr.moveToNext());
                }
                cr.close();
            }
        }
        c.close();
        database.close();
    }
    
    /** Array adapter for mListView(records) */
    private class RecordArrayAdapter extends BaseAdapter {
        
        /**
         * Selects which block of mColumnsPerPage habit columns this list shows.
         */
        private int mPage;
        
        /**
         * page selects which block of mColumnsPerPage habit columns this list draws.
         */
        public RecordArrayAdapter(int page) {
            mPage = page;
        }

        @Override
        public int getCount() {
            // One row per day of the month, or no rows when no month has been loaded.
            return mRecords == null ? 0 : mRecords.length;
        }

        @Override
        public String[] getItem(int position) {
            return mRecords[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public boolean isEnabled(int position){
            // Returning false for every row makes the table read-only, with no click or selection
            // feedback.
            return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused; the row
            // layout's first child is the day label, and the habit cells are appended after it.
            LinearLayout ll = (LinearLayout)mInflater.inflate(R.layout.item_record, parent, false);

            // Background color for alternate row
            if(position % 2 == 1) { 
                // Odd positions, i.e. days 2, 4, 6 and so on, get the shaded background.
                ll.setBackgroundColor(getResources().getColor(R.color.color_record_background));
            }

            TextView tv = (TextView)ll.getChildAt(0);
            tv.setText(UtilDate.makeDayString(UtilDate.getCalendar(mYear, mMonth, position + 1), getResources().getConfiguration().locale));

            // Record columns shown on this page
            int startColumnIdx = mColumnsPerPage * mPage;
            // Page 1 with 3 columns per page covers habits 3, 4 and 5, matching the header cells
            // built in instantiateItem.
            View[] vs = new View[mColumnsPerPage];
            for (int i = 0; i < mColumnsPerPage; i++) {
                int recordColumnIdx = startColumnIdx + i;
                // Columns past the last habit and null cells still get an empty TextView, so every
                // row keeps mColumnsPerPage equally sized cells aligned with the header.
                if (recordColumnIdx < mRecords[0].length && mRecords[position][recordColumnIdx] != null) {
                    // Boolean habits show the true icon only for "1"; anything else, including an
                    // unrecorded "", shows the false icon.
                    if (mHabits[recordColumnIdx].mType == Habit.TYPE_BOOL) {
                        vs[i] = new ImageView(RecordActivity.this);
                        ((ImageView)vs[i]).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if(mRecords[position][recordColumnIdx].equals("1")) {
                            ((ImageView)vs[i]).setImageResource(R.drawable.ic_bool_true);
                        } else {
                            ((ImageView)vs[i]).setImageResource(R.drawable.ic_bool_false);
                        }
                    } else if (mHabits[recordColumnIdx].mType == Habit.TYPE_FIVE) {
                        // Five-level habits map "1" through "5" to their icons; any other value,
                        // including "", shows the level-0 icon.
                        vs[i] = new ImageView(RecordActivity.this);
                        ((ImageView)vs[i]).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if (mRecords[position][recordColumnIdx].equals("1")) {
                            ((ImageView) vs[i]).setImageResource(R.drawable.ic_five_1);
                        } else if (mRecords[position][recordColumnIdx].equals("2")) {
                            ((ImageView) vs[i]).setImageResource(R.drawable.ic_five_2);
                        } else if (mRecords[position][recordColumnIdx].equals("3")) {
                            ((ImageView) vs[i]).setImageResource(R.drawable.ic_five_3);
                        } else if (mRecords[position][recordColumnIdx].equals("4")) {
                            ((ImageView) vs[i]).setImageResource(R.drawable.ic_five_4);
                        } else if (mRecords[position][recordColumnIdx].equals("5")) {
                            ((ImageView) vs[i]).setImageResource(R.drawable.ic_five_5);
                        } else {
                            ((ImageView) vs[i]).setImageResource(R.drawable.ic_five_0);
                        }
                    } else { //(int, double or string or no record data)
                        String s = mRecords[position][recordColumnIdx];
                        // Empty text, and a zero for decimal or integer habits, show the "not
                        // done" icon instead of text; the parse calls throw NumberFormatException
                        // if such a stored value is not numeric.
                        if(s.equals("") || (mHabits[recordColumnIdx].mType == Habit.TYPE_DECIMAL && Double.parseDouble(s) == 0) ||
                            (mHabits[recordColumnIdx].mType == Habit.TYPE_INT && Integer.parseInt(s) == 0)) {
                            vs[i] = new ImageView(RecordActivity.this);
                            ((ImageView)vs[i]).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            ((ImageView)vs[i]).setImageResource(R.drawable.ic_text_not);
                        } else {
                            vs[i] = new TextView(RecordActivity.this);
                            ((TextView)vs[i]).setText(mRecords[position][recordColumnIdx]);
                            ((TextView)vs[i]).setGravity(Gravity.CENTER);
                            ((TextView)vs[i]).setTextAppearance(RecordActivity.this, R.style.FontSmallNormal);
                        }
                    }
                } else {    //void record data
                    vs[i] = new TextView(RecordActivity.this);
                }
                
                // Zero width with weight 1 splits the row evenly among the cells, using the same
                // margins as the header cells so columns line up.
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                
                int columnHorizontalMargin = getResources().getDimensionPixelSize(R.dimen.record_column_horizontal_margin);
                layoutParams.setMargins(columnHorizontalMargin, 0, columnHorizontalMargin, 0);
                layoutParams.gravity = Gravity.CENTER;
                vs[i].setLayoutParams(layoutParams);

                ll.addView(vs[i]);
            }
            
            return ll;
        }
    }
    
    /** Pager adapter for mViewPager(records) */
    private class RecordPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            int ret = 0;
            if (mHabits != null) {
                // Ceiling division of habits by columns per page: 7 habits at 3 per page give 6 /
                // 3 + 1 = 3 pages, 3 habits give 1, and a null mHabits gives 0.
                ret = (mHabits.length - 1) / mColumnsPerPage + 1;
                if (ret < 0) ret = 0;
            }
            return ret;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
            // pages after a month change instead of keeping stale lists.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a header row of habit names followed by a ListView of day rows for
            // the same column block.
            View rootView = mInflater.inflate(R.layout.fragment_record, container, false);
            int startColumnIdx = mColumnsPerPage * position;

            // Habit Names
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            
            Resources resources = getResources();
            
            int columnHorizontalMargin = resources.getDimensionPixelSize(R.dimen.record_column_horizontal_margin);
            layoutParams.setMargins(columnHorizontalMargin, 0, columnHorizontalMargin, 0);
            
            int verticalPadding = resources.getDimensionPixelSize(R.dimen.record_title_row_vertical_padding);
            int horizontalPadding = resources.getDimensionPixelSize(R.dimen.record_title_row_horizontal_padding);

            LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.linearLayout_first_row);
            TextView[] tvs = new TextView[mColumnsPerPage];
            for (int i = 0; i < mColumnsPerPage; i++) {
                tvs[i] = new TextView(RecordActivity.this);
                // One LayoutParams object is shared by all header cells, so they all take the same
                // weight and margins.
                tvs[i].setLayoutParams(layoutParams);
                tvs[i].setEllipsize(TextUtils.TruncateAt.END);
                tvs[i].setSingleLine();
                tvs[i].setTextAppearance(RecordActivity.this, R.style.FontSmallBlack);
                tvs[i].setGravity(Gravity.CENTER);
                tvs[i].setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

                int recordColumnIdx = startColumnIdx + i;
                // Header cells beyond the last habit stay blank, with no title or colour, keeping
                // the column grid intact.
                if (recordColumnIdx < mHabits.length) {
                    tvs[i].setBackgroundColor(mHabits[recordColumnIdx].mColor);
                    tvs[i].setText(mHabits[recordColumnIdx].mTitle);
                }

                ll.addView(tvs[i]);
            }

            // Set record lists to LinearLayout
            ListView listView = (ListView)rootView.findViewById(R.id.listView_record);
            // The page index is handed to the list adapter so it draws the same column block as
            // this header.
            listView.setAdapter(new RecordArrayAdapter(position));
            
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the root view returned by instantiateItem, so the cast assumes
            // fragment_record's root is a LinearLayout.
            container.removeView((LinearLayout)object);
        }
    }
}
