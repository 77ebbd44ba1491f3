/*
 * Tests for the monthly screen. A ViewPager holds the previous, shown and next months, and each
 * page has a habit list with frequency and average columns over a calendar view. Tests seed habits
 * and records, start MonthlyActivity, and find pages by the tag on each page's list. They tap rows
 * to select a habit for the calendar, read calendar internals by reflection, and touch calendar
 * cells to open DailyActivity on that date. Swipe tests check the title moves by one month only on
 * a full swipe.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MonthlyActivityTest {
    private final EzHabitDatabase db = new EzHabitDatabase(RuntimeEnvironment.getApplication());
    private final int today = UtilDate.packIntDate();

    private static MonthlyActivity start() {
        MonthlyActivity a = Robolectric.buildActivity(MonthlyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The page at a pager position: 0 the previous month, 1 the shown one, 2 the next. */
    private static View page(MonthlyActivity a, int position) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The position tag sits on each page's ListView, not on the page itself. It is
            // compared with equals against the boxed position.
            if (page.findViewById(R.id.listView_monthly).getTag().equals(position)) {
                return page;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static String text(View page, int row, int id) {
        ListView list = (ListView) page.findViewById(R.id.listView_monthly);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void tapRow(View page, int row) {
        ListView list = (ListView) page.findViewById(R.id.listView_monthly);
        // Goes through the list's item-click path with the row's view and position, as a user tap
        // would.
        list.performItemClick(list.getChildAt(row), row, 0);
    }

    private static int firstOfMonth(int date, int months) {
        // The day is set to 1 before months are added, so the result is always the first of the
        // target month. For example, months = -1 gives the first of the previous month.
        Calendar c = UtilDate.unpackIntDate(date);
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, months);
        return UtilDate.packIntDate(c);
    }

    @Test
    public void monthShowsHabitsHighlightsARowAndOpensATappedDay() {
        long note = db.insertHabit("Journal", (byte) 4, Habit.COLORS[3], 10, today, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertHabit("Floss", (byte) 0, Habit.COLORS[4], 20, today, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertRecord(today, note, "calm");
        // The record dated tomorrow is ignored. Journal shows 100% from today alone, and its
        // average column shows today's text "calm".
        db.insertRecord(today + 1, note, "later");
        MonthlyActivity a = start();
        assertEquals(UtilDate.makeMonthString(today, Locale.getDefault()), a.getTitle().toString());
        View page = page(a, 1);
        ListView list = (ListView) page.findViewById(R.id.listView_monthly);
        assertEquals(Habit.COLORS[3], ((ColorDrawable) list.getChildAt(0).findViewById(R.id.textView_color).getBackground()).getColor());
        assertEquals("Journal", text(page, 0, R.id.textView_title));
        assertEquals("100%", text(page, 0, R.id.textView_frequency));
        assertEquals("calm", text(page, 0, R.id.textView_average));
        // A check habit with no record shows 0%, and its average column is hidden.
        assertEquals("0%", text(page, 1, R.id.textView_frequency));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.textView_average).getVisibility());

        MyCalendarView calendar = (MyCalendarView) page.findViewById(R.id.myCalendarView_monthly);
        Canvas canvas = new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888));
        calendar.draw(canvas);
        // Tapping a row highlights it and points the calendar's value index at that row. Tapping
        // it again clears the highlight and resets the index to -1.
        tapRow(page, 1);
        assertEquals(a.getResources().getColor(R.color.color_list_item_selected), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(1, (int) ReflectionHelpers.getField(calendar, "mValuesIdx"));
        calendar.draw(canvas);
        tapRow(page, 1);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(-1, (int) ReflectionHelpers.getField(calendar, "mValuesIdx"));

        // Third row, fourth column of the calendar grid. A down and up in its centre opens
        // DailyActivity with that cell's date in the "date" extra.
        Rect cell = ReflectionHelpers.<Rect[][]>getField(calendar, "mRectDates")[2][3];
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY(), 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY(), 0));
        Intent daily = shadowOf(a).getNextStartedActivity();
        assertEquals(DailyActivity.class.getName(), daily.getComponent().getClassName());
        assertEquals(ReflectionHelpers.<int[][]>getField(calendar, "mDates")[2][3], daily.getIntExtra("date", -1));
    }

    @Test
    public void tappingARowBelowANotStartedHabitDrawsThatRowsValues() {
        int first = firstOfMonth(today, 0);
        db.insertHabit("Read", (byte) 2, Habit.COLORS[1], 10, first + 1, UtilDate.INF_DATE, (byte) 0x7f);
        long run = db.insertHabit("Run km", (byte) 3, Habit.COLORS[2], 20, first, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertRecord(first, run, "2.5");
        // "Today" is the 1st, so Read starts later this month whatever the real date is.
        ActivityController<MonthlyActivity> c = Robolectric.buildActivity(MonthlyActivity.class).create();
        // mTodayDate is set after create but before start, so the pages are built as if today were
        // the 1st.
        ReflectionHelpers.setField(c.get(), "mTodayDate", first);
        View page = page(c.start().postCreate(null).resume().visible().get(), 1);
        // Row 1 is Run, under the not-started Read. The calendar's value index must point at Run's
        // data: type 3 and the 2.5 recorded on the 1st.
        tapRow(page, 1);
        MyCalendarView calendar = (MyCalendarView) page.findViewById(R.id.myCalendarView_monthly);
        int idx = ReflectionHelpers.getField(calendar, "mValuesIdx");
        assertEquals(3, (byte) ReflectionHelpers.<List<Byte>>getField(calendar, "mTypeList").get(idx));
        String[][] values = ReflectionHelpers.<List<String[][]>>getField(calendar, "mValuesList").get(idx);
        assertEquals("2.5", Arrays.stream(values).flatMap(Arrays::stream).filter(v -> v != null).findFirst().get());
    }

    @Test
    public void frequencyAndAverageCountScheduledDaysAndTreatZeroAsNotDone() {
        // The habit runs from the 1st to the 10th of last month on every weekday except that of
        // the 2nd. That leaves eight scheduled days, since the 2nd and the 9th are skipped.
        int first = firstOfMonth(today, -1);
        byte skipped = UtilDate.getDayOfWeekInFlag(first + 1);
        long id = db.insertHabit("Squats", (byte) 2, 0, 10, first, first + 9, (byte) (0x7f & ~skipped));
        db.insertRecord(first, id, "4");
        db.insertRecord(first + 1, id, "5");
        db.insertRecord(first + 2, id, "0");
        db.insertRecord(first + 3, id, "2");
        // Only the 1st (4) and the 4th (2) count as done: 2 of 8 is 25%. The 0 adds nothing, and
        // the record on the skipped 2nd and the one after the end are not counted, so the average
        // is (4 + 0 + 2) / 8 = 0.75.
        db.insertRecord(first + 12, id, "9");
        View page = page(start(), 0);
        assertEquals("25%", text(page, 0, R.id.textView_frequency));
        assertEquals(String.format("%.2f", 0.75), text(page, 0, R.id.textView_average));
    }

    @Test
    public void swipingMovesAMonth() {
        MonthlyActivity a = start();
        // With true the pager moves to the previous month.
        Swipe.swipe((ViewPager) a.findViewById(R.id.pager), true);
        assertEquals(UtilDate.makeMonthString(firstOfMonth(today, -1), Locale.getDefault()), a.getTitle().toString());
    }

    @Test
    public void aSwipeDraggedBackBeforeItSettlesKeepsTheMonth() {
        MonthlyActivity a = start();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        Swipe.swipeAndReturn(pager, true);
        assertEquals(UtilDate.makeMonthString(today, Locale.getDefault()), a.getTitle().toString());
        // After the aborted swipe, a full swipe still moves one month, so the pager was left in a
        // working state.
        Swipe.swipe(pager, true);
        assertEquals(UtilDate.makeMonthString(firstOfMonth(today, -1), Locale.getDefault()), a.getTitle().toString());
    }

    @Test
    public void theCalendarGridKeepsEveryWeekOfANewMonthWhateverTheLocale() {
        Locale saved = Locale.getDefault();
        // Germany's locale starts weeks on Monday. The test checks the grid follows the locale's
        // first weekday.
        Locale.setDefault(Locale.GERMANY);
        try {
            MyCalendarView calendar = new MyCalendarView(RuntimeEnvironment.getApplication(), null);
            // The view is laid out while showing February and switched to March without another
            // layout, so March's extra week must still get cells.
            calendar.setYearMonth(2026, Calendar.FEBRUARY);
            calendar.layout(0, 0, 700, 700);
            // Sunday the 1st to Tuesday the 31st spans six weeks that start on Monday.
            calendar.setYearMonth(2026, Calendar.MARCH);
            calendar.draw(new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)));
            // A one-element array lets the lambda store the tapped date.
            int[] tapped = {0};
            calendar.setOnDateClickListener(date -> tapped[0] = date);
            // Sixth row, second column: the Tuesday of the last week, which holds the 31st.
            Rect last = ReflectionHelpers.<Rect[][]>getField(calendar, "mRectDates")[5][1];
            calendar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, last.centerX(), last.centerY(), 0));
            assertEquals(UtilDate.packIntDate(2026, Calendar.MARCH, 31), tapped[0]);
        } finally {
            // Restores the default locale so later tests run with the original one.
            Locale.setDefault(saved);
        }
    }
}
