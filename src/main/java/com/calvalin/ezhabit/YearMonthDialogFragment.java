/*
 * Shows an alert dialog with two number pickers for a year and a month, and reports the chosen
 * pair to a registered listener when OK is pressed. newInstance stores the bounds and starting
 * values in the fragment arguments, and onCreateDialog reads them back. Months are converted
 * between Calendar's zero-based form and the pickers' 1 to 12. In the last selectable year, the
 * month picker's upper bound drops to the given maximum month.
 */
package com.calvalin.ezhabit;

import java.util.Calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class YearMonthDialogFragment extends DialogFragment {
	private NumberPicker mYearPicker = null;
	private NumberPicker mMonthPicker = null;
	/**
	 * Highest month, 1-based, allowed in the last year; the year listener reads it again each time
	 * the year changes.
	 */
	private int mMaxMonth;

	public static final String KEY_MIN_YEAR = "min_year";
	public static final String KEY_MAX_YEAR = "max_year";
	public static final String KEY_MAX_MONTH = "max_month";
	public static final String KEY_CUR_YEAR = "cur_year";
	public static final String KEY_CUR_MONTH = "cur_month";

	/**
	 * maxCalMonth and curCalMonth are zero-based Calendar months; arguments, unlike fields,
	 * survive the framework recreating the fragment.
	 */
	static YearMonthDialogFragment newInstance(int minYear, int maxYear, int maxCalMonth,
			int curYear, int curCalMonth) {
		YearMonthDialogFragment fragment = new YearMonthDialogFragment();

		Bundle args = new Bundle();
		args.putInt(KEY_MIN_YEAR, minYear);
		args.putInt(KEY_MAX_YEAR, maxYear);
		args.putInt(KEY_MAX_MONTH, maxCalMonth);
		args.putInt(KEY_CUR_YEAR, curYear);
		args.putInt(KEY_CUR_MONTH, curCalMonth);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		super.onCreateDialog(savedInstanceState);

		Bundle args = getArguments();
		int minYear = args.getInt(KEY_MIN_YEAR);
		int maxYear = args.getInt(KEY_MAX_YEAR);
		mMaxMonth = calendarToNumberMonth(args.getInt(KEY_MAX_MONTH));
		int curYear = args.getInt(KEY_CUR_YEAR);
		int curMonth = calendarToNumberMonth(args.getInt(KEY_CUR_MONTH));

		LayoutInflater inflater = getActivity().getLayoutInflater();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = inflater.inflate(R.layout.dialog_year_month, null);
		builder.setMessage(R.string.dialog_year_month_name).setView(view);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// With no listener set, OK only closes the dialog; the picker month is turned back
				// to zero-based before reporting.
				if (mListener != null) {
					int year = mYearPicker.getValue();
					int calMonth = numberToCalendarMonth(mMonthPicker.getValue());
					mListener.onYearMonthSelected(year, calMonth);
				}
			}
		});
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		mYearPicker = (NumberPicker) view.findViewById(R.id.numberPicker_year);
		mYearPicker.setMinValue(minYear);
		mYearPicker.setMaxValue(maxYear);
		mYearPicker.setWrapSelectorWheel(false);
		mYearPicker.setValue(curYear);
		mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberpicker, int oldYear, int newYear) {
				// 마지막 연도에서는 선택 가능한 월을 최대 월까지로 제한
				if (newYear < mYearPicker.getMaxValue()) {
					mMonthPicker.setMaxValue(12);
				} else {
					mMonthPicker.setMaxValue(mMaxMonth);
				}
				// setMaxValue can switch wrapping back on, so it is turned off again after each
				// range change; lowering the maximum also pulls a larger selected month down to
				// it.
				mMonthPicker.setWrapSelectorWheel(false);
			}
		});

		mMonthPicker = (NumberPicker) view.findViewById(R.id.numberPicker_month);
		mMonthPicker.setMinValue(1);
		// The month range starts as the year listener sets it: capped at mMaxMonth in the last
		// year, 12 before it.
		mMonthPicker.setMaxValue(curYear < maxYear ? 12 : mMaxMonth);
		mMonthPicker.setWrapSelectorWheel(false);
		// Set after the range, so a curMonth beyond the cap is pulled down to it.
		mMonthPicker.setValue(curMonth);

		return builder.create();
	}

	/**
	 * Calendar.JANUARY is 0, so calendar month 0 becomes 1 and 11 becomes 12;
	 * numberToCalendarMonth below undoes it.
	 */
	private static int calendarToNumberMonth(int calMonth) {
		return calMonth + Calendar.JANUARY + 1;
	}

	private static int numberToCalendarMonth(int number) {
		return number + Calendar.JANUARY - 1;
	}

	private OnYearMonthSelectedListener mListener = null;

	public interface OnYearMonthSelectedListener {
		public void onYearMonthSelected(int year, int month);
	}

	public void setOnYearMonthSelectedListener(OnYearMonthSelectedListener listener) {
		mListener = listener;
	}

}
