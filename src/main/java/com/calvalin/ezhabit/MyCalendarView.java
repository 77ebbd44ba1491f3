/*
 * Draws one month as a grid with a row of weekday names on top, one row per week and seven
 * columns, and reports taps on a cell to an OnDateClickListener. initCalendar builds the date grid
 * and the row count, onSizeChanged turns them into cell rectangles, and onDraw paints from both.
 * Callers append per-cell value arrays with addValues, which go into three lists kept in step by
 * index. With no valid entry chosen through setValuesIdx, each cell shows coloured circles, one
 * per entry up to sixteen; otherwise it shows the chosen entry's value as an icon or text.
 */
package com.calvalin.ezhabit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyCalendarView extends View {
	private static final int DEFAULT_HEIGHT = 200;
	private static final int DEFAULT_WIDTH = 200;
	/**
	 * Caps how many entries get a circle, both in setCircleList and in the circle loop of onDraw;
	 * entries beyond it are never drawn as circles.
	 */
	public static final int MAXIMUM_CIRCLE_COUNT = 16;

	OnDateClickListener mOnDateClickListener = null;
	/**********************************************************************
	 * Calendar 정보를 저장하기 위한 변수들
	 **********************************************************************/
	private int mYear;
	private int mMonth;
	private int mRowCount;
	/**
	 * mDates holds one packed date per cell in row-major grid order and is what the click listener
	 * receives; mDayOfMonth holds the day number printed in the same cell, which isValidCell also
	 * reads.
	 */
	private int[][] mDates;
	private int[][] mDayOfMonth;
	private ArrayList<Integer> mColorList;
	/**********************************************************************
	 * 결과값(이것은 항목별로 다른 값)을 저장하는 변수들
	 **********************************************************************/
	private ArrayList<String[][]> mValuesList;
	/**
	 * mTypeList and mColorList run parallel to mValuesList by index: addValues appends to all
	 * three together and initCalendar replaces all three.
	 */
	private ArrayList<Byte> mTypeList;
	/**
	 * -1 means no entry is chosen, so onDraw shows circles; any index outside the list behaves the
	 * same way.
	 */
	private int mValuesIdx = -1;
	/**********************************************************************
	 * cell들을 화면에 그리기 위한 Paint 객체들
	 **********************************************************************/
	private Paint mTopCellPaint;
	private Paint mDayOfWeekPaint;
	private Paint mCellPaint;
	private Paint mInvalidCellPaint;
	private Paint mDatePaint;
	private Paint mValuePaint;
	private Paint mCircleOffPaint;
	private Paint mCircleOnPaint;
	/**********************************************************************
	 * 그 외
	 **********************************************************************/
	private int mDayOfWeekHeight;
	private int mDateHeight;
	private int mValueHeight;
	private int mDateMargin;
	private Rect mRect;
	private Rect[][] mRectDates;
	private Rect[][] mRectValues;
	private Rect[] mRectDayOfWeek;
	/**
	 * One {x offset, y offset, radius} triple per circle, measured from the top-left of a cell's
	 * value rectangle, so every cell reuses the same layout.
	 */
	private float[][] mCircles;
	/**********************************************************************
	 * 비트맵들(아이콘)
	 **********************************************************************/
	private Bitmap mBitmapTrue;
	private Bitmap mBitmapFalse;
	private Bitmap[] mBitmapFive;
	private Bitmap mBitmapNot;
	
	// 생성자들...
	public MyCalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MyCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		/**********************************
		 * 기본 Calendar 정보 얻기
		 **********************************/
		Calendar c = UtilDate.getCalendar();
		
		// Must run before the first layout, because onSizeChanged divides the height by mRowCount.
		initCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
		
		/************************************
		 * Paint 준비
		 ************************************/
		Resources res = getResources();
		
		// 가장 윗줄 cell에 대한 Paint
		mTopCellPaint = new Paint();
		mTopCellPaint.setStyle(Paint.Style.FILL);
		mTopCellPaint.setColor(res.getColor(R.color.color_calendar_top_cell_fill));
		
		// 요일 정보에 대한 Paint
		mDayOfWeekPaint = new Paint();
		mDayOfWeekPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mDayOfWeekPaint.setColor(res.getColor(R.color.color_normal_text));
		mDayOfWeekPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.my_calendar_view_day_of_week_font_size));
		mDayOfWeekPaint.setTextAlign(Paint.Align.CENTER);
		
		// cell에 대한 Paint
		mCellPaint = new Paint();
		mCellPaint.setStyle(Paint.Style.FILL);
		mCellPaint.setColor(res.getColor(R.color.color_calendar_cell_fill));
		// 유효하지 않은 cell에 대한 Paint
		mInvalidCellPaint = new Paint();
		mInvalidCellPaint.setStyle(Paint.Style.FILL);
		mInvalidCellPaint.setColor(res.getColor(R.color.color_calendar_invalid_cell_fill));
		
		// 날짜에 대한 Paint
		mDatePaint = new Paint();
		mDatePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mDatePaint.setColor(res.getColor(R.color.color_light_text));
		mDatePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.my_calendar_view_date_font_size));
		mDatePaint.setTextAlign(Paint.Align.RIGHT);
		
		// 결과 값에 대한 Paint
		mValuePaint = new Paint();
		mValuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		mValuePaint.setColor(res.getColor(R.color.color_black_text));
		mValuePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.my_calendar_view_value_font_size));
		mValuePaint.setTextAlign(Paint.Align.CENTER);
		
		// 동그라미 색칠하지 않은 것
		mCircleOffPaint = new Paint();
		mCircleOffPaint.setStyle(Paint.Style.STROKE);
		mCircleOffPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.my_calendar_view_circle_stroke_width));
		
		mCircleOnPaint = new Paint();
		mCircleOnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mCircleOnPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.my_calendar_view_circle_stroke_width));
		
		/*****************************************
		 * 비트맵들을 dencode한다.
		 *****************************************/
		mBitmapTrue = BitmapFactory.decodeResource(res, R.drawable.ic_bool_true);
		mBitmapFalse = BitmapFactory.decodeResource(res, R.drawable.ic_bool_false);
		mBitmapFive = new Bitmap[6];
		mBitmapFive[0] = BitmapFactory.decodeResource(res, R.drawable.ic_five_0);
		mBitmapFive[1] = BitmapFactory.decodeResource(res, R.drawable.ic_five_1);
		mBitmapFive[2] = BitmapFactory.decodeResource(res, R.drawable.ic_five_2);
		mBitmapFive[3] = BitmapFactory.decodeResource(res, R.drawable.ic_five_3);
		mBitmapFive[4] = BitmapFactory.decodeResource(res, R.drawable.ic_five_4);
		mBitmapFive[5] = BitmapFactory.decodeResource(res, R.drawable.ic_five_5);
		mBitmapNot = BitmapFactory.decodeResource(res, R.drawable.ic_text_not);

		/*****************************************
		 * 기타 설정
		 *****************************************/
		// 요일 정보 글자의 높이
		Rect dayOfWeekRect = new Rect();
		// Text heights are measured once from sample strings and then drive the row heights and
		// the text baselines.
		String testDayOfWeek = "MON";
		mDayOfWeekPaint.getTextBounds(testDayOfWeek, 0, testDayOfWeek.length(), dayOfWeekRect);
		mDayOfWeekHeight = dayOfWeekRect.height();
		
		// 날짜 정보 글자의 높이
		Rect dateRect = new Rect();
		String testDate = "28";
		mDatePaint.getTextBounds(testDate, 0, testDate.length(), dateRect);
		mDateHeight = dateRect.height();
		
		// 날짜와 결과 정보 사이의 여백
		mDateMargin = res.getDimensionPixelSize(R.dimen.my_calendar_view_date_margin);
		
		// 결과 정보 글자의 높이 
		Rect valueRect = new Rect();
		String testValue = "Pg02";
		mValuePaint.getTextBounds(testValue, 0, testValue.length(), valueRect);
		mValueHeight = valueRect.height();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for at least 200 px each way, and resolveSize then applies the parent's EXACTLY or
		// AT_MOST limit.
		int widthSize = Math.max(DEFAULT_WIDTH, getSuggestedMinimumWidth());
		int heightSize = Math.max(DEFAULT_HEIGHT, getSuggestedMinimumHeight());
		
		setMeasuredDimension(
				resolveSize(widthSize, widthMeasureSpec),
				resolveSize(heightSize, heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// 요일 정보가 들어갈 위치 정보를 구한다.
		int dayOfWeekPadding = getResources().getDimensionPixelSize(R.dimen.my_calendar_view_day_of_week_vertical_padding);
		int dayOfWeekTop = getPaddingTop();
		int dayOfWeekBottom = dayOfWeekTop + mDayOfWeekHeight + dayOfWeekPadding * 2;
		// The cell area starts one pixel below the weekday strip, whose height is the text height
		// plus vertical padding above and below.
		mRect = new Rect(getPaddingLeft(), dayOfWeekBottom + 1,
				w - getPaddingRight(),
				h - getPaddingBottom());
		
		// cell 하나의 가로, 세로 길이(pixel)
		int width = mRect.width() / 7;
		// Integer division can leave spare pixels, for example 703 px wide gives 100 px cells and
		// 3 px left over.
		int height = mRect.height() / mRowCount;
		
		// mRect를 가로, 세로를 width, height의 정수배만큼 줄인다.
		int oldWidth = mRect.width();
		int oldHeight = mRect.height();
		mRect.set(mRect.left, mRect.top,
				mRect.left + (width * 7),
				mRect.top + (height * mRowCount));
		// Centres the trimmed grid in the old area, so in the 703 px case it shifts right by (703
		// - 700) / 2 = 1 px.
		mRect.offset((oldWidth - mRect.width())/2, (oldHeight - mRect.height())/2);
		
		// cell에 대한 위치 정보
		int x = 0;
		int y = mRect.top;
		
		// 날짜에 대한 Rect
		mRectDates = new Rect[mRowCount][7];
		mRectValues = new Rect[mRowCount][7];
		// Each value rectangle starts below the day number plus a margin above and below it, and
		// is inset by valueMargin on the other three sides.
		int dateVMargin = (int) (Math.round(mDateHeight + (mDateMargin * 2))+0.1);
		int valueMargin = (int) Math.round(getResources().getDimensionPixelSize(R.dimen.my_calendar_view_value_margin)+0.1);
		for (int i=0; i<mRowCount; i++) {
			x = mRect.left;
			for (int j=0; j<7; j++) {
				// A one-pixel inset on every side leaves a two-pixel gap between neighbouring
				// cells, which shows as grid lines.
				mRectDates[i][j] = new Rect(x+1, y+1, x+width-1, y+height-1);
				x += width;
				mRectValues[i][j] = new Rect(
						mRectDates[i][j].left + valueMargin,
						mRectDates[i][j].top + dateVMargin,
						mRectDates[i][j].right - valueMargin,
						mRectDates[i][j].bottom - valueMargin);

			}
			y += height;
		}
		
		// 요일의 Rect
		mRectDayOfWeek = new Rect[7];
		for (int j=0; j<7; j++) {
			mRectDayOfWeek[j] = new Rect(mRectDates[0][j].left, dayOfWeekTop,
					mRectDates[0][j].right, dayOfWeekBottom);
		}

		// 동그라미들을 위치를 미리 저장한다.
		setCircleList();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Row 1 always belongs to the shown month and starts on the locale's first weekday, so its
		// first cell gives the names for the seven columns in order.
		Calendar c = UtilDate.unpackIntDate(mDates[1][0]);

		/********************************************************
		 *  day of week의 cell들을 그린다.
		 ********************************************************/
		for (int i=0; i<7; i++) {
			canvas.drawRect(mRectDayOfWeek[i], mTopCellPaint);
			// The baseline sits half the text height below the cell centre, which centres the
			// label vertically.
			canvas.drawText(new SimpleDateFormat("E").format(c.getTime()), mRectDayOfWeek[i].centerX(), mRectDayOfWeek[i].centerY() + mDayOfWeekHeight/2, mDayOfWeekPaint);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		String[][] values = null;
		byte type = 0;
		// Single-entry mode is used only for an index inside the list; otherwise values stays null
		// and the circle summary is drawn.
		if (mValuesIdx >= 0 && mValuesIdx < mValuesList.size()) {
			values = mValuesList.get(mValuesIdx);
			type = mTypeList.get(mValuesIdx);
		}
		
		/********************************************************
		 *  일자와 결과값(계산값)의 표시 위치를 결정한다.(이것은 날짜가 바뀌는 상황때문)
		 ********************************************************/
		int left = 0;
		int dateVMargin = mDateHeight + mDateMargin;
		// 결과값(비트맵)의 절반 크기
		int valueMargin = Math.min(mRectDates[0][0].bottom - mRectDates[0][0].top - dateVMargin, mRectDates[0][0].width()) / 4;
		Rect rectBitmap;

		/********************************************************
		 *  날짜, 결과값 등의 텍스트를 그리낟.
		 ********************************************************/
		for (int i=0; i<mRowCount; i++) {
			//텍스트 값에 대한 세로 위치를 미리 계산한다. 모든 가로셀에 대한 정보는 한번만 계산하면 된다.
			int centerY = mRectValues[i][0].centerY();
			// Subtracting half of (ascent + descent) from the centre puts the baseline where the
			// glyphs come out vertically centred.
			int textY = (int) (Math.ceil(centerY -
					(mValuePaint.ascent() + mValuePaint.descent()) / 2) + 0.1);
			
			for (int j=0; j<7; j++) {
				// Cells from the neighbouring months get the invalid fill but still show their day
				// number.
				if (true == isValidCell(i, mDayOfMonth[i][j])) {
					canvas.drawRect(mRectDates[i][j], mCellPaint);
				} else {
					canvas.drawRect(mRectDates[i][j], mInvalidCellPaint);
				}

				//날짜 정보를 그린다.
				canvas.drawText(Integer.toString(mDayOfMonth[i][j]),
						mRectDates[i][j].right - mDateMargin, mRectDates[i][j].top + dateVMargin, mDatePaint);
				
				//여러 항목들을 나타내기 위해서 동그라미 표시를 한다.
				if (values == null) {
					// Entries are drawn from the last index down, so lower indices are painted on
					// top if circles overlap.
					int len = Math.min(mValuesList.size(), MAXIMUM_CIRCLE_COUNT);
					for (int k=len-1; k>=0; k--) {
						String[][] v = mValuesList.get(k);
						if (v == null || v[i][j] == null)
							continue;
						
						// An empty string draws an outline circle, any other text a filled one; a
						// null array or a null cell draws nothing.
						if (v[i][j].equals("")) {
							// 체크가 안 되었을 때
							mCircleOffPaint.setColor(mColorList.get(k));
							canvas.drawCircle(
									mRectValues[i][j].left+mCircles[k][0],
									mRectValues[i][j].top+mCircles[k][1],
									mCircles[k][2], mCircleOffPaint);
						} else {
							mCircleOnPaint.setColor(mColorList.get(k));
							canvas.drawCircle(
									mRectValues[i][j].left+mCircles[k][0],
									mRectValues[i][j].top+mCircles[k][1],
									mCircles[k][2], mCircleOnPaint);
						}
					}
				}

				// type에 따라 다르게 표시한다.
				left = (int) (mRectValues[i][j].centerX() + 0.1);
				// The icon square is centred on the value rectangle horizontally and on the row's
				// value centre vertically.
				rectBitmap = new Rect(left - valueMargin, centerY - valueMargin
						, left + valueMargin, centerY + valueMargin);
				
				Paint p = new Paint();
				if (values != null && values[i][j] != null) {
					if (type == Habit.TYPE_BOOL) {
						if (values[i][j].equals("1")) {
							canvas.drawBitmap(mBitmapTrue, null, rectBitmap, p);
						} else {
							canvas.drawBitmap(mBitmapFalse, null, rectBitmap, p);
						}
					} else if (type == Habit.TYPE_FIVE) {
						// Text that is not a number, or a number outside 0..5, falls back to icon
						// 0, so the array index stays in range.
						int q = 0;
						try {
							q = Integer.parseInt(values[i][j]);
						} catch (NumberFormatException e) {
							q = 0;
						}
						if (q < 0 || q > 5) {
							q = 0;
						}
						canvas.drawBitmap(mBitmapFive[q], null, rectBitmap, p);
					} else if (type == Habit.TYPE_INT
							|| type == Habit.TYPE_DECIMAL) {
						// An empty string or a numeric zero draws the "not" icon instead of text.
						if (!values[i][j].equals("") && Double.parseDouble(values[i][j]) != 0) {
							canvas.drawText(values[i][j], left, textY, mValuePaint);
						} else {
							canvas.drawBitmap(mBitmapNot, null, rectBitmap, p);
						}
					} else {
						if (values[i][j].equals("")) {
							canvas.drawBitmap(mBitmapNot, null, rectBitmap, p);
						} else {
							canvas.drawText(values[i][j], left, textY, mValuePaint);
						}
					}
				}
			}// for j
		}// for i
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// Only the finger-up event triggers a click, and returning true on every event keeps this
		// view receiving the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i=0; i<mRowCount; i++) {
				for (int j=0; j<7; j++) {
					// Cells from the neighbouring months are clickable too and report their own
					// dates.
					if (mRectDates[i][j].contains(x, y) && mOnDateClickListener != null) {
						mOnDateClickListener.onDateClick(mDates[i][j]);
					}
				}
			}
		
		}
		return true;
	}
	
	/**
	 * Row 0 day numbers above 20 can only come from the previous month, and last-row day numbers
	 * below 10 only from the next one, since a month spans at least four rows.
	 */
	private boolean isValidCell(int rowIdx, int dayOfMonth) {
		// 이전 달에서 넘어온 마지막 주에 포함되어 있고, 21일 이후이면 유효하지 않다.
		if (rowIdx == 0 && dayOfMonth > 20)
			return false;
		
		// 다음 달에 포함되어있고 10일 이전에 해당하는 경우..
		if (rowIdx == (mRowCount-1) && dayOfMonth < 10)
			return false;
		
		return true;
	}
	
	public interface OnDateClickListener {
		public void onDateClick(int date);
	}

	/**
	 * initCalendar also empties the value, type and colour lists, so entries added for the old
	 * month must be added again.
	 */
	public void setYearMonth(int year, int month) {
		// 년도와 월로 새로운 달의 정보를 얻는다.
		initCalendar(year, month);
		// The cell rects hold one row per week, so a view already laid out rebuilds them for the
		// new month's row count.
		if (mRectDates != null) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
		
		invalidate();
	}
	
	public void addValues(String[] values1D, byte type, int color) {
		// Cells are filled in row-major order from values1D, one entry per valid cell, so the
		// array needs at least as many entries as the month has days; grid cells outside the month
		// stay null.
		String[][] values = new String[mRowCount][7];
		
		int ii = 0;
		for (int i=0; i<mRowCount; i++) {
			for (int j=0; j<7; j++) {
				if (isValidCell(i, mDayOfMonth[i][j])) {
					values[i][j] = values1D[ii];
					ii++;
				} else {
					values[i][j] = null;
				}
			}
		}
		
		// Appending to all three lists together keeps their indices matched for onDraw and
		// setValuesIdx.
		mValuesList.add(values);
		mTypeList.add(type);
		mColorList.add(color);
		// 동그라미를 그리기 위한 준비를 한다.
		setCircleList();
	}

	public void setValuesIdx(int idx) {
		mValuesIdx = idx;
		invalidate();
	}
	/**
	 * Does nothing before the first layout because mRectValues is still null; onSizeChanged calls
	 * it again once the rectangles exist.
	 */
	private void setCircleList() {
		if (mRectValues != null) {
			int len = mValuesList.size();
			if (len > MAXIMUM_CIRCLE_COUNT)
				len = MAXIMUM_CIRCLE_COUNT;
			mCircles = new float[len][3];
			int margin = getResources().getDimensionPixelSize(R.dimen.my_calendar_view_value_margin);
			int width = mRectValues[0][0].width();
			int height = mRectValues[0][0].height();
			float radius = 0;
			// One circle sits centred horizontally and touching the bottom edge, with a radius of
			// a quarter of the smaller side.
			if (len == 1) {
				// 중앙에 그린다.
				radius = Math.min((float) width / 2, (float) height / 2) / 2;
				mCircles[0][0] = (float) width / 2;
				mCircles[0][1] = height - radius;
				mCircles[0][2] = radius;
			} else if (len == 2) {
				// Two circles sit at the left and right edges of the bottom row, for example width
				// 100, margin 4, height 60 gives radius min(24, 30) = 24 and centres at x 24 and
				// 76, y 36.
				radius = Math.min((float) (width - margin) / 4, (float) height / 2);
				float y = height - radius;
				mCircles[0][0] = radius;
				mCircles[1][0] = width - radius;
				for (int i=0; i<2; i++) {
					mCircles[i][1] = y;
					mCircles[i][2] = radius;
				}
			} else if (len == 3) {
				radius = Math.min((float) (width - 2 * margin) / 6, (float) height / 2);
				float y = height - radius;
				mCircles[0][0] = radius;
				mCircles[1][0] = radius * 3 + margin;
				mCircles[2][0] = width - radius;
				for (int i = 0; i < 3; i++) {
					mCircles[i][1] = y;
					mCircles[i][2] = radius;
				}
			} else {
				// 가로는 4개를 기준으로 한다.
				int verticalCount = (len - 1) / 4 + 1;
				radius = Math.min((float) (width - 3 * margin) / 8,
						(float) (height - margin * (verticalCount - 1)) / (2 * verticalCount));
				float y = 0;
				for (int i = 0; i < len; i++) {
					// Example with 5 entries, width 100, height 60, margin 4: two rows, radius
					// min(88 / 8, 56 / 4) = 11; entry 0 (q = 1) sits at x 11, y 60 - (33 + 4) =
					// 23, and entry 4 (q = 0) at x 11, y 49.
					int q = verticalCount - 1 - i / 4;
					int r = i % 4;
					if (r == 0)
						y = height - ((q * 2 + 1) * radius + margin * q);
					mCircles[i][0] = (r * 2 + 1) * radius + margin * r;
					mCircles[i][1] = y;
					mCircles[i][2] = radius;
				}
			}
		}
	}

	private void initCalendar(int year, int month) {
		mYear = year;
		mMonth = month;
		Calendar cFirst = UtilDate.getCalendar(mYear, mMonth, 1);
		Calendar cLast = (Calendar) cFirst.clone();
		
		// 해당 월의 첫번째 날과 마지막 날
		int leadingDays = cFirst.get(Calendar.DAY_OF_WEEK) - cFirst.getFirstDayOfWeek();
		if (leadingDays < 0)
			leadingDays += 7;
		cFirst.add(Calendar.DAY_OF_MONTH, -leadingDays);
		cLast.set(Calendar.DAY_OF_MONTH, cLast.getActualMaximum(Calendar.DAY_OF_MONTH));

		// The week number of the last day equals the number of rows the grid needs, once a partial
		// first week counts as week 1 whatever the locale's minimal days in the first week.
		cLast.setMinimalDaysInFirstWeek(1);
		// Example: a 31-day month starting on Saturday in a Sunday-first locale ends in week 6, so
		// six rows.
		mRowCount = cLast.get(Calendar.WEEK_OF_MONTH);
		
		mDates = new int[mRowCount][7];
		mDayOfMonth = new int[mRowCount][7];
		
		int x = UtilDate.packIntDate(cFirst);
		for (int i=0; i<mRowCount; i++) {
			for (int j=0; j<7; j++) {
				mDates[i][j] = x;
				mDayOfMonth[i][j] = UtilDate.unpackIntDate(x).get(Calendar.DATE);
				x++;
			}
		}
		
		// New lists drop every entry added for an earlier month, which is why setYearMonth callers
		// must add values again.
		mValuesList = new ArrayList<String[][]>();
		mTypeList = new ArrayList<Byte>();
		mColorList = new ArrayList<Integer>();
	}

	/**
	 * A null listener turns tap reporting off, since onTouchEvent checks for null before calling.
	 */
	public void setOnDateClickListener(OnDateClickListener listener) {
		mOnDateClickListener = listener;
	}
}
