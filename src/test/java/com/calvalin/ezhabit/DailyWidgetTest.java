/*
 * Tests for the home-screen widget. The provider side creates a widget and checks its date header,
 * empty view and click target. It also checks the next-midnight alarm, which must be rescheduled
 * after it fires and cancelled when the provider is disabled. The service side runs the list
 * factory as the launcher would and checks that each row's value is shown by habit type. Rows are
 * rebuilt after database changes once onDataSetChanged is called.
 */
package com.calvalin.ezhabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DailyWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EzHabitDatabase db = new EzHabitDatabase(context);
    private final int today = UtilDate.packIntDate();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The list rows for today, as the launcher gets them from the widget's service. */
    private RemoteViewsService.RemoteViewsFactory rows() {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(DailyWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(DailyWidgetService.EXTRA_DATE, today));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Applying the RemoteViews with a FrameLayout parent inflates a real view whose children
        // can be inspected.
        return factory.getViewAt(position).apply(context, new FrameLayout(context));
    }

    private static int icon(View row) {
        // Gives the resource id the value icon's drawable was created from, so tests can compare
        // it with drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView_value)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void updateShowsTodayOpensTheAppAndSetsOneMidnightAlarm() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(DailyWidgetProvider.class, R.layout.daily_appwidget);
        View widget = widgets.getViewFor(id);
        assertEquals(UtilDate.makeDateStringWOYear(today, Locale.getDefault()), text(widget, R.id.textView_date));
        ListView list = (ListView) widget.findViewById(R.id.listView_record);
        assertEquals(widget.findViewById(R.id.textView_empty_list), list.getEmptyView());
        // Clicking the widget root starts DailyActivity from the application context.
        widget.findViewById(R.id.daily_widget).performClick();
        assertEquals(DailyActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Expected trigger: the start of tomorrow. Only the hour is set to 0 here, so the check
        // allows a window of under one second after that time.
        Calendar midnight = UtilDate.unpackIntDate(today + 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        long trigger = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(trigger - midnight.getTimeInMillis() >= 0 && trigger - midnight.getTimeInMillis() < 1000);
        // Firing the alarm must schedule the next one, leaving exactly one.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Disabling the last widget cancels the alarm.
        widgets.getAppWidgetProviderFor(id).onDisabled(context);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void rowsShowTodaysHabitsWithTheirValueByType() {
        long done = db.insertHabit("Floss", (byte) 0, Habit.COLORS[0], 10, today, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertHabit("Stretch", (byte) 0, Habit.COLORS[1], 20, today, UtilDate.INF_DATE, (byte) 0x7f);
        long mood = db.insertHabit("Mood", (byte) 1, Habit.COLORS[2], 30, today, UtilDate.INF_DATE, (byte) 0x7f);
        long steps = db.insertHabit("Steps", (byte) 2, Habit.COLORS[3], 40, today, UtilDate.INF_DATE, (byte) 0x7f);
        long km = db.insertHabit("Km", (byte) 3, Habit.COLORS[4], 50, today, UtilDate.INF_DATE, (byte) 0x7f);
        long diary = db.insertHabit("Diary", (byte) 4, Habit.COLORS[5], 60, today, UtilDate.INF_DATE, (byte) 0x7f);
        // Starts tomorrow, so it is left out of today's six rows.
        db.insertHabit("Later", (byte) 0, 0, 70, today + 1, UtilDate.INF_DATE, (byte) 0x7f);
        db.insertRecord(today, done, "1");
        db.insertRecord(today, mood, "4");
        db.insertRecord(today, steps, "0");
        db.insertRecord(today, km, "2.5");
        db.insertRecord(today, diary, "");
        RemoteViewsService.RemoteViewsFactory rows = rows();
        // Row values by type: "1" shows the true icon, and a check with no record shows the false
        // icon. Five-step "4" shows ic_five_4. A number "0" and an empty text both show the
        // nothing-recorded icon, while the decimal "2.5" is shown as text.
        assertEquals(6, rows.getCount());
        assertEquals("Floss", text(row(rows, 0), R.id.textView_title));
        assertEquals(R.drawable.ic_bool_true, icon(row(rows, 0)));
        assertEquals(R.drawable.ic_bool_false, icon(row(rows, 1)));
        assertEquals(R.drawable.ic_five_4, icon(row(rows, 2)));
        assertEquals(R.drawable.ic_text_not, icon(row(rows, 3)));
        assertEquals("2.5", text(row(rows, 4), R.id.textView_value));
        assertEquals(R.drawable.ic_text_not, icon(row(rows, 5)));

        db.updateDailyRecord(today, new java.util.ArrayList<Long>(java.util.Arrays.asList(diary)),
                new java.util.ArrayList<String>(java.util.Arrays.asList("calm")));
        // The factory keeps its rows until onDataSetChanged refetches. Only then does "calm"
        // appear, and only then do the two deletions drop the count from six to four.
        rows.onDataSetChanged();
        assertEquals("calm", text(row(rows, 5), R.id.textView_value));
        db.deleteHabit(done);
        db.deleteHabit(diary);
        rows.onDataSetChanged();
        assertEquals(4, rows.getCount());
    }

    @Test
    public void noHabitsTodayGiveAnEmptyList() {
        // The mask clears today's weekday bit, so the habit is not due today.
        db.insertHabit("Weekend", (byte) 0, 0, 10, today, UtilDate.INF_DATE, (byte) (0x7f & ~UtilDate.getDayOfWeekInFlag(today)));
        assertEquals(0, rows().getCount());
    }
}
