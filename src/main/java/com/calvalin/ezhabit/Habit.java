/*
 * Holds one habit row in memory. The fields mirror the habit table's columns, init fills in
 * defaults, and the Cursor constructor copies whichever of those columns the cursor contains.
 * EzHabitDatabase builds Habits from cursors during backup and the priority migration, and writes
 * them out as tab-separated backup lines. The static members give the type codes, a fixed color
 * palette, the priority bounds and a shared Random used to pick a starting color.
 */
package com.calvalin.ezhabit;

import android.database.Cursor;
import android.graphics.Color;

import java.util.Random;

//\details EzHabit表、Habitのクラス
public class Habit {

    //\arg レコードのID
    public long mId = 0L;

    //\arg 習慣名
    public String mTitle = "";

    //\arg 習慣のタイプ
    public byte mType = 0;

    //\arg 習慣の優先順序
    public double mPriority = 50.0;

    //\arg 習慣の色
    public int mColor;

    //\arg 習慣の有効期限（開始日）
    public int mDateFrom;

    //\arg 習慣の有効期限（終了日）
    public int mDateTo;

    //\arg 習慣の有効曜日
    public byte mDayOfWeekFlag;

    //\arg 習慣のタイプ型
    public static final byte TYPE_BOOL = 0;
    /**
     * Type codes 0 to 5 fit in a byte, which is how mType, insertHabit and the backup line carry
     * them.
     */
    public static final byte TYPE_FIVE = 1;
    public static final byte TYPE_INT = 2;
    public static final byte TYPE_DECIMAL = 3;
    public static final byte TYPE_STRING = 4;
    public static final byte TYPE_COUNT = 5;

    //\arg 習慣の色
    public static final int[] COLORS = {
        
        // Red 
        Color.rgb(0xF4, 0x43, 0x36), 
        
        // Pink 
        Color.rgb(0xE9, 0x1E, 0x63), 
        
        // Purple 
        Color.rgb(0x9C, 0x27, 0xB0), 
        
        // Deep Purple 
        Color.rgb(0x67, 0x3A, 0xB7), 
        
        // Indigo 
        Color.rgb(0x3F, 0x51, 0xB5), 
        
        // Blue 
        Color.rgb(0x21, 0x96, 0xF3), 
        
        // Cyan 
        Color.rgb(0x00, 0xBC, 0xD4), 
        
        // Teal 
        Color.rgb(0x00, 0x96, 0x88), 
        
        // Green 
        Color.rgb(0x4C, 0xAF, 0x50), 
        
        // Light Green 
        Color.rgb(0x8B, 0xC3, 0x4A), 
        
        // Lime 
        Color.rgb(0xCD, 0xDC, 0x39), 
        
        // Yellow 
        Color.rgb(0xFD, 0xD8, 0x35), 
        
        // Amber 
        Color.rgb(0xFF, 0xC1, 0x07), 
        
        // Orange 
        Color.rgb(0xFF, 0x98, 0x00), 
        
        // Deep Orange 
        Color.rgb(0xFF, 0x57, 0x22), 
        
        // Brown 
        Color.rgb(0x79, 0x55, 0x48), 
        
        // Grey 
        Color.rgb(0x9E, 0x9E, 0x9E), 
        
        // Blue Grey 
        Color.rgb(0x60, 0x7D, 0x8B),
        
        Color.rgb(0x03, 0xA9, 0xF4),
        Color.rgb(0xFA, 0x80, 0x72),
        Color.rgb(0xDC, 0x14, 0x3C),
        Color.rgb(0xFF, 0x63, 0x47),
        Color.rgb(0xFF, 0xD7, 0x00),
        Color.rgb(0x2E, 0x8B, 0x57),
        Color.rgb(0x80, 0x80, 0x00),
        Color.rgb(0x00, 0xCE, 0xD1),
        Color.rgb(0xFF, 0x00, 0xFF),
        Color.rgb(0xFF, 0x69, 0xB4),
        Color.rgb(0xD2, 0x69, 0x1E),
        Color.rgb(0xA0, 0x52, 0x2D)
    };

