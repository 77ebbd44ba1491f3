/*
 * Robolectric tests for RecordActivity's month table, which pages habits three columns at a time
 * in a ViewPager and lists one row per day of the month. Tests seed habits through habit() and
 * records through insertRecord, start a fresh activity and read cells straight from the current
 * page's list adapter. They also drive the page buttons and the year/month dialog opened from the
 * home item. page() finds the page on screen, and cell() and icon() turn a day and column into a
 * view and the drawable resource it was made from.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private final EzHabitDatabase db = new EzHabitDatabase(RuntimeEnvironment.getApplication());
    private final int today = UtilDate.packIntDate();
    /**
     * now is today as a Calendar, and first is the packed date of the current month's first day.
     */
    private final Calendar now = UtilDate.unpackIntDate(today);
    private final int first = UtilDate.getMonthStartDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH));

    private static RecordActivity start() {
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // Idling after setup lets work posted during startup run before the test reads the pages.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private long habit(String title, int type) {
        // The type also picks the color and sets the priority, so the habits get ascending
        // priorities in the order they are inserted. Every habit starts on the month's first day
        // and runs on all seven days (0x7f).
        return db.insertHabit(title, (byte) type, Habit.COLORS[type], type, first, UtilDate.INF_DATE, (byte) 0x7f);
    }

    private static View page(RecordActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager lays its pages side by side, so the page on screen is the child whose left
            // edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** The cell of a habit column (0 to 2) on a day of the month, as the page's list builds it. */
    private static View cell(RecordActivity a, int day, int column) {
        ListView list = (ListView) page(a).findViewById(R.id.listView_record);
        // Position 0 is day 1, hence day - 1; a null convertView makes the adapter build a fresh
        // row.
        LinearLayout row = (LinearLayout) list.getAdapter().getView(day - 1, null, list);
        // Habit columns start at child 1, and the header row uses the same offset, so Mood in
        // column 1 is header child 2.
        return row.getChildAt(column + 1);
    }

    private static int icon(View cell) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons compare
        // against R.drawable ids.
        return shadowOf(((ImageView) cell).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(RecordActivity a, int button) {
        return a.findViewById(button).getVisibility();
    }

    @Test
    public void tableShowsTheMonthPagesColumnsAndPicksAnotherMonth() {
        long check = habit("Floss", 0);
        long five = habit("Mood", 1);
        long number = habit("Steps", 2);
        long text = habit("Diary", 4);
        db.insertRecord(today, check, "1");
        db.insertRecord(today, five, "3");
        db.insertRecord(today, number, "0");
        db.insertRecord(today, text, "good");
        int day = now.get(Calendar.DATE);
        // On the 1st the first of the month is today, so the separate record and its checks apply
        // only on later days.
        if (day > 1) {
            db.insertRecord(first, number, "12");
        }
        RecordActivity a = start();
        assertEquals(UtilDate.makeMonthString(today, Locale.getDefault()), a.getTitle().toString());
        assertEquals(View.GONE, visibility(a, R.id.textView_empty_record));
        LinearLayout header = (LinearLayout) page(a).findViewById(R.id.linearLayout_first_row);
        TextView mood = (TextView) header.getChildAt(2);
        assertEquals("Mood", mood.getText().toString());
        assertEquals(Habit.COLORS[1], ((ColorDrawable) mood.getBackground()).getColor());
        assertEquals(now.getActualMaximum(Calendar.DATE),
                ((ListView) page(a).findViewById(R.id.listView_record)).getAdapter().getCount());
        // Today's records of "1", "3" and "0" show as the checked icon, the five-scale icon 3 and
        // the number habit's no-value icon.
        assertEquals(R.drawable.ic_bool_true, icon(cell(a, day, 0)));
        assertEquals(R.drawable.ic_five_3, icon(cell(a, day, 1)));
        assertEquals(R.drawable.ic_text_not, icon(cell(a, day, 2)));
        if (day > 1) {
            assertEquals("12", ((TextView) cell(a, 1, 2)).getText().toString());
            // A day before today with no record for the check habit shows the false icon.
            assertEquals(R.drawable.ic_bool_false, icon(cell(a, 1, 0)));
        }
        if (day < now.getActualMaximum(Calendar.DATE)) {
            // A day after today shows an empty cell.
            assertEquals("", ((TextView) cell(a, day + 1, 0)).getText().toString());
        }
        // The first page has no left button; the fourth habit puts Diary on a second page.
        assertEquals(View.GONE, visibility(a, R.id.button_left));
        a.findViewById(R.id.button_right).performClick();
        Swipe.settle((ViewPager) a.findViewById(R.id.pager));
        assertEquals(View.VISIBLE, visibility(a, R.id.button_left));
        // The second page is the last one and holds Diary alone, so its second column is empty.
        assertEquals(View.GONE, visibility(a, R.id.button_right));
        assertEquals("good", ((TextView) cell(a, day, 0)).getText().toString());
        assertEquals("", ((TextView) cell(a, day, 1)).getText().toString());

        shadowOf(a).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("yearmonthpicker")).getDialog();
        NumberPicker year = (NumberPicker) dialog.findViewById(R.id.numberPicker_year);
        // The year picker runs from 2000 to the current year.
        assertEquals(2000, year.getMinValue());
        assertEquals(now.get(Calendar.YEAR), year.getMaxValue());
        year.setValue(2010);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker_month)).setValue(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UtilDate.makeMonthString(UtilDate.getCalendar(2010, Calendar.JANUARY, 1), Locale.getDefault()),
                a.getTitle().toString());
        // No habit had started in January 2010, so the empty message shows and there is no next
        // page.
        assertEquals(View.VISIBLE, visibility(a, R.id.textView_empty_record));
        assertEquals(View.GONE, visibility(a, R.id.button_right));
    }

    @Test
    public void theMonthDialogOpensOnALaterMonthOfAnEarlierYear() {
        int lastYear = now.get(Calendar.YEAR) - 1;
        Bundle state = new Bundle();
        state.putInt("year", lastYear);
        state.putInt("month", Calendar.NOVEMBER);
        // The year and month in the bundle reach the activity as saved state, so it opens on
        // November of last year.
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup(state).get();
        // "Today" in January, so November of last year is later in its year than today's month.
        ReflectionHelpers.setField(a, "mTodayDate", UtilDate.packIntDate(lastYear + 1, Calendar.JANUARY, 1));
        shadowOf(a).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("yearmonthpicker")).getDialog();
        // The dialog opens on November (11) rather than cutting the month back to today's January.
        assertEquals(11, ((NumberPicker) dialog.findViewById(R.id.numberPicker_month)).getValue());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UtilDate.makeMonthString(UtilDate.getCalendar(lastYear, Calendar.NOVEMBER, 1), Locale.getDefault()),
                a.getTitle().toString());
    }

    @Test
    public void pageButtonsFollowTheNumberOfHabits() {
        // Each start() builds a new activity. With no habits the empty message shows, one to three
        // habits fit on one page, and a fourth adds a second page with a right button.
        assertEquals(View.VISIBLE, visibility(start(), R.id.textView_empty_record));
        habit("one", 0);
        assertEquals(View.GONE, visibility(start(), R.id.button_right));
        habit("two", 0);
        habit("three", 0);
        assertEquals(View.GONE, visibility(start(), R.id.button_right));
        habit("four", 0);
        RecordActivity a = start();
        assertEquals(View.VISIBLE, visibility(a, R.id.button_right));
        assertEquals(View.GONE, visibility(a, R.id.button_left));
    }
}
