/*
 * Shows habit records for one day at a time in a three-page ViewPager: previous day, current day
 * (mDate) and next day. mCursorList holds one habit cursor per page, in left, middle, right order.
 * When a swipe settles on a side page, the date shifts, the cursor on the far side is swapped for
 * a new one, and the pager snaps back to the middle. That way the middle page always shows mDate.
 * Values typed on the middle page are read back from its views by updateRecord. They are saved
 * before the day changes, on stop, before leaving for some screens, and before a reorder or
 * delete. Long-pressing a row starts a drag that carries the row's fields. Dropping on another row
 * changes its priority, and dropping on the edit or remove button opens the editor or deletes
 * after a confirmation. While dragging near a list edge, a ScrollThread scrolls the list.
 */
package com.calvalin.ezhabit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

public class DailyActivity extends ActionBarActivity {
	/**
	 * Intent extra holding a packed int date; a missing value or one of zero or less falls back to
	 * today.
	 */
	public static final String EXTRA_DATE = "date";
	private static final String STATE_DATE = "date";
	private static final String PREFS_AUTO_SETTINGS = "PrefsAutoSettings";
	private static final String KEY_RUN_HISTORY = "runHistory";
	private static final int VIB_LENGTH_LONG_CLICK = 100;
	
	private static final int PAGE_LEFT = 0;
	private static final int PAGE_MIDDLE = 1;
	private static final int PAGE_RIGHT = 2;
	private static final int PAGE_NUM = 3;
	
	private EzHabitDatabase mDatabase;
	private LayoutInflater mInflater;
	private DailyPagerAdapter mDailyPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Page last selected in the pager. onPageSelected uses it to undo the previous side offset,
	 * and it is reset to PAGE_MIDDLE once the scroll settles.
	 */
	private int mPage = PAGE_MIDDLE;
	private int mTodayDate;
	/**
	 * Date shown on the middle page; the side pages use mDate - 1 and mDate + 1.
	 */
	private int mDate;
	/**
	 * Always refilled as three cursors in page order, so instantiateItem can index it by pager
	 * position. Callers close and clear it before calling fillCursorList again.
	 */
	private LinkedList<Cursor> mCursorList;
	/**
	 * Set by menu actions that already saved the middle page, so onStop does not save a second
	 * time; onStart clears it.
	 */
	private boolean mIsSavedBeforeStop = false;
	private LinearLayout mDragButtons;
	private ScrollThread mScrollThread = null;
	/**
	 * Habit waiting for delete confirmation; -1 means none. The OK handler checks it and resets it
	 * after deleting.
	 */
	private long mTempDeleteId = -1;
	
	/**
	 * Bundles a row into a drag. The ClipData gets six items in a fixed order (id, color, title,
	 * value, type, date), and dropInsert reads them back by index.
	 */
	private OnLongClickListener mLongClickListenerDragDrop = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// get a vibrator
			Vibrator vibrator = (Vibrator)getSystemService(Activity.VIBRATOR_SERVICE);
			vibrator.vibrate(VIB_LENGTH_LONG_CLICK);
			
			// get data
			RelativeLayout rl = (RelativeLayout)v;
			View viewValue = rl.findViewById(R.id.my_daily_view_value_id);
			// The value view's tag is the habit id Long set in fillRecordRow; it doubles as the
			// clip label and item 0.
			String habitId = viewValue.getTag().toString();
			String value;
			// The value is taken from the view as it is now, so an unsaved edit travels with the
			// drag into the reinserted row.
			if (viewValue instanceof Spinner) {
				Spinner s = (Spinner)viewValue;
				value = Integer.toString(s.getSelectedItemPosition());
			} else if (viewValue instanceof EditText) {
				EditText e = (EditText)viewValue;
				value = e.getText().toString();
			} else if (viewValue instanceof CheckBox) {
				CheckBox s = (CheckBox)viewValue;
				if (s.isChecked()) {
					value = "1";
				} else {
					value = "0";
				}
			} else {
				value = "0";
			}
			View viewColor = rl.findViewById(R.id.textView_color);
			// Works because fillRecordRow sets this view's background with setBackgroundColor,
			// which gives a ColorDrawable.
			int color = ((ColorDrawable)viewColor.getBackground()).getColor();
			TextView viewTitle = (TextView)rl.findViewById(R.id.textView_title);
			String title = viewTitle.getText().toString();
			DragShadowBuilder myShadow = new MyDragShadowBuilder(color, title, getResources());

