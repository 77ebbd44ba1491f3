/*
 * Robolectric tests for the daily record screen and the database calls behind it. Each test seeds
 * habits and records through the shared EzHabitDatabase and starts DailyActivity with start. It
 * then reads the shown day through the page, rows, value and title helpers. Values typed into row
 * widgets are checked with stored, which reads them back from the database after the screen
 * pauses, swipes, opens another screen or deletes a row. Drag tests go through dragRowTo, where
 * the long click must start a drag before any drag event is dispatched.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EzHabitDatabase db = new EzHabitDatabase(context);
    /**
     * Packed date for the current day. Tests add or subtract whole numbers from it to get
     * neighbouring days, as in today - 1 for the page a backward swipe shows.
     */
    private final int today = UtilDate.packIntDate();

    /**
     * Seeds a habit that started ten days ago, never ends, and uses mask 0x7f, which is all seven
     * weekday bits (other tests clear single bits from it). Its colour is Habit.COLORS[type]. Rows
     * are shown in rising priority: here the habit with priority 10 comes first and the one with
     * 50 comes last.
     */
    private long habit(String title, int type, double priority) {
        return db.insertHabit(title, (byte) type, Habit.COLORS[type], priority, today - 10, UtilDate.INF_DATE, (byte) 0x7f);
    }

    /**
     * setup runs create, start, resume and visible. Idling the main looper afterwards lets
     * anything posted during setup finish before the test reads views.
     */
    private ActivityController<DailyActivity> start(Intent intent) {
        ActivityController<DailyActivity> c = Robolectric.buildActivity(DailyActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * The pager holds neighbouring pages as children, so child order is not relied on. The child
     * tagged 1, the page for the shown date, is matched instead.
     */
    private static View page(DailyActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((Integer) pager.getChildAt(i).getTag()) == 1) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no middle page");
    }

    private static LinearLayout rows(DailyActivity a) {
        return (LinearLayout) page(a).findViewById(R.id.linearLayout_record);
    }

    /**
     * The widget class depends on the habit type, as the first test's casts show: CheckBox for
     * type 0, Spinner for type 1, EditText for types 2 to 4.
     */
    private static View value(DailyActivity a, int row) {
        return rows(a).getChildAt(row).findViewById(R.id.my_daily_view_value_id);
    }

    private static String title(DailyActivity a, int row) {
        return ((TextView) rows(a).getChildAt(row).findViewById(R.id.textView_title)).getText().toString();
    }

    /**
     * Returns the stored values in the same order as ids. An entry is null where no record exists
     * for that date.
     */
    private String[] stored(int date, long... ids) {
        ArrayList<Long> list = new ArrayList<Long>();
        for (long id : ids) {
            list.add(id);
        }
        return db.fetchDailyRecord(date, list).toArray(new String[0]);
    }

    private static DragEvent drag(int action) {
        // Carries the clip data of the last drag started through the window manager, so the app's
        // drop handling sees the payload that the long click attached.
        return DragEvent.obtain(action, 0, 0, 0, 0, 0, null, null, ShadowWindowManagerGlobal.getLastDragClipData(), null, null, false);
    }

    /** Long-presses a row, then drops it on the target through the app's own drag listeners. */
    private static void dragRowTo(DailyActivity a, int row, View target) {
        // The long click starts the drag and shows the edit/remove bar. The assertion checks this
        // before any drag event is sent.
        rows(a).getChildAt(row).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout_drag_buttons).getVisibility());
        // DRAG_STARTED goes through the decor view so listeners across the tree see the drag
        // begin. The drop then goes only to the target view.
        a.getWindow().getDecorView().dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
    }

    @Test
    public void dailyRecordShowsDueHabitsAndKeepsValuesAfterStop() {
        long check = habit("check", 0, 10);
        long five = habit("five", 1, 20);
        long number = habit("number", 2, 30);
        long decimal = habit("decimal", 3, 40);
        long text = habit("text", 4, 50);
        // This habit ended yesterday, so it is not due today. It must not be counted among the
        // five rows.
        db.insertHabit("ended", (byte) 0, 0, 5, today - 10, today - 1, (byte) 0x7f);
        ActivityController<DailyActivity> c = start(null);
        DailyActivity a = c.get();
        assertEquals(UtilDate.makeDateString(today, a.getResources().getConfiguration().locale), a.getTitle().toString());
        // A fresh database shows the first-run message. The second start below checks that the
        // message does not appear again.
        assertEquals(a.getString(R.string.msg_first_run),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(5, rows(a).getChildCount());
        assertEquals("check", title(a, 0));
        assertEquals("text", title(a, 4));
        View color = rows(a).getChildAt(1).findViewById(R.id.textView_color);
        assertEquals(Habit.COLORS[1], ((ColorDrawable) color.getBackground()).getColor());
        ((CheckBox) value(a, 0)).setChecked(true);
        ((Spinner) value(a, 1)).setSelection(3);
        ((EditText) value(a, 2)).setText("42");
        ((EditText) value(a, 3)).setText("1.5");
        ((EditText) value(a, 4)).setText("hi");
        // Pausing and stopping saves the row values as strings: a checked box as "1", the spinner
        // position as "3", and text fields as typed.
        c.pause().stop();
        assertEquals(Arrays.asList("1", "3", "42", "1.5", "hi"), Arrays.asList(stored(today, check, five, number, decimal, text)));

        ShadowAlertDialog.reset();
        DailyActivity again = start(null).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(((CheckBox) value(again, 0)).isChecked());
        assertEquals(3, ((Spinner) value(again, 1)).getSelectedItemPosition());
        assertEquals("1.5", ((EditText) value(again, 3)).getText().toString());
    }

    @Test
    public void valuesAreSavedByTypeWhenLeavingThroughTheMenu() {
        long big = habit("big", 2, 10);
        long empty = habit("empty", 2, 20);
        long decimal = habit("decimal", 3, 30);
        long text = habit("text", 4, 40);
        DailyActivity a = start(null).get();
        ((EditText) value(a, 0)).setText("99999999999");
        ((EditText) value(a, 2)).setText("1.2.3");
        // Leaving through the menu saves first. The eleven-digit number raises the too-large toast
        // and is stored as 0, the untouched number field also becomes 0, the malformed decimal
        // becomes 0.0, and empty text stays "".
        shadowOf(a).clickMenuItem(R.id.action_habit);
        assertEquals(a.getString(R.string.msg_too_large_number), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("0", "0", "0.0", ""), Arrays.asList(stored(today, big, empty, decimal, text)));
        assertEquals(HabitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensEachScreen() {
        DailyActivity a = start(null).get();
        // items and screens are parallel arrays: clicking items[i] must start screens[i].
        int[] items = {R.id.action_new, R.id.action_habit, R.id.action_monthly, R.id.action_record, R.id.action_settings};
        Class<?>[] screens = {NewHabitActivity.class, HabitActivity.class, MonthlyActivity.class, RecordActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void swipingMovesADaySavingTheDayLeftAndNeverWritingTheFuture() {
        // Due only today: its start and end are both today, and its mask holds only today's
        // weekday bit.
        long weekday = db.insertHabit("only today", (byte) 2, 0, 10, today, today, UtilDate.getDayOfWeekInFlag(today));
        DailyActivity a = start(null).get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        ((EditText) value(a, 0)).setText("7");
        // With true the pager moves back one day, as the title check shows. The value typed today
        // is saved on the way out.
        Swipe.swipe(pager, true);
        assertEquals(UtilDate.makeDateString(today - 1, a.getResources().getConfiguration().locale), a.getTitle().toString());
        assertEquals("7", stored(today, weekday)[0]);
        // Yesterday has no due habit, so the empty-list note is shown.
        assertEquals(0, rows(a).getChildCount());
        assertEquals(View.VISIBLE, page(a).findViewById(R.id.textView_empty_list).getVisibility());
        // Two forward swipes from yesterday land on tomorrow, where the future note is shown.
        Swipe.swipe(pager, false);
        Swipe.swipe(pager, false);
        assertEquals(UtilDate.makeDateString(today + 1, a.getResources().getConfiguration().locale), a.getTitle().toString());
        assertEquals(View.VISIBLE, page(a).findViewById(R.id.textView_future).getVisibility());

        long future = habit("future", 2, 20);
        // EXTRA_DATE opens the screen directly on tomorrow. Its field is disabled, and text set
        // from code is still not written when the screen is left.
        DailyActivity tomorrow = start(new Intent(context, DailyActivity.class).putExtra(DailyActivity.EXTRA_DATE, today + 1)).get();
        assertEquals(UtilDate.makeDateString(today + 1, a.getResources().getConfiguration().locale), tomorrow.getTitle().toString());
        EditText input = (EditText) value(tomorrow, 0);
        assertFalse(input.isEnabled());
        input.setText("5");
        shadowOf(tomorrow).clickMenuItem(R.id.action_monthly);
        assertNull(stored(today + 1, future)[0]);
    }

    @Test
    public void aSwipeDraggedBackBeforeItSettlesKeepsTheDayAndItsNeighboursValues() {
        long id = habit("pages", 2, 10);
        db.insertRecord(today, id, "5");
        db.insertRecord(today - 1, id, "2");
        DailyActivity a = start(null).get();
        // swipeAndReturn is a partial swipe that is dragged back. The title, yesterday's stored
        // "2" and today's shown "5" must all stay unchanged.
        Swipe.swipeAndReturn((ViewPager) a.findViewById(R.id.pager), true);
        assertEquals(UtilDate.makeDateString(today, a.getResources().getConfiguration().locale), a.getTitle().toString());
        assertEquals("2", stored(today - 1, id)[0]);
        assertEquals("5", ((EditText) value(a, 0)).getText().toString());
    }

    @Test
    public void droppingARowOnAnotherMovesItToTheMidpointPriority() {
        // A, B and C have priorities 25, 50 and 75. Dragging row 0 onto row 2 places A just above
        // C, at the midpoint of B and C: (50 + 75) / 2 = 62.5. B's own priority stays 50.
        habit("A", 0, 25);
        long b = habit("B", 0, 50);
        habit("C", 0, 75);
        DailyActivity a = start(null).get();
        dragRowTo(a, 0, rows(a).getChildAt(2));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.linearLayout_drag_buttons).getVisibility());
        assertEquals(Arrays.asList("B", "A", "C"), Arrays.asList(title(a, 0), title(a, 1), title(a, 2)));
        // fetchHabit is read here in priority order, so position 1 is A after the move.
        Cursor moved = db.fetchHabit();
        moved.moveToPosition(1);
        assertEquals(62.5, moved.getDouble(moved.getColumnIndex("priority")), 1e-9);
        // A second start reads the order from the database, which shows the new priority was
        // persisted.
        DailyActivity again = start(null).get();
        assertEquals(Arrays.asList("B", "A", "C"), Arrays.asList(title(again, 0), title(again, 1), title(again, 2)));
        assertEquals(50, priorityOf(b), 1e-9);
    }

    private double priorityOf(long id) {
        // Assumes the id exists; moveToFirst is not checked.
        Cursor c = db.fetchHabit(id);
        c.moveToFirst();
        return c.getDouble(c.getColumnIndex("priority"));
    }

    @Test
    public void droppingOnEditOpensTheHabitAndOnDeleteRemovesItAfterAsking() {
        long id = habit("habit", 0, 50);
        db.insertRecord(today - 1, id, "1");
        DailyActivity a = start(null).get();
        // Dropping on the edit target opens NewHabitActivity with the row's id in the habitid
        // extra.
        dragRowTo(a, 0, a.findViewById(R.id.textView_drag_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(NewHabitActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("habitid", -1));

        // The remove target only asks first. Confirming deletes the habit and its records, so
        // yesterday's record reads back as null and the list empties.
        dragRowTo(a, 0, a.findViewById(R.id.textView_drag_remove));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_delete_ok), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.fetchHabit().getCount());
        assertNull(stored(today - 1, id)[0]);
        assertEquals(0, rows(a).getChildCount());
    }

    @Test
    public void deletingByDragKeepsAValueTypedOnAnotherRow() {
        // The row typed as 35 replaces the stored 20. Deleting the other row must save that value
        // before the list is rebuilt, without leaving the screen.
        long pages = habit("Pages read", 2, 10);
        habit("gone", 0, 20);
        db.insertRecord(today, pages, "20");
        DailyActivity a = start(null).get();
        ((EditText) value(a, 0)).setText("35");
        dragRowTo(a, 1, a.findViewById(R.id.textView_drag_remove));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("35", stored(today, pages)[0]);
        assertEquals(1, rows(a).getChildCount());
        assertEquals("35", ((EditText) value(a, 0)).getText().toString());
    }

    @Test
    public void draggingAtTheBottomEdgeScrollsOnTheUiThreadUntilTheDragEnds() throws Exception {
        // Twenty rows make the list taller than the scroll view, so there is room to scroll.
        for (int i = 0; i < 20; i++) {
            habit("h" + i, 0, i + 1);
        }
        DailyActivity a = start(null).get();
        ScrollView scroll = (ScrollView) page(a).findViewById(R.id.scrollView_record);
        // The scroll view's drag listener is read from View's internal listener holder by
        // reflection.
        View.OnDragListener edges = ReflectionHelpers.getField(ReflectionHelpers.getField(scroll, "mListenerInfo"), "mOnDragListener");
        // A location one pixel above the bottom edge asks for downward scrolling.
        edges.onDrag(scroll, DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, 0, scroll.getHeight() - 1, 0, 0, 0, null, null, null, null, null, false));
        // After real time passes with the looper not run, scrollY is still 0: the scroll is only
        // applied when the main looper runs.
        Thread.sleep(200);
        assertEquals(0, scroll.getScrollY());
        ShadowLooper.idleMainLooper();
        assertTrue(scroll.getScrollY() > 0);
        // After DRAG_ENDED, sleeping and idling again must leave scrollY where it stopped.
        edges.onDrag(scroll, drag(DragEvent.ACTION_DRAG_ENDED));
        ShadowLooper.idleMainLooper();
        int stopped = scroll.getScrollY();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(stopped, scroll.getScrollY());
    }

    @Test
    public void fetchDailyHabitKeepsRangeEndsAndWeekdayBits() {
        byte day = UtilDate.getDayOfWeekInFlag(today);
        // Start and end dates equal to today are both included. A range that ended yesterday, one
        // starting tomorrow, and a mask missing today's bit are all excluded. The two kept rows
        // come back in priority order, 10 then 20.
        db.insertHabit("ends today", (byte) 0, 0, 10, today - 5, today, day);
        db.insertHabit("starts today", (byte) 0, 0, 20, today, today + 5, day);
        db.insertHabit("ended", (byte) 0, 0, 30, today - 5, today - 1, day);
        db.insertHabit("not started", (byte) 0, 0, 40, today + 1, today + 5, day);
        db.insertHabit("other days", (byte) 0, 0, 50, today - 5, today + 5, (byte) (0x7f & ~day));
        Cursor c = db.fetchDailyHabit(today);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("ends today", c.getString(c.getColumnIndex("title")));
        c.moveToNext();
        assertEquals("starts today", c.getString(c.getColumnIndex("title")));
    }

    @Test
    public void updateDailyRecordInsertsUpdatesInPlaceAndSkipsNull() {
        long a = habit("a", 2, 10);
        long b = habit("b", 2, 20);
        // The first call inserts "1" for a and skips b's null. The second overwrites a with "2"
        // and stores "" for b, so an empty string counts as a value where null does not.
        db.updateDailyRecord(today, new ArrayList<Long>(Arrays.asList(a, b)), new ArrayList<String>(Arrays.asList("1", null)));
        db.updateDailyRecord(today, new ArrayList<Long>(Arrays.asList(a, b)), new ArrayList<String>(Arrays.asList("2", "")));
        assertEquals(Arrays.asList("2", ""), Arrays.asList(stored(today, a, b)));
        Calendar month = UtilDate.unpackIntDate(today);
        // Only one row for a this month shows the second write updated the row in place instead of
        // adding one.
        assertEquals(1, db.fetchRecordRecord(a, month.get(Calendar.YEAR), month.get(Calendar.MONTH)).getCount());
    }

    @Test
    public void updatePriorityTakesTheMidpointOfItsNeighbours() {
        // -1 means no neighbour on that side. The expected values work out as (0 + 20) / 2 = 10,
        // (40 + 100) / 2 = 70, and then (10 + 40) / 2 = 25 between c and b.
        long a = habit("a", 0, 20);
        long b = habit("b", 0, 40);
        long c = habit("c", 0, 60);
        db.updatePriority(c, -1, a);
        assertEquals(10, priorityOf(c), 1e-9);
        db.updatePriority(a, b, -1);
        assertEquals(70, priorityOf(a), 1e-9);
        db.updatePriority(a, c, b);
        assertEquals(25, priorityOf(a), 1e-9);
    }
}
