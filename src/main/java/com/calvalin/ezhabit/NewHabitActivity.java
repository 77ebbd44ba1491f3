package com.calvalin.ezhabit;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Random;

/**
 * Screen for creating a habit or editing an existing one. Any intent extras switch it to edit
 * mode, reading the ID under KEY_HABIT_ID. Without extras, a new habit is prepared with defaults.
 */
public class NewHabitActivity extends ActionBarActivity {

	/** Key for getting a given habit ID from the intent extras */
	public static final String KEY_HABIT_ID = "habitid";

	/** Keys for persistent data in onSaveInstanceState */
	private static final String STATE_HABITID = "habitid";
	private static final String STATE_COLOR = "color";
	private static final String STATE_DATEFROM = "datefrom";
	private static final String STATE_DATETO = "dateto";
	private static final String STATE_DAYOFWEEKFLAG = "dayofweekflag";
	private static final String STATE_PRIORITY = "priority";

	/**
	 * Tags for identifying dialog fragments shown with getFragmentManager()
	 */
	private static final String TAG_COLOR_PICKER = "colorpicker";
	private static final String TAG_DATE_PICKER = "datepicker";

	/*
	 * Model
	 */
	/** The ID of this habit. -1 if it is a new habit */
	private long mHabitId;
	/** The color of the habit */
	private int mColor;
	/** The date which this habit starts */
	private int mDateFrom;
	/** The date which this habit ends */
	private int mDateTo;
	/**
	 * Specified days of week to execute this habit.
	 * 0x40 for Mon, 0x20 for Tue, 0x10 for Wed, ...
	 */
	private byte mDayOfWeekFlag;
	/**
	 * The priority of this habit.
	 * In the case of new habit, it is calculated as the average of the current
	 * maximum priority of habits and 100.
	 * In the case of editing a habit, inherit the original priority.
	 */
	private double mPriority;