			Item itemId = new Item(habitId);
			Item itemColor = new Item(Integer.toString(color));
			Item itemTitle = new Item(title);
			Item itemValue = new Item(value);
			// The type Byte sits on the color view and the date Integer on the title view, both
			// set in fillRecordRow.
			Item itemType = new Item(Byte.toString(((Byte)viewColor.getTag()).byteValue()));
			Item itemDate = new Item(Integer.toString(((Integer)viewTitle.getTag()).intValue()));
			ClipData dragData = new ClipData(habitId, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, itemId);
			dragData.addItem(itemColor);
			dragData.addItem(itemTitle);
			dragData.addItem(itemValue);
			dragData.addItem(itemType);
			dragData.addItem(itemDate);
			v.startDrag(dragData, myShadow, null, 0);
			
			// show buttons
			mDragButtons.setVisibility(View.VISIBLE);
			
			// Returning false reports the long click as not consumed; the drag has already been
			// started.
			return false;
		}
	};

	/**
	 * Shared by the edit and remove buttons. Returning true on ACTION_DRAG_STARTED is what makes
	 * the buttons receive the later drop events.
	 */
	private OnDragListener mDragListenerButtons = new OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean handled = true;
			switch(event.getAction()){
			case DragEvent.ACTION_DRAG_STARTED:
			case DragEvent.ACTION_DRAG_LOCATION:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				v.setBackgroundColor(getResources().getColor(R.color.color_daily_item_drag_over));
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				v.setBackgroundColor(getResources().getColor(R.color.color_daily_drag_button_background));
				break;
			case DragEvent.ACTION_DROP:
				stopScrollThread();
				mDragButtons.setVisibility(View.INVISIBLE);
				ClipData clipData = event.getClipData();
				// Item 0 of the clip is always the habit id written by the long-click handler.
				long habitId = Long.parseLong(clipData.getItemAt(0).getText().toString());
				String stringEdit = getResources().getString(R.string.button_edit);
				String text = ((TextView)v).getText().toString();
				// The button is told apart by its visible text: one that matches the edit label
				// opens the editor, and any other deletes.
				if (text.equals(stringEdit)) {
					// edit
					Intent intent = new Intent(DailyActivity.this, NewHabitActivity.class);
					intent.putExtra(NewHabitActivity.KEY_HABIT_ID, habitId);
					startActivity(intent);
				} else {
					// delete
					mTempDeleteId = habitId;
					Builder builder = new AlertDialog.Builder(DailyActivity.this);
					builder.setMessage(R.string.msg_delete_ok)
					.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mTempDeleteId != -1) {
								// The day's typed values are saved before the habit is deleted.
								// After that, all three cursors are reopened so every page is
								// rebuilt without the removed habit.
								updateRecord();
								mDatabase.deleteHabit(mTempDeleteId);
								mTempDeleteId = -1;
								for (Cursor c : mCursorList) {
									c.close();
								}
								mCursorList.clear();
								fillCursorList();
								// getItemPosition returns POSITION_NONE, so this call recreates
								// all three pages from the fresh cursors.
								mDailyPagerAdapter.notifyDataSetChanged();
								// update widget
								DailyWidgetProvider.sendUpdateWidget(DailyActivity.this);
							}
						}
					})
					.setNegativeButton(R.string.label_cancel, null);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				v.setBackgroundColor(getResources().getColor(R.color.color_daily_drag_button_background));
				stopScrollThread();
				mDragButtons.setVisibility(View.INVISIBLE);
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}
	};

	/**
	 * Handles drops onto a habit row. The dragged row is reinserted above the row it is dropped
	 * on, and the database priority is updated only if the order really changed.
	 */
	private OnDragListener mDragListenerItem = new OnDragListener(){
		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean handled = false;
			switch(event.getAction()){
			case DragEvent.ACTION_DRAG_STARTED:
				handled = true;
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				v.setBackgroundColor(getResources().getColor(R.color.color_daily_item_drag_over));
				handled = true;
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				v.setBackgroundColor(Color.TRANSPARENT);
				handled = true;
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				v.setBackgroundColor(Color.TRANSPARENT);
				stopScrollThread();
				mDragButtons.setVisibility(View.INVISIBLE);
				handled = true;
				break;
			case DragEvent.ACTION_DROP:
				// find recordLayout
				View recordView = null;
				// Pages are tagged with their position in instantiateItem, so the middle page is
				// found by tag and not by child index.
				int count = mViewPager.getChildCount();
				for (int i=0; i < count; i++) {
					recordView = mViewPager.getChildAt(i);
					int page = ((Integer)recordView.getTag()).intValue();
					if (page == PAGE_MIDDLE) { // middle
						break;
					}
				}
				if (recordView != null) {
					// get recordLayout
					LinearLayout recordLayout = (LinearLayout) recordView
							.findViewById(R.id.linearLayout_record);
					// get insert position
					int insertPos = recordLayout.indexOfChild(v);
					ClipData clipData = event.getClipData();
					long id = Long.parseLong(clipData.getItemAt(0).getText().toString());
					// insert into recordLayout
					dropInsert(recordLayout, clipData, insertPos);
					
					// delete the original row from recordLayout and check whether the priority changed
					boolean isPriorityChanged = true;
					// The original row is found by id, skipping insertPos, because the copy just
					// inserted has the same id. Example with rows A,B,C: dropping A on B gives
					// A,A',B,C. The original is at 0, which is insertPos - 1, so the order is
					// unchanged. Dropping C on B gives A,C',B,C. The original is at 3, not next to
					// 1, so the priority changed.
					count = recordLayout.getChildCount();
					for (int i=0; i < count; i++) {
						View viewValue = recordLayout.getChildAt(i).findViewById(R.id.my_daily_view_value_id);
						if ((((Long)viewValue.getTag()).longValue() == id) && (insertPos != i)) {
							recordLayout.removeViewAt(i);
							if ((i == insertPos - 1) || (i == insertPos + 1)) {
								isPriorityChanged = false;
							}
							// Removing a row above the copy shifts it up one, so insertPos is kept
							// pointing at the copy for the neighbor lookup below.
							if (i < insertPos) {
								insertPos--;
							}
							break;
						}
					}
					v.setBackgroundColor(Color.TRANSPARENT);
					stopScrollThread();
					if (isPriorityChanged) {
						// update database 
						long prevId = -1;
						count = recordLayout.getChildCount();
						if (insertPos > 0) { // not top
							View viewValue = recordLayout.getChildAt(insertPos - 1).findViewById(R.id.my_daily_view_value_id);
							prevId = ((Long)viewValue.getTag()).longValue();
						}
						long nextId = -1;
						if (insertPos < count - 1) { // not bottom
							View viewValue =  recordLayout.getChildAt(insertPos + 1).findViewById(R.id.my_daily_view_value_id);
							nextId = ((Long)viewValue.getTag()).longValue();
						}
						// update priority of moved item
						mDatabase.updatePriority(id, prevId, nextId);
						// Saves the values still on screen, including the one carried in the clip,
						// before the cursors are reloaded and the pages rebuilt.
						updateRecord();
						
						for (Cursor c : mCursorList) {
							c.close();
						}
						mCursorList.clear();
						fillCursorList();
						mDailyPagerAdapter.notifyDataSetChanged();
					}
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
					stopScrollThread();
				}
				mDragButtons.setVisibility(View.INVISIBLE);
				handled = true;
				break;
			default:
				break;
			}
			return handled;
		}
	};
	
	/**
	 * Draws the drag shadow: a fixed-size rectangle in the habit color with the title on it, with
	 * the touch point at the center.
	 */
	private static class MyDragShadowBuilder extends DragShadowBuilder {
		private Paint mPaintColor = new Paint();
		private Paint mPaintTitle;
		private int mWidth;
		private int mHeight;
		private String mTitle;
		
		public MyDragShadowBuilder(int color, String title, Resources res) {
			mPaintColor.setStyle(Paint.Style.FILL);
			mPaintColor.setColor(color);
			
			mPaintTitle = new Paint();
			mPaintTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			mPaintTitle.setColor(res.getColor(R.color.color_overlay_text));
			mPaintTitle.setTextSize(res.getDimensionPixelSize(R.dimen.font_size_medium));
			mPaintTitle.setTextAlign(Paint.Align.LEFT);
			
			mHeight = res.getDimensionPixelSize(R.dimen.item_daily_height);
			mWidth = res.getDimensionPixelSize(R.dimen.daily_drag_width);
			int titleLength = title.length();
			// get the width of the text
			Rect rect = new Rect();
			mPaintTitle.getTextBounds(title, 0, titleLength, rect);
			// Cuts the title in proportion to how much wider it is than the shadow. Example: a
			// 20-character title 400 px wide in a 200 px shadow gives a ratio of 0.5, so the first
			// 10 characters are kept. An empty title has zero width, so the ratio is infinite and
			// the title is left as is.
			double cutRatio = (double)mWidth/rect.width();
			if (cutRatio < 1) { // no room
				mTitle = title.substring(0, (int)(titleLength*cutRatio));
			} else {
				mTitle = title;
			}
		}
		
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			size.set(mWidth, mHeight);
			touch.set(mWidth/2, mHeight/2);
		}
		
		@Override
		public void onDrawShadow(Canvas canvas) {
			canvas.drawRect(0, 0, mWidth, mHeight, mPaintColor);
			// Subtracting half of descent plus ascent (ascent is negative) places the baseline so
			// the text is centered vertically in the shadow.
			canvas.drawText(mTitle, 0, (mHeight / 2) - (mPaintTitle.descent() + mPaintTitle.ascent()) / 2, mPaintTitle);
		}
	}
	
	/**
	 * Background loop that scrolls a ScrollView by mDY every PERIOD milliseconds. It runs until
	 * isRun is cleared, and is created and stopped only through startScrollThread and
	 * stopScrollThread.
	 */
	private static class ScrollThread extends Thread {
		private static final int PERIOD = 50;
		// Written by the UI thread and read by this one, so both are volatile.
		private volatile boolean isRun = true;
		private ScrollView mScrollView;
		private volatile int mDY;
		
		public ScrollThread(ScrollView scrollView, int dy) {
			mScrollView = scrollView;
			mDY = dy;
		}
		
		/**
		 * Reuses the running thread only for the same ScrollView and the same direction, where a
		 * product of zero or more means the signs match. It returns false otherwise so the caller
		 * can start a new thread.
		 */
		public boolean setThread(ScrollView scrollView, int dy) {
			boolean isSet = false;
			if (mScrollView.equals(scrollView) && (mDY * dy >= 0)) {
				mDY = dy;
				isSet = true;
			}
			return isSet;
		}
		
		@Override
		public void run() {
			while(isRun) {
				// Scrolls by mDY every PERIOD (50 ms) until isRun is cleared. The view is only
				// touched on the UI thread, so the scroll is posted there.
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						mScrollView.scrollBy(0, mDY);
					}
				});
                try {
                    sleep(PERIOD);
                } catch (InterruptedException e) {
                }
            }
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily);

		mInflater = getLayoutInflater();
		mDatabase = new EzHabitDatabase(this);
		
		mDragButtons = (LinearLayout)findViewById(R.id.linearLayout_drag_buttons);
		findViewById(R.id.textView_drag_edit).setOnDragListener(mDragListenerButtons);
		findViewById(R.id.textView_drag_remove).setOnDragListener(mDragListenerButtons);
		
		mTodayDate = UtilDate.packIntDate();
		// A saved date wins over one from the intent, which wins over today.
		int extraDate = getIntent().getIntExtra(EXTRA_DATE, -1);
		// extraDate is used only on a fresh start; a recreated activity keeps its saved date.
		if (extraDate > 0 && savedInstanceState == null) { // date passed by intent
			mDate = extraDate;
		} else if (savedInstanceState != null) {  // restored state
			mDate = savedInstanceState.getInt(STATE_DATE);
		} else {
			mDate = mTodayDate;
		}
		setTitle(UtilDate.makeDateString(mDate, getResources().getConfiguration().locale));
		
		mCursorList = new LinkedList<Cursor>();
		
		// setup pager
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mDailyPagerAdapter = new DailyPagerAdapter();
		mViewPager.setAdapter(mDailyPagerAdapter);
		// Starting on the middle page without animation means the first onPageSelected call, if
		// there is one, leaves mDate as it is.
		mViewPager.setCurrentItem(PAGE_MIDDLE, false);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				// A drag that catches a scroll before it settles finds mDate already moved to the
				// side page, while the middle page still shows the day saved when that scroll began.
				if (state == ViewPager.SCROLL_STATE_DRAGGING && mPage == PAGE_MIDDLE) {
					// Saves the middle page's values as soon as a drag starts from it, before the
					// page and mDate change.
					updateRecord();
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (mPage == PAGE_LEFT) { // left
						// mDate has already moved one day back. The cursor for the old next day
						// (last in the list) is closed, and a cursor for the new previous day goes
						// in front, keeping left, middle, right order.
						Cursor c = mCursorList.pollLast();
						c.close();
						mCursorList.add(0, mDatabase.fetchDailyHabit(mDate - 1));
					} else if (mPage == PAGE_RIGHT) { // right
						// Mirror of the left case: the old previous day's cursor is dropped from
						// the front, and the new next day is appended.
						Cursor c = mCursorList.pollFirst();
						c.close();
						mCursorList.add(mDatabase.fetchDailyHabit(mDate + 1));
					}
					if (mPage != PAGE_MIDDLE) { // update page and reset middle
						mDailyPagerAdapter.notifyDataSetChanged();
						// The day is settled, so the jump back to the middle gives nothing back.
						mPage = PAGE_MIDDLE;
						mViewPager.setCurrentItem(PAGE_MIDDLE, false);
					}
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// A side page left before the scroll settled gives back its day, so the date
				// always counts from the middle page.
				if (mPage == PAGE_LEFT) {
					mDate++;
				} else if (mPage == PAGE_RIGHT) {
					mDate--;
				}
				mPage = position;
				if (mPage == PAGE_LEFT) { // left
					mDate--;
				} else if (mPage == PAGE_RIGHT) { // right
					mDate++;
				}
				setTitle(UtilDate.makeDateString(mDate, getResources().getConfiguration().locale));
			}
		});
		
		// show a message on first run or after an update
		boolean isNewVersion = false;
        SharedPreferences sp = this.getSharedPreferences(PREFS_AUTO_SETTINGS, Context.MODE_PRIVATE);
        // Stores the versionCode of the last run; 0 means the app has not run before. A smaller
        // stored value means an update, and commit writes the new value before the dialog is
        // shown.
        int runHistory = sp.getInt(KEY_RUN_HISTORY, 0);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            if (runHistory < versionCode) {
                isNewVersion = true;
                Editor editor = sp.edit();
                editor.putInt(KEY_RUN_HISTORY, versionCode);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (isNewVersion) {
        	if (runHistory == 0) { // first run
        		Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage(R.string.msg_first_run)
        		.setPositiveButton(R.string.label_ok, null);
        		AlertDialog alertDialog = builder.create();
        		alertDialog.show();
        	} else { // update
        		Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage(R.string.msg_new_version)
        		.setPositiveButton(R.string.label_ok, null);
        		AlertDialog alertDialog = builder.create();
        		alertDialog.show();
        	}
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the date is kept; the page position does not need saving because the pager always
		// settles on the middle page.
		savedInstanceState.putInt(STATE_DATE, mDate);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Today's date is read again because the day may have changed while the activity was
		// stopped; it decides which dates count as future.
		mTodayDate = UtilDate.packIntDate();
		mIsSavedBeforeStop = false;
		boolean isEmptyCursorList = false;
		// The list is empty on the first start, when the pages are not built yet. On later starts,
		// the old cursors are replaced and the pages rebuilt to pick up changes made on other
		// screens.
		if (mCursorList.size() > 0) {
			for (Cursor c : mCursorList) {
				c.close();
			}
			mCursorList.clear();
			isEmptyCursorList = true;
		}
		fillCursorList();
		if (isEmptyCursorList) {
			mDailyPagerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Skips the save when a menu action already saved just before leaving.
		if (!mIsSavedBeforeStop) {
			updateRecord();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The page cursors and the database opened in onCreate go with the screen.
		for (Cursor c : mCursorList) {
			c.close();
		}
		mDatabase.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_daily, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_new:
			intent = new Intent(this, NewHabitActivity.class);
			startActivity(intent);
			break;
		case R.id.action_habit:
			// The habit, monthly and record screens get the middle page saved first, with the flag
			// set so onStop does not save again. The new-habit and settings actions leave saving
			// to onStop.
			mIsSavedBeforeStop = true;
			updateRecord();
			intent = new Intent(this, HabitActivity.class);
			startActivity(intent);
			break;
		case R.id.action_monthly:
			mIsSavedBeforeStop = true;
			updateRecord();
			intent = new Intent(this, MonthlyActivity.class);
			startActivity(intent);
			break;
		case R.id.action_record:
			mIsSavedBeforeStop = true;
			updateRecord();
			intent = new Intent(this, RecordActivity.class);
			startActivity(intent);
			break;
		case R.id.action_settings:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Appends and does not clear, so the list must be empty before each call to end up with
	 * exactly three cursors.
	 */
	private void fillCursorList() {
		mCursorList.add(mDatabase.fetchDailyHabit(mDate - 1));
		mCursorList.add(mDatabase.fetchDailyHabit(mDate));
		mCursorList.add(mDatabase.fetchDailyHabit(mDate + 1));
	}
	
	/**
	 * Writes the middle page's values for mDate. Future dates are skipped because their value
	 * views are disabled.
	 */
	private void updateRecord() {
		if (mDate <= mTodayDate) { // not future
			// find recordLayout
			LinearLayout recordLayout = null;
			View recordView;
			// Pages are found by the position tag set in instantiateItem, since the pager's child
			// order does not follow page position.
			for (int i = 0; i < PAGE_NUM; i++) {
				recordView = mViewPager.getChildAt(i);
				int page = ((Integer)recordView.getTag()).intValue();
				if (page == PAGE_MIDDLE) {
					recordLayout = (LinearLayout) recordView
							.findViewById(R.id.linearLayout_record);
					break;
				}
			}

			if (recordLayout != null) {
				ArrayList<Long> recordIdList = new ArrayList<Long>();
				ArrayList<String> recordValues = new ArrayList<String>();
				int num = recordLayout.getChildCount();
				for (int index = 0; index < num; index++) {
					View v = recordLayout.getChildAt(index).findViewById(R.id.my_daily_view_value_id);
					recordIdList.add((Long)v.getTag());
					if (v instanceof Spinner) {
						Spinner s = (Spinner)v;
						recordValues.add(Integer.toString(s.getSelectedItemPosition()));
					} else if (v instanceof EditText) {
						EditText e = (EditText)v;
						// do not save blank if keyListener is numeric
						if (e.getText().length() == 0) {
							if (e.getInputType() == InputType.TYPE_CLASS_TEXT) {
								recordValues.add("");
							} else {
								recordValues.add("0");
							}
						} else {
							// Text that won't parse as a decimal, such as "1.2.3", is saved as 0.0
							// without a message.
							if (e.getInputType() == InputType.TYPE_NUMBER_FLAG_DECIMAL) { // decimal
								double decimal = 0;
								try {
									decimal = Double.parseDouble(e.getText().toString());
								} catch (NumberFormatException nfe) {
								}
								recordValues.add(Double.toString(decimal));
							} else if (e.getInputType() == InputType.TYPE_CLASS_TEXT) {
								recordValues.add(e.getText().toString());
							} else {
								// Digits that overflow an int, such as "99999999999", show a toast
								// and are saved as 0.
								int number = 0;
								try {
									number = Integer.parseInt(e.getText().toString());
								} catch (NumberFormatException nfe) {
									Toast.makeText(this,
											getResources().getString(R.string.msg_too_large_number),
											Toast.LENGTH_LONG).show();
								}
								recordValues.add(Integer.toString(number));
							}
						}
					} else if (v instanceof CheckBox) {
						CheckBox s = (CheckBox)v;
						if (s.isChecked()) {
							recordValues.add("1");
						} else {
							recordValues.add("0");
						}
					} else {
						recordValues.add("0");
					}
				}
				mDatabase.updateDailyRecord(mDate, recordIdList, recordValues);
				// The widget is refreshed only when today's record was written.
				if(mDate == mTodayDate) {
					// update widget 
					DailyWidgetProvider.sendUpdateWidget(this);
				}
			}
		}
	}
	
	/**
	 * At most one scroll thread runs at a time. Repeated location events in the same edge region
	 * only update the step, and a change of view or direction replaces the thread.
	 */
	private void startScrollThread(ScrollView scrollView, int dy) {
		if (mScrollThread == null) {
        	mScrollThread = new ScrollThread(scrollView, dy);
        	mScrollThread.start();
        } else if (!mScrollThread.setThread(scrollView, dy)) { // scroll view or direction changed
        	stopScrollThread();
        	mScrollThread = new ScrollThread(scrollView, dy);
        	mScrollThread.start();
        }
	}
	
	/**
	 * Clears the run flag and then joins, so the UI thread waits until the loop ends, up to one 50
	 * ms sleep.
	 */
	private void stopScrollThread() {
		if (mScrollThread != null) {
        	mScrollThread.isRun = false;
        	try {
				mScrollThread.join();
			} catch (InterruptedException e) {
			}
        	mScrollThread = null;
        }
	}
	
	/**
	 * recordValues must match the cursor row for row; instantiateItem builds it from the cursor's
	 * ids in the same order.
	 */
	private void fillRecord(LinearLayout parentLayout, Cursor cursor, ArrayList<String> recordValues, int date) {
		if (cursor.moveToFirst()) { // not empty
			int index = 0;
			do {
				RelativeLayout layout = fillRecordRow(parentLayout, cursor, recordValues.get(index), date);
				parentLayout.addView(layout);
				index++;
			} while (cursor.moveToNext());
		}
	}
	
	private RelativeLayout fillRecordRow(LinearLayout parent, Cursor cursor, String value, int date) {
		// Reads the four habit columns by name from the daily-habit cursor and passes them to the
		// full row builder.
		int color = cursor.getInt(cursor.getColumnIndex("color"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		byte type = (byte)cursor.getShort(cursor.getColumnIndex("type"));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		return fillRecordRow(parent, color, title, type, value, id, date);
	}
	
	/**
	 * Inflates one habit row. It stores state in tags that other code reads back: the type on the
	 * color view, the date on the title view, and the habit id on the value view.
	 */
	private RelativeLayout fillRecordRow(LinearLayout parent, int color, String title, byte type, String value, long id, int date) {
		RelativeLayout layout = (RelativeLayout)mInflater.inflate(R.layout.item_daily, parent, false);
		// color
		View viewColor = layout.findViewById(R.id.textView_color);
		viewColor.setBackgroundColor(color);
		viewColor.setTag(Byte.valueOf(type));
		// title
		TextView viewTitle = (TextView) layout.findViewById(R.id.textView_title);
		viewTitle.setText(title);
		viewTitle.setTag(Integer.valueOf(date));
		// value
		View viewValue;
		LayoutParams lp;
		// For five-point habits, the stored value is the spinner item index; a null value selects
		// item 0.
		if (type == Habit.TYPE_FIVE) { // five point scale
			Spinner v = new Spinner(this);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_five_point_scale, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			v.setAdapter(adapter);
			if (value != null) {
				v.setSelection(Integer.parseInt(value));
			} else {
				v.setSelection(0);
			}
			viewValue = v;
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		} else if ((type == Habit.TYPE_INT)||(type == Habit.TYPE_DECIMAL)||(type == Habit.TYPE_STRING)) { // number, decimal or free text
			EditText e = new EditText(this);
			// Int and decimal fields get key listeners that accept only digits, or digits and '.',
			// so a minus sign or letters can't be typed.
			if (type == Habit.TYPE_INT) {
				e.setInputType(InputType.TYPE_CLASS_NUMBER);
				e.setKeyListener(new NumberKeyListener(){
					@Override
					public int getInputType() {
						return InputType.TYPE_CLASS_NUMBER;
					}
					@Override
					protected char[] getAcceptedChars() {
						char[] accepted = new char[]{'0', '1', '2', '3', '4','5', '6', '7', '8', '9'};
						return accepted;
					}
				});
			} else if (type == Habit.TYPE_DECIMAL) {
				e.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				e.setKeyListener(new NumberKeyListener(){
					@Override
					public int getInputType() {
						return InputType.TYPE_NUMBER_FLAG_DECIMAL;
					}
					@Override
					protected char[] getAcceptedChars() {
						char[] accepted = new char[]{'0', '1', '2', '3', '4','5', '6', '7', '8', '9', '.'};
						return accepted;
					}
				});
			} else {
				e.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			e.setTextAppearance(this, R.style.FontMediumNormal);
			
			// to disable dragging
			e.setOnDragListener(new OnDragListener(){
				@Override
				public boolean onDrag(View v, DragEvent event) {
					return true;
				}
			});
			
			if (value != null) {
				if (value.length() == 0) {
					e.setText("");
				} else if (((type == Habit.TYPE_INT) && (Integer.parseInt(value) == 0)) ||
						((type == Habit.TYPE_DECIMAL) && (Double.parseDouble(value) == 0))) {
					e.setText("");
				} else {
					e.setText(value);
				}
			} else {
				e.setText("");
			}
			viewValue = e;
			lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.item_daily_value_width),
					LayoutParams.WRAP_CONTENT);
		} else { // check box
			CheckBox v = new CheckBox(this);
			// The box is checked only when the stored value parses to 1; null or any other number
			// leaves it unchecked.
			if ((value != null) && (Integer.parseInt(value) == 1)) {
				v.setChecked(true);
			} else {
				v.setChecked(false);
			}
			viewValue = v;
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		// The shared id lets updateRecord and the drag listeners find the value view whatever its
		// widget class.
		viewValue.setId(R.id.my_daily_view_value_id);
		viewValue.setTag(Long.valueOf(id));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		viewValue.setLayoutParams(lp);
		// Rows for future dates can't be edited, so updateRecord never has values for them.
		if (date > mTodayDate) {
			viewValue.setEnabled(false);
		}
		
		layout.addView(viewValue);
		
		// Every row can be dragged and can take a drop.
		layout.setOnLongClickListener(mLongClickListenerDragDrop);
		layout.setOnDragListener(mDragListenerItem);
		
		return layout;
	}

	/**
	 * Rebuilds a row from the six clip items, in the order the long-click handler wrote them, and
	 * inserts it at insertPos.
	 */
	private void dropInsert(LinearLayout parentLayout, ClipData clipData, int insertPos) {
		long id = Long.parseLong(clipData.getItemAt(0).getText().toString());
		int color = Integer.parseInt(clipData.getItemAt(1).getText().toString());
		String title = clipData.getItemAt(2).getText().toString();
		String value = clipData.getItemAt(3).getText().toString();
		byte type = Byte.parseByte(clipData.getItemAt(4).getText().toString());
		int date = Integer.parseInt(clipData.getItemAt(5).getText().toString());

		RelativeLayout layout = fillRecordRow(parentLayout, color, title, type, value, id, date);
		parentLayout.addView(layout, insertPos);
	}
	
	/**
	 * Builds the three pages from mDate and mCursorList.
	 */
	private class DailyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return PAGE_NUM;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// inflate content view
			View view = mInflater.inflate(R.layout.fragment_daily, container, false);
			// Each page is tagged with its position so updateRecord and the row drop handler can
			// find the middle page.
			view.setTag(new Integer(position));
			int date;
			if (position == PAGE_LEFT) { // left
				date = mDate - 1;
			} else if (position == PAGE_RIGHT) { // right
				date = mDate + 1;
			} else {
				date = mDate; // middle
			}
			Cursor c = mCursorList.get(position);
			// show message if date is future
			TextView textViewFuture = (TextView)view.findViewById(R.id.textView_future);
			if (date > mTodayDate) {
				textViewFuture.setVisibility(View.VISIBLE);
			} else {
				textViewFuture.setVisibility(View.GONE);
			}
			// show empty list text view when habit list is empty
			TextView textViewEmpty = (TextView)view.findViewById(R.id.textView_empty_list);
			if (c.getCount() > 0) { // not empty
				textViewEmpty.setVisibility(View.GONE);
				
				// fetch record
				ArrayList<Long> recordIdList = new ArrayList<Long>();
				// Collects the habit ids in cursor order so fetchDailyRecord returns values in the
				// order fillRecord walks the cursor.
				c.moveToFirst();
				do {
					recordIdList.add(c.getLong(c.getColumnIndex("_id")));
				} while (c.moveToNext());
				ArrayList<String> recordValues = mDatabase.fetchDailyRecord(date, recordIdList);
				// fill daily
				LinearLayout recordLayout = (LinearLayout)view.findViewById(R.id.linearLayout_record);
				fillRecord(recordLayout, c, recordValues, date);
			} else {
				textViewEmpty.setVisibility(View.VISIBLE);
			}
			ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollView_record);
			// Returning true on ACTION_DRAG_STARTED makes the scroll view receive location events.
			// Example: with a height of 800 and an edge region of 100, y below 100 scrolls up by
			// one step, y above 700 scrolls down, and anywhere else stops the scroll thread.
			scrollView.setOnDragListener(new OnDragListener(){
				@Override
				public boolean onDrag(View v, DragEvent event) {
					boolean handled = false;
					switch(event.getAction()){
					case DragEvent.ACTION_DRAG_STARTED:
						handled = true;
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						handled = true;
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						// scroll while dragging near the top or bottom edge
						float y = event.getY();
						int height = v.getHeight();
						Resources res = getResources();
						int dragRegionHeight = res.getDimensionPixelSize(R.dimen.daily_drag_scroll_region_height);
						int step = res.getDimensionPixelSize(R.dimen.daily_drag_scroll_step);
						if (y < dragRegionHeight) {
							startScrollThread((ScrollView)v, -step);
						} else if (y > height - dragRegionHeight) {
							startScrollThread((ScrollView)v, step);
						} else {
							stopScrollThread();
						}
						handled = true;
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						stopScrollThread();
						handled = true;
						break;
					case DragEvent.ACTION_DROP:
						break;
					default:
						break;
					}
					return handled;
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged call destroy and rebuild all three
			// pages, so they always match the current mDate and cursors.
			return POSITION_NONE;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
