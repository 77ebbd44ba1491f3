/*
 * Robolectric tests that drive NewHabitActivity through its widgets and then read back the rows
 * EzHabitDatabase holds. Each test seeds the database through db, starts the activity with or
 * without a KEY_HABIT_ID extra, and changes the title, type spinner, color dialog, date pickers
 * and weekday toggles. It then clicks the save menu item and checks both the finishing state and
 * the saved columns. The dialog helpers click a button and idle the main looper before looking the
 * fragment up by tag, because the show transaction only commits once the looper runs.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NewHabitActivityTest {
    /**
     * JUnit builds a new test instance per test method, so db and today are created fresh for each
     * test; today is the packed int date that the code under test also stores.
     */
    private final EzHabitDatabase db = new EzHabitDatabase(RuntimeEnvironment.getApplication());
    private final int today = UtilDate.packIntDate();

    /**
     * setup() drives the activity through create, start and resume, so its views and action bar
     * exist when the test reads them.
     */
    private static NewHabitActivity start(Intent intent) {
        return Robolectric.buildActivity(NewHabitActivity.class, intent).setup().get();
    }

    /**
     * Returns the DialogFragment that the click showed, or null if no fragment carries the tag.
     */
    private static DialogFragment open(NewHabitActivity a, int button, String tag) {
        a.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the date picker behind the button and picks the packed date in it. */
    private static void pickDate(NewHabitActivity a, int button, int date) {
        // The cast relies on the "datepicker" fragment building a DatePickerDialog.
        DatePickerDialog dialog = (DatePickerDialog) open(a, button, "datepicker").getDialog();
        Calendar c = UtilDate.unpackIntDate(date);
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so the three fields pass
        // straight through.
        dialog.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The positive button fires the date-set callback; idling afterwards lets any work it
        // posts update the button text.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(NewHabitActivity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    private String date(NewHabitActivity a, int date) {
        // Formats with the activity's own locale, so the string matches what the button shows.
        return UtilDate.makeDateString(date, a.getResources().getConfiguration().locale);
    }

    private static Cursor row(Cursor c) {
        // Fails the test on an empty cursor and leaves it on its first row for reading.
        assertTrue(c.moveToFirst());
        return c;
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    private static double real(Cursor c, String column) {
        return c.getDouble(c.getColumnIndex(column));
    }

    @Test
    public void newHabitIsSavedWithItsChoicesAtTheNextPriority() {
        // A habit at priority 40 already exists, and with it the new habit is expected to be saved
        // at priority 70.
        db.insertHabit("existing", (byte) 0, 0, 40, today, UtilDate.INF_DATE, (byte) 0x7f);
        NewHabitActivity a = start(null);
        // Without a habit id the activity is in create mode and shows the new-habit title.
        assertEquals(a.getString(R.string.activity_new_habit_name), a.getSupportActionBar().getTitle().toString());
        ((EditText) a.findViewById(R.id.editText_title)).setText("Run");
        ((Spinner) a.findViewById(R.id.spinner_type)).setSelection(2);
        open(a, R.id.button_color, "colorpicker").getDialog().findViewById(R.id.button_color_5).performClick();
        assertEquals(Habit.COLORS[5], ((ColorDrawable) a.findViewById(R.id.button_color).getBackground()).getColor());
        pickDate(a, R.id.button_date_from, today - 3);
        assertEquals(date(a, today - 3), text(a, R.id.button_date_from));
        // These are the create-mode defaults: the end date is undecided, Friday is on and Saturday
        // is off.
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox_date_to_undecided)).isChecked());
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleButton_fri)).isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.toggleButton_sat)).isChecked());
        ((ToggleButton) a.findViewById(R.id.toggleButton_mon)).setChecked(false);
        ((ToggleButton) a.findViewById(R.id.toggleButton_sat)).setChecked(true);
        // Goes through the activity's options-item handling, as a tap on the save action would.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());

        Cursor c = db.fetchHabit();
        // The new habit is expected as the last row that fetchHabit returns.
        assertTrue(c.moveToLast());
        assertEquals("Run", c.getString(c.getColumnIndex("title")));
        assertEquals(2, integer(c, "type"));
        assertEquals(Habit.COLORS[5], integer(c, "color"));
        assertEquals(70, real(c, "priority"), 1e-9);
        assertEquals(today - 3, integer(c, "datefrom"));
        assertEquals(UtilDate.INF_DATE, integer(c, "dateto"));
        // Monday is bit 0x40 and Sunday bit 0x01; the default Monday to Friday with Monday turned
        // off and Saturday on leaves Tuesday to Saturday, 0x20+0x10+0x08+0x04+0x02 = 0x3e.
        assertEquals(0x3e, integer(c, "dowflag"));
    }

    @Test
    public void editLoadsTheHabitLocksItsTypeAndKeepsIdAndPriority() {
        // The habit has type 3, color 7 and priority 33, runs from 5 days before today to 5 days
        // after, and is on Monday and Sunday only (0x41 = 0x40 + 0x01).
        long id = db.insertHabit("Read", (byte) 3, Habit.COLORS[7], 33, today - 5, today + 5, (byte) 0x41);
        NewHabitActivity a = start(new Intent().putExtra(NewHabitActivity.KEY_HABIT_ID, id));
        assertEquals(a.getString(R.string.activity_edit_habit_name), a.getSupportActionBar().getTitle().toString());
        EditText title = (EditText) a.findViewById(R.id.editText_title);
        assertEquals("Read", title.getText().toString());
        Spinner type = (Spinner) a.findViewById(R.id.spinner_type);
        assertEquals(3, type.getSelectedItemPosition());
        // In edit mode the type spinner is disabled, so a saved habit's type cannot change.
        assertFalse(type.isEnabled());
        assertEquals(Habit.COLORS[7], ((ColorDrawable) a.findViewById(R.id.button_color).getBackground()).getColor());
        // With a fixed end date the undecided box starts unchecked and the end button shows that
        // date.
        assertFalse(((CheckBox) a.findViewById(R.id.checkBox_date_to_undecided)).isChecked());
        assertEquals(date(a, today + 5), text(a, R.id.button_date_to));
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleButton_mon)).isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.toggleButton_tue)).isChecked());
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleButton_sun)).isChecked());
        title.setText("Read more");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());

        // A single row after saving shows that the edit updated the habit in place instead of
        // inserting a new one.
        assertEquals(1, db.fetchHabit().getCount());
        Cursor c = row(db.fetchHabit(id));
        assertEquals("Read more", c.getString(c.getColumnIndex("title")));
        // The edit keeps the stored priority of 33 instead of assigning a new one.
        assertEquals(33, real(c, "priority"), 1e-9);
        assertEquals(today + 5, integer(c, "dateto"));
        assertEquals(0x41, integer(c, "dowflag"));
    }

    @Test
    public void editedChoicesSurviveARecreationAndAreSaved() {
        long id = db.insertHabit("Read", (byte) 3, Habit.COLORS[7], 33, today - 5, today + 5, (byte) 0x41);
        // The controller is kept so the same activity can be recreated later in the test.
        ActivityController<NewHabitActivity> c = Robolectric.buildActivity(NewHabitActivity.class,
                new Intent().putExtra(NewHabitActivity.KEY_HABIT_ID, id)).setup();
        NewHabitActivity a = c.get();
        open(a, R.id.button_color, "colorpicker").getDialog().findViewById(R.id.button_color_5).performClick();
        pickDate(a, R.id.button_date_from, today - 8);
        ((ToggleButton) a.findViewById(R.id.toggleButton_tue)).setChecked(true);
        // recreate() destroys the activity and builds a new one from its saved state, so the
        // unsaved color, start date and Tuesday toggle must come back from that state.
        a = c.recreate().get();
        assertEquals(Habit.COLORS[5], ((ColorDrawable) a.findViewById(R.id.button_color).getBackground()).getColor());
        assertEquals(date(a, today - 8), text(a, R.id.button_date_from));
        // The end button stays enabled because this habit has a fixed end date, and the type stays
        // locked after the rebuild.
        assertTrue(a.findViewById(R.id.button_date_to).isEnabled());
        assertFalse(a.findViewById(R.id.spinner_type).isEnabled());
        shadowOf(a).clickMenuItem(R.id.action_save);
        Cursor saved = row(db.fetchHabit(id));
        assertEquals(Habit.COLORS[5], integer(saved, "color"));
        assertEquals(today - 8, integer(saved, "datefrom"));
        assertEquals(today + 5, integer(saved, "dateto"));
        // 0x41 (Monday and Sunday) plus Tuesday's bit 0x20 gives 0x61.
        assertEquals(0x61, integer(saved, "dowflag"));
        assertEquals(33, real(saved, "priority"), 1e-9);
    }

    @Test
    public void saveRefusesAnEmptyTitleOrNoWeekday() {
        NewHabitActivity a = start(null);
        // The empty title is checked first, so its message is the one shown.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(a.getString(R.string.msg_no_title), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.editText_title)).setText("Walk");
        // Turning off Monday to Friday leaves no weekday, because Saturday and Sunday start
        // unchecked.
        for (int day : new int[] {R.id.toggleButton_mon, R.id.toggleButton_tue, R.id.toggleButton_wed,
                R.id.toggleButton_thu, R.id.toggleButton_fri}) {
            ((ToggleButton) a.findViewById(day)).setChecked(false);
        }
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(a.getString(R.string.msg_no_day_of_week), ShadowToast.getTextOfLatestToast());
        // After either refusal the activity stays open and nothing is written.
        assertFalse(a.isFinishing());
        assertEquals(0, db.fetchHabit().getCount());
    }

    @Test
    public void endDateStartsAtTheStartAndIsRaisedWhenTheStartPassesIt() {
        NewHabitActivity a = start(null);
        ((EditText) a.findViewById(R.id.editText_title)).setText("Swim");
        // While the undecided box is checked the end-date button is disabled.
        assertFalse(a.findViewById(R.id.button_date_to).isEnabled());
        ((CheckBox) a.findViewById(R.id.checkBox_date_to_undecided)).setChecked(false);
        assertTrue(a.findViewById(R.id.button_date_to).isEnabled());
        // Unchecking the box enables the end date and shows it equal to the start date, which
        // defaults to today.
        assertEquals(date(a, today), text(a, R.id.button_date_to));
        pickDate(a, R.id.button_date_from, today + 5);
        // Moving the start date 5 days past the end date raises the end date to match it.
        assertEquals(date(a, today + 5), text(a, R.id.button_date_to));
        shadowOf(a).clickMenuItem(R.id.action_save);
        Cursor c = row(db.fetchHabit());
        assertEquals(today + 5, integer(c, "datefrom"));
        assertEquals(today + 5, integer(c, "dateto"));
    }
}
