/*
 * Shows a date picker whose starting date and earliest selectable date come from the fragment's
 * argument Bundle, and passes the chosen date on to a listener. The six keys below must be put in
 * the arguments before the dialog is created. setOnDateSelectedListener must be called before the
 * user picks a date, because onDateSet forwards to the listener directly.
 */
package com.calvalin.ezhabit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment 
                                      implements DatePickerDialog.OnDateSetListener {
    
    public static final String KEY_YEAR        = "year";
    public static final String KEY_MONTH       = "month";
    public static final String KEY_DAY         = "day";
    public static final String KEY_MIN_YEAR    = "minyear";
    public static final String KEY_MIN_MONTH   = "minmonth";
    public static final String KEY_MIN_DAY     = "minday";

    //\arg Listener object
    private OnDateSelectedListener mListener = null;

    //\arg Check flag to show the dialog is valid.
    private boolean mIsOk = false;

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        
        DatePickerDialog dialog = new DatePickerDialog(
            this.getActivity(),
            this,
            args.getInt(KEY_YEAR),
            args.getInt(KEY_MONTH),
            args.getInt(KEY_DAY) );

        //MinDate
        Calendar cMin = UtilDate.getCalendar(args.getInt(KEY_MIN_YEAR), 
                                             args.getInt(KEY_MIN_MONTH),
                                             args.getInt(KEY_MIN_DAY));
        // Stepping back one day and then setting hour 24 puts the minimum at the start of the
        // given min date, so that day stays selectable; a lenient Calendar carries hour 24 into
        // hour 0 of the next day.
        cMin.add(Calendar.DAY_OF_MONTH, -1);
        cMin.set(Calendar.HOUR_OF_DAY, 24);
        dialog.getDatePicker().setMinDate( cMin.getTimeInMillis() );

        //MaxDate
        Calendar cMax = UtilDate.getCalendar(UtilDate.MAX_YEAR, 12, 31);
        dialog.getDatePicker().setMaxDate( cMax.getTimeInMillis() ); 
        
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mListener.onDateSelected(year, monthOfYear, dayOfMonth);
    }
    
    public void setOnDateSelectedListener( OnDateSelectedListener listener ) {
        mListener = listener;
    }
}
