/*
 * Tests for the habit list screen. Each card shows a habit's title, type, date range, weekdays and
 * most recent record, plus week-by-week frequency and average bar graphs. Habits and records are
 * seeded through the shared database, HabitActivity is started, and cards are read as ListView
 * children. Bar values come from the graph's private bar list by reflection. Other tests check the
 * edit and delete buttons, the empty note, and the weeks-for-statistics setting read from
 * SettingsActivity preferences.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HabitActivityTest {
    private final EzHabitDatabase db = new EzHabitDatabase(RuntimeEnvironment.getApplication());
    /**
     * Packed date for the current day. Records are placed relative to it, or relative to the start
     * of the four-week window.
     */
    private final int today = UtilDate.packIntDate();
    private final Locale locale = Locale.getDefault();

    private static HabitActivity start() {
        HabitActivity a = Robolectric.buildActivity(HabitActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static View card(HabitActivity a, int position) {
        // Only cards that the ListView has laid out as children can be read this way.
        return ((ListView) a.findViewById(R.id.listView_habit)).getChildAt(position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static ArrayList<MyBarGraphView.BarInfo> bars(View card, int graph) {
        // Reads the graph's private bar list by reflection. Each entry is one week's bar.
        return ReflectionHelpers.getField(card.findViewById(graph), "mBarInfos");
    }

    @Test
    public void listShowsEachHabitWithItsRecordsAndGraphs() {
        // Start date of the four-week statistics window. first to first + 4 all fall in its first
        // week, the first bar.
        int first = UtilDate.getRecentWeekStartAndEndDate(4)[0];
        long check = db.insertHabit("Stretch", (byte) 0, Habit.COLORS[1], 10, first, UtilDate.INF_DATE, (byte) 0x7c);
        long count = db.insertHabit("Push-ups", (byte) 2, Habit.COLORS[2], 20, first, today + 30, (byte) 0x41);
        db.insertRecord(first + 1, check, "1");
        db.insertRecord(first, count, "3");
        db.insertRecord(first + 2, count, "5");
        db.insertRecord(first + 3, count, "");
        db.insertRecord(first + 4, count, "0");
        HabitActivity a = start();

        View stretch = card(a, 0);
        assertEquals("Stretch", text(stretch, R.id.textView_title));
        // A check habit shows "start -" when it never ends, and the success text with the date of
        // its latest "1". It has no average graph, and its first frequency bar is 1 for its one
        // done day.
        assertEquals(a.getResources().getStringArray(R.array.array_habit_type)[0], text(stretch, R.id.textView_type));
        assertEquals(UtilDate.makeDateString(first, locale) + " -", text(stretch, R.id.textView_date));
        assertEquals(UtilDate.makeDayOfWeekString((byte) 0x7c), text(stretch, R.id.textView_day_of_week));
        assertEquals(a.getString(R.string.text_habit_success) + " (" + UtilDate.makeDateString(first + 1, locale) + ")",
                text(stretch, R.id.textView_recent_record));
        assertEquals(View.GONE, stretch.findViewById(R.id.myBarGraphView_average).getVisibility());
        assertEquals(4, bars(stretch, R.id.myBarGraphView_frequency).size());
        assertEquals(1f, bars(stretch, R.id.myBarGraphView_frequency).get(0).value, 0);

        // Push-ups: of 3, 5, "" and 0 in week one, only 3 and 5 count as done, so the frequency is
        // 2. The average is (3 + 5) / 7 = 8/7. The recent record is the 5, as later empty and zero
        // values are skipped.
        View pushUps = card(a, 1);
        assertEquals(UtilDate.makeDateString(first, locale) + " - " + UtilDate.makeDateString(today + 30, locale),
                text(pushUps, R.id.textView_date));
        assertEquals("5 (" + UtilDate.makeDateString(first + 2, locale) + ")", text(pushUps, R.id.textView_recent_record));
        assertEquals(2f, bars(pushUps, R.id.myBarGraphView_frequency).get(0).value, 0);
        assertEquals(0f, bars(pushUps, R.id.myBarGraphView_frequency).get(1).value, 0);
        assertEquals(8f / 7, bars(pushUps, R.id.myBarGraphView_average).get(0).value, 1e-6);
        assertEquals(View.VISIBLE, pushUps.findViewById(R.id.myBarGraphView_average).getVisibility());
        // Drawing the card into a bitmap checks that it renders with both graphs filled without
        // throwing.
        Bitmap bitmap = Bitmap.createBitmap(pushUps.getWidth(), pushUps.getHeight(), Bitmap.Config.ARGB_8888);
        pushUps.draw(new Canvas(bitmap));

        // The card's edit button opens NewHabitActivity with this habit's id.
        pushUps.findViewById(R.id.button_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(NewHabitActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(count, edit.getLongExtra("habitid", -1));
    }

    @Test
    public void aHabitWithOnlyEmptyOrZeroRecordsHasNoRecentRecord() {
        long id = db.insertHabit("Read", (byte) 2, 0, 10, today - 30, UtilDate.INF_DATE, (byte) 0x7f);
        // Neither the empty value nor "0" counts as a recent record, so the no-record message is
        // shown.
        db.insertRecord(today - 1, id, "");
        db.insertRecord(today, id, "0");
        HabitActivity a = start();
        assertEquals(a.getString(R.string.msg_no_recent_record), text(card(a, 0), R.id.textView_recent_record));
    }

    @Test
    public void anEmptyDecimalDayIsNoRecord() {
        int first = UtilDate.getRecentWeekStartAndEndDate(4)[0];
        long id = db.insertHabit("Weight (kg)", (byte) 3, 0, 10, first, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertRecord(first, id, "72.5");
        // For a decimal habit "0.0" is treated like no record. Only 72.5 is the recent record and
        // counts in the frequency.
        db.insertRecord(first + 1, id, "0.0");
        db.insertRecord(first + 2, id, "0.0");
        View weight = card(start(), 0);
        assertEquals("72.5 (" + UtilDate.makeDateString(first, locale) + ")", text(weight, R.id.textView_recent_record));
        assertEquals(1f, bars(weight, R.id.myBarGraphView_frequency).get(0).value, 0);
    }

    @Test
    public void aBarGraphDrawsBeforeItsBarsAndWithoutATitle() {
        // No assertion: the test passes if drawing with no bars and no title, and then with two
        // bars, does not throw.
        MyBarGraphView graph = new MyBarGraphView(RuntimeEnvironment.getApplication(), null);
        graph.layout(0, 0, 200, 60);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        graph.addBarInfo("W1", 1);
        graph.addBarInfo("W2", 2);
        graph.draw(canvas);
    }

    @Test
    public void weeksForStatisticsSetInSettingsChangeTheNumberOfBars() {
        db.insertHabit("Walk", (byte) 1, 0, 10, today - 30, UtilDate.INF_DATE, (byte) 0x7f);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference(settings.getString(R.string.pref_numWeeksStat_key))).setValue("2");
        View walk = card(start(), 0);
        assertEquals(2, bars(walk, R.id.myBarGraphView_frequency).size());
        assertEquals(2, bars(walk, R.id.myBarGraphView_average).size());
    }

    @Test
    public void deleteAsksThenRemovesTheHabitAndShowsTheEmptyNote() {
        long id = db.insertHabit("Run", (byte) 0, 0, 10, today, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertRecord(today, id, "1");
        HabitActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.textView_empty_habit).getVisibility());
        // The delete button only asks first. Confirming removes the habit and its record, so the
        // range query returns an empty string, and the empty-list note becomes visible.
        card(a, 0).findViewById(R.id.button_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_delete_ok), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.fetchHabit().getCount());
        assertEquals(0, db.fetchHabitRecord(id, today, today)[0].length());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_empty_habit).getVisibility());
    }
}