    //\arg 定数
    public static final double PRIORITY_MIN = 0.0;
    /**
     * Priorities stay between these bounds: the migration and version 1 restore spread habits
     * strictly inside them, and updatePriority uses them when a habit has no neighbour.
     */
    public static final double PRIORITY_MAX = 100.0;
    public static final double PRIORITY_DEFAULT = 50.0;

    //\arg 乱数
    private static Random mRandom = new Random();

    //\details コンストラクター
    public Habit() {
       
        init();
    }

    //\details Cursor位置にあるタプールを読み込むコンストラクター
    //\param cursor (i) Cursor object
    public Habit(Cursor cursor) {

        // init runs first, so any column missing from the cursor keeps its default. A row from
        // fetchDailyHabit has no priority or dates, so mPriority stays 50.0 and the dates come
        // from init.
        init();

        int column_index;

        column_index = cursor.getColumnIndex(EzHabitContract.Habit._ID);
        if ( column_index >= 0 ) mId = cursor.getLong(column_index);
            
        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_TITLE);
        if ( column_index >= 0 ) mTitle = cursor.getString(column_index);
            
        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_TYPE);
        // The type and flag columns are read as short and narrowed to byte, matching the byte
        // values insertHabit stores.
        if ( column_index >= 0 ) mType = (byte)cursor.getShort(column_index);
        
        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_COLOR);
        if ( column_index >= 0 ) mColor = cursor.getInt(column_index);
        
        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_PRIORITY);
        if ( column_index >= 0 ) mPriority = cursor.getDouble(column_index);

        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_DATE_FROM);
        if ( column_index >= 0 ) mDateFrom = cursor.getInt(column_index);
        
        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_DATE_TO);
        if ( column_index >= 0 ) mDateTo = cursor.getInt(column_index);
        
        column_index = cursor.getColumnIndex(EzHabitContract.Habit.COLUMN_NAME_DAY_OF_WEEK_FLAG);
        if ( column_index >= 0 ) mDayOfWeekFlag = (byte)cursor.getShort(column_index);
    }

    //\details 初期値を設定する
    private void init() {

        // mColor gets a random index from 0 to COLORS.length - 1, not a value from COLORS; a Habit
        // read from a cursor overwrites it with the stored color.
        mColor = Habit.mRandom.nextInt( Habit.COLORS.length );

        mDateFrom = UtilDate.packIntDate();
        mDateTo = UtilDate.INF_DATE;
        // isValid and fetchDailyHabit test this mask against UtilDate's weekday bit with &.
        mDayOfWeekFlag = 0x7C; //0111 1100
    }

    //\details 文字列にして返す。
    //\return バックアップ用レコードデータ文字列
    public String toBackupString() {

        String rc;
        // restore splits this line on tabs and reads the fields back by position 0 to 7, so the
        // order here is fixed.
        rc = Long.toString(mId);
        rc += "\t" + mTitle;
        rc += "\t" + Byte.toString(mType);
        rc += "\t" + Integer.toString(mColor);
        rc += "\t" + Double.toString(mPriority);
        rc += "\t" + Integer.toString(mDateFrom);
        rc += "\t" + Integer.toString(mDateTo);
        rc += "\t" + Byte.toString(mDayOfWeekFlag);
        return rc;
    }
    
    //\details idをセットする。
    //\param id (i) record ID
    public void setHabitId(long id) {

        mId = id;
    }
    
    //\details idを取得
    //\return record ID
    public long getHabitId() {

        return mId; 
    }
    
    //\details occur_dateでvalidかどうかを返す。
    //\param occur_date (i) 発生日
    //\return validかどうか
    public boolean isValid(int occur_date) {

        boolean rc = false;
        // Both dates are inclusive, and the result is true only when the weekday bit is in the
        // mask; this is the same test fetchDailyHabit runs in SQL.
        if ( mDateFrom <= occur_date && occur_date <= mDateTo && 
             (mDayOfWeekFlag & UtilDate.getDayOfWeekInFlag(occur_date)) != 0 ) {

            rc = true;
        }

        return rc;
    }
}
