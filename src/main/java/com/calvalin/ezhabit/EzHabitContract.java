/*
 * Names the two tables and their columns, so the schema, the queries and Habit's cursor reader all
 * use the same strings; both classes take _ID from BaseColumns.
 */
package com.calvalin.ezhabit;

import android.provider.BaseColumns;

//\details EzHabit表のContractクラス
public final class EzHabitContract {

    //\details 習慣
    public static abstract class Habit implements BaseColumns {
        
        public static final String TABLE_NAME = "habit";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_PRIORITY = "priority";
        public static final String COLUMN_NAME_DATE_FROM = "datefrom";
        public static final String COLUMN_NAME_DATE_TO = "dateto";
        public static final String COLUMN_NAME_DAY_OF_WEEK_FLAG = "dowflag";
    }

    //\details 記録
    public static abstract class Record implements BaseColumns {
        
        public static final String TABLE_NAME = "record";
        public static final String COLUMN_NAME_DATE = "date";
        /**
         * Holds the _id of the habit a record belongs to; no constraint enforces this, so
         * EzHabitDatabase deletes and restores the two tables together.
         */
        public static final String COLUMN_NAME_HABIT_ID = "habitid";
        public static final String COLUMN_NAME_VALUE = "value";
    }
}
