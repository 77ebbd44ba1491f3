/*
 * Robolectric tests for SettingsActivity's export, import and contact preferences, and for
 * EzHabitDatabase's restore and upgrade paths. click() finds a preference row by its key in the
 * settings list. importFile() answers the warning dialog and picks a file from the list that
 * follows, which shows files from the public Downloads directory. A backup file, as the tests
 * write it, is a version line, a habit count, one tab-separated line per habit, a record count and
 * one line per record. Failed exports and imports are checked by their toast, and the data must
 * stay as it was.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EzHabitDatabase db = new EzHabitDatabase(context);
    private final int today = UtilDate.packIntDate();

    /** Clicks the preference with the given key in the settings list, as a tap on its row does. */
    private static void click(SettingsActivity a, int key) {
        // Idling first lets the settings fragment's pending work finish, so its list view exists.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) a.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(android.R.id.list);
        String wanted = a.getString(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                // Preference clicks are handled through the list's item click, so clicking the row
                // by position triggers the preference.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + wanted);
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Import: OK on the warning, then the named file in the Downloads list. */
    private static void importFile(SettingsActivity a, String name) {
        click(a, R.string.pref_importData_key);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message confirms that the first dialog is the restore warning and not the
        // file list.
        assertEquals(a.getString(R.string.msg_restore_ok), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After OK the latest dialog is the file list, whose items are file names.
        ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    private static File download(String name, String content) throws Exception {
        // The file goes into the public Downloads directory, which is where the import list takes
        // its files from.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static double[] priorities(Cursor c) {
        double[] values = new double[c.getCount()];
        // The loop stops once moveToPosition fails past the last row, so an empty cursor gives an
        // empty array.
        for (int i = 0; c.moveToPosition(i); i++) {
            values[i] = c.getDouble(c.getColumnIndex("priority"));
        }
        return values;
    }

    private static String[] column(Cursor c, String name) {
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToPosition(i); i++) {
            values[i] = c.getString(c.getColumnIndex(name));
        }
        return values;
    }

    @Test
    public void exportSharesABackupThatImportRestoresWithTheSameIds() throws Exception {
        long first = db.insertHabit("Read", (byte) 2, Habit.COLORS[2], 30, today - 9, UtilDate.INF_DATE, (byte) 0x7f);
        long second = db.insertHabit("Note", (byte) 4, Habit.COLORS[4], 60, today - 5, today + 5, (byte) 0x41);
        db.insertRecord(today, first, "12");
        // The empty value checks that an empty record survives the round trip.
        db.insertRecord(today, second, "");
        SettingsActivity a = start();
        click(a, R.string.pref_exportData_key);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content Uri under this authority, and its last segment names the
        // file in the cache's backup directory.
        assertEquals("com.calvalin.ezhabit.backupfile", uri.getAuthority());
        File backup = new File(new File(context.getCacheDir(), "backup"), uri.getLastPathSegment());
        assertTrue(backup.getName().startsWith("EzHabit_") && backup.getName().endsWith(".ezh"));
        String content = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);

        // Deleting both habits means only the restore can bring them back, with the ids checked
        // exactly.
        db.deleteHabit(first);
        db.deleteHabit(second);
        download(backup.getName(), content);
        importFile(a, backup.getName());
        assertEquals(a.getString(R.string.msg_db_restored), ShadowToast.getTextOfLatestToast());
        Cursor habits = db.fetchHabit();
        assertEquals("[" + first + ", " + second + "]", Arrays.toString(column(habits, "_id")));
        assertEquals("[Read, Note]", Arrays.toString(column(habits, "title")));
        // Restoring keeps the stored priorities of 30 and 60.
        assertEquals("[30.0, 60.0]", Arrays.toString(priorities(habits)));
        assertEquals("12", db.fetchHabitRecord(first, today, today)[0]);
        // The record lookup takes a year and month; the single row must still hold the empty
        // value.
        Cursor empty = db.fetchRecordRecord(second, UtilDate.unpackIntDate(today).get(Calendar.YEAR),
                UtilDate.unpackIntDate(today).get(Calendar.MONTH));
        assertEquals(1, empty.getCount());
        assertEquals("", column(empty, "value")[0]);
    }

    @Test
    public void aFailedExportOrImportIsToldAndANewerOrBrokenBackupIsRefusedLeavingTheData() throws Exception {
        long id = db.insertHabit("Water", (byte) 0, 0, 50, today - 3, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertRecord(today, id, "1");
        // A plain file sits at the path where export keeps its backup directory, so the export is
        // expected to fail with its toast.
        new File(context.getCacheDir(), "backup").createNewFile();
        SettingsActivity a = start();
        click(a, R.string.pref_exportData_key);
        assertEquals(a.getString(R.string.msg_export_fail), ShadowToast.getTextOfLatestToast());

        // The version line is one higher than the database's, followed by zero habits and zero
        // records.
        download("newer.ezh", (EzHabitDatabase.DATABASE_VERSION + 1) + "\n0\n0\n");
        download("notes.txt", "not a backup");
        importFile(a, "newer.ezh");
        assertEquals(a.getString(R.string.msg_db_restore_failed), ShadowToast.getTextOfLatestToast());
        // After the refused import the existing habit and its record are still there.
        assertEquals("[Water]", Arrays.toString(column(db.fetchHabit(), "title")));
        assertEquals("1", db.fetchHabitRecord(id, today, today)[0]);

        // The count promises one habit, but its line does not parse as one.
        download("broken.ezh", EzHabitDatabase.DATABASE_VERSION + "\n1\nnot a habit\n0\n");
        importFile(a, "broken.ezh");
        assertEquals(a.getString(R.string.msg_db_restore_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("[Water]", Arrays.toString(column(db.fetchHabit(), "title")));
        assertEquals("1", db.fetchHabitRecord(id, today, today)[0]);
        // Three files were written but the list holds two, so notes.txt is left out.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void contactOpensAnEmailChooser() {
        SettingsActivity a = start();
        click(a, R.string.pref_contact_key);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto Uri with ACTION_SENDTO limits the chooser to email apps.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(a.getString(R.string.contact_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aVersionOneBackupTakesItsPrioritiesFromLineOrder() throws Exception {
        // This is a version 1 file with two habits, id 7 "B" at priority 90 and id 3 "A" at
        // priority 10, and one record for habit 3 on today with an empty value.
        File file = download("old.ezh", "1\n2\n7\tB\t0\t0\t90.0\t" + today + "\t" + UtilDate.INF_DATE + "\t127\n"
                + "3\tA\t2\t0\t10.0\t" + today + "\t" + UtilDate.INF_DATE + "\t127\n1\n1\t" + today + "\t3\t\n");
        assertTrue(db.restore(file));
        Cursor habits = db.fetchHabit();
        assertEquals("[B, A]", Arrays.toString(column(habits, "title")));
        // The stored priorities are ignored, and the habits are spaced by line order as 100 * (i +
        // 1) / (n + 1); with n = 2, B gets 33.3 and A gets 66.7.
        assertEquals(100.0 / 3, priorities(habits)[0], 1e-9);
        assertEquals(200.0 / 3, priorities(habits)[1], 1e-9);
        assertEquals("", db.fetchHabitRecord(3, today, today)[0]);
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedKeepingTheOrder() {
        db.insertHabit("second", (byte) 0, 0, 7, today, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertHabit("first", (byte) 0, 0, 2, today, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertHabit("third", (byte) 0, 0, 9, today, UtilDate.INF_DATE, (byte) 0x7f);
        // Setting the file's version to 1 makes the next EzHabitDatabase that opens it treat it as
        // an old database.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath(EzHabitDatabase.DATABASE_NAME).getPath(), null, 0);
        old.setVersion(1);
        old.close();
        Cursor habits = new EzHabitDatabase(context).fetchHabit();
        assertEquals("[first, second, third]", Arrays.toString(column(habits, "title")));
        // The habits are reordered by their old priorities 2, 7 and 9 and respaced as 100 * (i +
        // 1) / (n + 1); with n = 3 that gives 25, 50 and 75.
        assertEquals("[25.0, 50.0, 75.0]", Arrays.toString(priorities(habits)));
    }
}