	/*
	 * Views on the activity
	 */
	private EditText mEditTextTitle;
	private Spinner mSpinnerType;
	private Button mButtonColor;
	private Button mButtonDateFrom;
	private Button mButtonDateTo;
	private CheckBox mCheckBoxDateToUndecided;
	private ToggleButton mToggleButtonMon;
	private ToggleButton mToggleButtonTue;
	private ToggleButton mToggleButtonWed;
	private ToggleButton mToggleButtonThu;
	private ToggleButton mToggleButtonFri;
	private ToggleButton mToggleButtonSat;
	private ToggleButton mToggleButtonSun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_habit);

		mEditTextTitle = (EditText) findViewById(R.id.editText_title);
		mSpinnerType = (Spinner) findViewById(R.id.spinner_type);
		mButtonColor = (Button) findViewById(R.id.button_color);
		mButtonDateFrom = (Button) findViewById(R.id.button_date_from);
		mCheckBoxDateToUndecided = (CheckBox) findViewById(R.id.checkBox_date_to_undecided);
		mButtonDateTo = (Button) findViewById(R.id.button_date_to);
		mToggleButtonMon = (ToggleButton) findViewById(R.id.toggleButton_mon);
		mToggleButtonTue = (ToggleButton) findViewById(R.id.toggleButton_tue);
		mToggleButtonWed = (ToggleButton) findViewById(R.id.toggleButton_wed);
		mToggleButtonThu = (ToggleButton) findViewById(R.id.toggleButton_thu);
		mToggleButtonFri = (ToggleButton) findViewById(R.id.toggleButton_fri);
		mToggleButtonSat = (ToggleButton) findViewById(R.id.toggleButton_sat);
		mToggleButtonSun = (ToggleButton) findViewById(R.id.toggleButton_sun);

		// Listeners for toggle buttons
		mToggleButtonMon
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						// Each toggle owns one bit of mDayOfWeekFlag, from Mon at bit 6 down to
						// Sun at bit 0.
						setDayOfWeekFlag(UtilDate.DOWFLAG_MON, isChecked);
					}
				});
		mToggleButtonTue
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						setDayOfWeekFlag(UtilDate.DOWFLAG_TUE, isChecked);
					}
				});
		mToggleButtonWed
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						setDayOfWeekFlag(UtilDate.DOWFLAG_WED, isChecked);
					}
				});
		mToggleButtonThu
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						setDayOfWeekFlag(UtilDate.DOWFLAG_THU, isChecked);
					}
				});
		mToggleButtonFri
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						setDayOfWeekFlag(UtilDate.DOWFLAG_FRI, isChecked);
					}
				});
		mToggleButtonSat
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						setDayOfWeekFlag(UtilDate.DOWFLAG_SAT, isChecked);
					}
				});
		mToggleButtonSun
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setDayOfWeekStyle(buttonView, isChecked);
						setDayOfWeekFlag(UtilDate.DOWFLAG_SUN, isChecked);
					}
				});

		// Database
		EzHabitDatabase db = new EzHabitDatabase(this);

		// Restore the state before destroying the activity
		if (savedInstanceState != null) {
			mHabitId = savedInstanceState.getLong(STATE_HABITID);
			setColorDirectly(savedInstanceState.getInt(STATE_COLOR));
			// Restore the start date before the end date, because setDateTo raises mDateTo to
			// mDateFrom when it is earlier.
			setDateFrom
				(savedInstanceState.getInt(STATE_DATEFROM));
			setDateTo
				(savedInstanceState.getInt(STATE_DATETO));
			mPriority = savedInstanceState.getDouble(STATE_PRIORITY);
			setDayOfWeekFlag(savedInstanceState.getByte(STATE_DAYOFWEEKFLAG));
		} else {
			// Initialize new habit
			mHabitId = -1;

			// Default priority: average of 100
			// and maximum priority in the db
			mPriority = (Habit.PRIORITY_MAX + db.getMaxPriority()) / 2.0;

			// Setup color index
			Random rand = new Random();
			// nextInt returns 0 to length - 1, so the index is always valid for Habit.COLORS.
			setColor(rand.nextInt(Habit.COLORS.length));
			
			// Setup date from
			Calendar date = UtilDate.getCalendar();
			setDateFrom(date);

			// Setup date to
			setDateTo((Calendar) null);

			// Setup day of week
			byte dayOfWeekFlag = 0x7c;
			// 0x7c sets bits 6 down to 2, so Monday to Friday start checked and Saturday and
			// Sunday start unchecked.
			setDayOfWeekFlag(dayOfWeekFlag);
		}

		// Setup Spinner adapter
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_habit_type,
					android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerType.setAdapter(adapter);

		// Setup listener of color buttons
		mButtonColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialogFragment fragment =
						new ColorPickerDialogFragment();

				fragment.setOnColorSelectedListener(
					new ColorPickerDialogFragment.OnColorSelectedListener() {
						@Override
						public void onColorSelected(int colorIdx) {
							setColor(colorIdx);
						}
					}
				);

				fragment.show(getFragmentManager(), TAG_COLOR_PICKER);
			}
		});

		// Setup listener of date from button
		// Selectable date: All
		mButtonDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDatePickerDialog(mDateFrom, 0,
					new DatePickerDialogFragment.OnDateSelectedListener() {
						@Override
						public void onDateSelected(
								int year, int month, int day) {
							setDateFrom(UtilDate.getCalendar(year, month, day));
							// Keep the range ordered. A defined end date earlier than the new
							// start moves up to the start, and an undecided end date stays
							// infinite.
							if (!mCheckBoxDateToUndecided.isChecked() &&
									mDateFrom > mDateTo) {
								setDateTo(mDateFrom);
							}
						}
					}
				);
			}
		});

		// Setup checkbox whether date to is undecided
		mCheckBoxDateToUndecided.setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mButtonDateTo.setEnabled(false);
							setDateTo((Calendar) null);
						} else {
							mButtonDateTo.setEnabled(true);
							// Leaving the undecided state gives the end date a concrete value,
							// defaulting to the start date.
							if (UtilDate.isInfDate(mDateTo)) {
								setDateTo(mDateFrom);
							}
						}
					}
				}
		);

		// Setup listener of date to button
		// Selectable date: From or later
		mButtonDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The end date picker cannot go below the current start date.
				openDatePickerDialog(mDateTo, mDateFrom,
					new DatePickerDialogFragment.OnDateSelectedListener() {
						@Override
						public void onDateSelected(
								int year, int month, int day) {
							setDateTo(UtilDate.getCalendar(year, month, day));
						}
					}
				);
			}
		});

		// Get given ID of a habit
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			/*
			 * Editing a habit
			 */
			mHabitId = bundle.getLong(KEY_HABIT_ID);
			Cursor cursor = db.fetchHabit(mHabitId);
			cursor.moveToFirst();
			mEditTextTitle.setText(cursor.getString(
						cursor.getColumnIndex("title")));
			mSpinnerType.setSelection((byte)cursor.getShort(
						cursor.getColumnIndex("type")));
			// The type of an existing habit cannot be changed here. Only new habits pick a type.
			mSpinnerType.setEnabled(false);
			// A restored state already holds the values being edited, so the stored ones are
			// read only on a fresh start.
			if (savedInstanceState == null) {
				mColor = cursor.getInt(
						cursor.getColumnIndex("color"));
				// The database holds the color value itself, not an index into Habit.COLORS, so it is
				// applied directly.
				mButtonColor.setBackgroundColor(mColor);
				// The start date is set first so that setDateTo below clamps against the stored start.
				setDateFrom(cursor.getInt(
						cursor.getColumnIndex("datefrom")));
				int dateTo = cursor.getInt(
						cursor.getColumnIndex("dateto"));
				// Values at or above UtilDate.INF_DATE mean the end date is undecided.
				if (dateTo < UtilDate.INF_DATE) {
					// The checkbox is set before setDateTo because its listener also writes mDateTo.
					// The explicit setDateTo call after it decides the final value.
					mCheckBoxDateToUndecided.setChecked(false);
					setDateTo(dateTo);
				} else {
					mCheckBoxDateToUndecided.setChecked(true);
					setDateTo((Calendar) null);
				}
				setDayOfWeekFlag(
						(byte) cursor.getShort(
						cursor.getColumnIndex("dowflag")));
				// An edited habit keeps its stored priority instead of the computed default.
				mPriority = cursor.getDouble(
						cursor.getColumnIndex("priority"));
			}
			cursor.close();

			getSupportActionBar().setTitle(
					R.string.activity_edit_habit_name);
		} else {
			getSupportActionBar().setTitle(
					R.string.activity_new_habit_name);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_new_habit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_save:
			// Every failing path in save() has already shown a toast, so the activity stays open
			// for correction.
			if (save()) {
				finish();
			}
			return true;
		default:
			// Do nothing
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putLong(STATE_HABITID, mHabitId);
		outState.putInt(STATE_COLOR, mColor);
		outState.putInt(STATE_DATEFROM, mDateFrom);
		outState.putInt(STATE_DATETO, mDateTo);
		outState.putByte(STATE_DAYOFWEEKFLAG, mDayOfWeekFlag);
		outState.putDouble(STATE_PRIORITY, mPriority);

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Set color.
	 * @param colorIdx: Color index (0... Habit.COLORS.length)
	 */
	private void setColor(int colorIdx) {
		// colorIdx must be from 0 to Habit.COLORS.length - 1. Larger values throw
		// ArrayIndexOutOfBoundsException.
		int color = Habit.COLORS[colorIdx];
		setColorDirectly(color);
	}

	/**
	 * Set color directly (for saved instance)
	 */
	private void setColorDirectly(int color) {
		mColor = color;
		mButtonColor.setBackgroundColor(mColor);
	}

	/**
	 * Set date
	 */
	private void setDateFrom(Calendar calendar) {
		mDateFrom = UtilDate.packIntDate(calendar);
		mButtonDateFrom.setText(UtilDate.makeDateString(
				calendar, getResources().getConfiguration().locale));
	}

	/**
	 * Set date directly (for saved instance)
	 */
	private void setDateFrom(int dateFrom) {
		mDateFrom = dateFrom;
		mButtonDateFrom.setText(UtilDate.makeDateString(
				dateFrom, getResources().getConfiguration().locale));
	}

	/**
	 * Set date
	 */
	private void setDateTo(Calendar calendar) {
		// null means the end date is undecided. It is stored as UtilDate.INF_DATE and shown as a
		// blank label.
		if (calendar == null) {
			mDateTo = UtilDate.INF_DATE;
			mButtonDateTo.setText("");
		} else {
			mDateTo = UtilDate.packIntDate(calendar);
			if (mDateTo < mDateFrom) {
				// To prevent invalid range of dates
				mDateTo = mDateFrom;
				mButtonDateTo.setText(UtilDate.makeDateString(
						mDateTo, getResources().getConfiguration().locale));
			} else {
				mButtonDateTo.setText(UtilDate.makeDateString(
						calendar, getResources().getConfiguration().locale));
			}
		}
	}

	/**
	 * Set date directly (for saved instance)
	 */
	private void setDateTo(int dateTo) {
		mDateTo = dateTo;
		if (mDateTo < mDateFrom) {
			// To prevent invalid range of dates
			mDateTo = mDateFrom;
		}

		if (UtilDate.isInfDate(dateTo)) {
			mButtonDateTo.setText("");
		} else {
			mButtonDateTo.setText(UtilDate.makeDateString(
					dateTo, getResources().getConfiguration().locale));
		}
	}

	/**
	 * Change style of a toggle button for day of week
	 * @param buttonView Toggle button
	 * @param isChecked: If the toggle button is checked
	 */
	private void setDayOfWeekStyle(
			CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			buttonView.setTextColor(getResources().getColor(
					R.color.color_black_text));
		} else {
			buttonView.setTextColor(getResources().getColor(
					R.color.color_toggle_not_checked_text));
		}
	}

	/**
	 * Set day of week flag directly (for saved instance)
	 * @param dowFlag: Given day of week flag
	 */
	private void setDayOfWeekFlag(byte dowFlag) {
		int checkedColor = getResources().getColor(
				R.color.color_black_text);
		int notCheckedColor = getResources().getColor(
				R.color.color_toggle_not_checked_text);

		// The field is assigned before the toggles change. The listeners fired by setChecked then
		// only re-set bits that are already present.
		mDayOfWeekFlag = dowFlag;

		if ((dowFlag & UtilDate.DOWFLAG_MON) != 0) {
			mToggleButtonMon.setTextColor(checkedColor);
			mToggleButtonMon.setChecked(true);
		} else {
			mToggleButtonMon.setTextColor(notCheckedColor);
			mToggleButtonMon.setChecked(false);
		}
		if ((dowFlag & UtilDate.DOWFLAG_TUE) != 0) {
			mToggleButtonTue.setTextColor(checkedColor);
			mToggleButtonTue.setChecked(true);
		} else {
			mToggleButtonTue.setTextColor(notCheckedColor);
			mToggleButtonTue.setChecked(false);
		}
		if ((dowFlag & UtilDate.DOWFLAG_WED) != 0) {
			mToggleButtonWed.setTextColor(checkedColor);
			mToggleButtonWed.setChecked(true);
		} else {
			mToggleButtonWed.setTextColor(notCheckedColor);
			mToggleButtonWed.setChecked(false);
		}
		if ((dowFlag & UtilDate.DOWFLAG_THU) != 0) {
			mToggleButtonThu.setTextColor(checkedColor);
			mToggleButtonThu.setChecked(true);
		} else {
			mToggleButtonThu.setTextColor(notCheckedColor);
			mToggleButtonThu.setChecked(false);
		}
		if ((dowFlag & UtilDate.DOWFLAG_FRI) != 0) {
			mToggleButtonFri.setTextColor(checkedColor);
			mToggleButtonFri.setChecked(true);
		} else {
			mToggleButtonFri.setTextColor(notCheckedColor);
			mToggleButtonFri.setChecked(false);
		}
		if ((dowFlag & UtilDate.DOWFLAG_SAT) != 0) {
			mToggleButtonSat.setTextColor(checkedColor);
			mToggleButtonSat.setChecked(true);
		} else {
			mToggleButtonSat.setTextColor(notCheckedColor);
			mToggleButtonSat.setChecked(false);
		}
		if ((dowFlag & UtilDate.DOWFLAG_SUN) != 0) {
			mToggleButtonSun.setTextColor(checkedColor);
			mToggleButtonSun.setChecked(true);
		} else {
			mToggleButtonSun.setTextColor(notCheckedColor);
			mToggleButtonSun.setChecked(false);
		}
	}

	/**
	 * Open DatePickerDialogFragment
	 * @param initialDate: Initial date
	 * @param minDate: Minimum date to pick
	 * @param listener: Listener for selected date
	 */
	private void openDatePickerDialog(
			int initialDate, int minDate,
			DatePickerDialogFragment.OnDateSelectedListener listener) {
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		Calendar initDate = UtilDate.unpackIntDate(initialDate);

		// Initial date
		args.putInt(DatePickerDialogFragment.KEY_YEAR, initDate.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so January is passed as 0.
		args.putInt(DatePickerDialogFragment.KEY_MONTH, initDate.get(Calendar.MONTH));
		args.putInt(DatePickerDialogFragment.KEY_DAY, initDate.get(Calendar.DAY_OF_MONTH));

		// Minimum date to pick
		Calendar minCal = UtilDate.unpackIntDate(minDate);
		args.putInt(DatePickerDialogFragment.KEY_MIN_YEAR, minCal.get(Calendar.YEAR));
		args.putInt(DatePickerDialogFragment.KEY_MIN_MONTH, minCal.get(Calendar.MONTH));
		args.putInt(DatePickerDialogFragment.KEY_MIN_DAY, minCal.get(Calendar.DAY_OF_MONTH));

		fragment.setArguments(args);

		fragment.setOnDateSelectedListener(listener);

		fragment.show(getFragmentManager(), TAG_DATE_PICKER);
	}
	
	/**
	 * Set day of week flag
	 * @param flag: 1<<6 for Mon, ... 1<<0 for Sun
	 * @param on: Switch a bit on or not
	 */
	private void setDayOfWeekFlag(byte flag, boolean on) {
		if (on) {
			mDayOfWeekFlag |= flag;
		} else {
			// ~flag is an int, and the compound assignment narrows it back to a byte. Example:
			// clearing Fri (0x04) from 0x7c gives 0x78.
			mDayOfWeekFlag &= (~flag);
		}
	}

	/**
	 * Insert new habit or update a habit
	 * @return true if saved successfully. false otherwise.
	 */
	private boolean save() {
		String title = mEditTextTitle.getText().toString();

		// An empty title is rejected before the day of week is checked.
		if (title.length() < 1) {
			// No title
			Toast.makeText(this, R.string.msg_no_title,
					Toast.LENGTH_SHORT).show();
		} else {
			byte type = (byte) mSpinnerType.getSelectedItemPosition();

			// At least one day of week must be selected.
			if (mDayOfWeekFlag == 0) {
				// No day of week
				Toast.makeText(this, R.string.msg_no_day_of_week,
						Toast.LENGTH_SHORT).show();
			} else {
				// Save data
				EzHabitDatabase db = new EzHabitDatabase(this);

				// -1 marks a new habit. Any other ID updates the existing row.
				if (mHabitId >= 0) {
					// Update
					db.updateHabit(
							mHabitId, title, type, mColor, mPriority,
							mDateFrom, mDateTo, mDayOfWeekFlag);
				} else {
					// Insert
					long id = db.insertHabit(
							title, type, mColor, mPriority,
							mDateFrom, mDateTo, mDayOfWeekFlag);
					// insertHabit returns -1 on failure, and the activity then stays open.
					if (id == -1) {
						Toast.makeText(this, R.string.msg_database_error,
								Toast.LENGTH_SHORT).show();
						return false;
					}
				}

				// Widgets are told to refresh after the data is written, so they show the saved
				// habit.
				DailyWidgetProvider.sendUpdateWidget(this);

				return true;
			}
		}

		return false;
	}
}
