/*
 * Stores habits and their per-day records in SQLite and moves both tables to and from a
 * tab-separated backup file. DbHelper owns the schema and the version 1 to 2 priority migration,
 * and each data method gets its database through it. Habits are ordered by a real-valued priority
 * between Habit.PRIORITY_MIN and PRIORITY_MAX; updatePriority keeps that order open to new
 * positions by taking midpoints. Records point to habits only through the habitid column, so
 * deleteHabit and restore maintain that link themselves. Dates are the ints built by UtilDate and
 * are compared as plain integers.
 */
package com.calvalin.ezhabit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

//\details EzHabit表、DBアウトプットをさせるクラス

public class EzHabitDatabase {

    //\arg DB名
    public final static String DATABASE_NAME = "EzHabit.db";

    //\arg DBバージョン
    public final static int DATABASE_VERSION = 2;

    //\arg バックアップファイルのprefix
    public static final String BACKUP_PREFIX = "EzHabit_";

    //\arg バックアップファイルの拡張子
    public static final String BACKUP_EXT = ".ezh";
    
    //\arg コンテキスト
    private Context mContext;

    //\arg DbHelperオブジェクト
    private DbHelper mDbHelper;

    //\arg データ取得のwhere文
    private static final String SQL_FETCH_DAILY_HABIT_SELECTION 
        = EzHabitContract.Habit.COLUMN_NAME_DATE_FROM + " <= ?" +
          " AND " +
          EzHabitContract.Habit.COLUMN_NAME_DATE_TO + " >= ?" +
          " AND " +
          EzHabitContract.Habit.COLUMN_NAME_DAY_OF_WEEK_FLAG + " & ?" +
          " != 0";

    /**
     * Matches the record of one habit on one day; the arguments are the date and then the habit
     * id, as updateDailyRecord and fetchDailyRecord pass them.
     */
    private static final String SQL_FETCH_DAILY_RECORD_SELECTION
        = EzHabitContract.Record.COLUMN_NAME_DATE + " == ?" +
          " AND " +
          EzHabitContract.Record.COLUMN_NAME_HABIT_ID + " == ?";

    /**
     * Selects habits whose period overlaps a range: the start must not be after the range end and
     * the end not before the range start. So the first argument is the range end and the second
     * the range start.
     */
    private static final String SQL_FETCH_RECORD_HABIT_SELECTION
        = EzHabitContract.Habit.COLUMN_NAME_DATE_FROM + " <= ?" +
          " AND " +
          EzHabitContract.Habit.COLUMN_NAME_DATE_TO + " >= ?";

    /**
     * Inclusive date range for one habit, with arguments in the order upper bound, lower bound,
     * habit id. With bounds 1 and 30, a record dated 30 matches and one dated 31 does not.
     */
    private static final String SQL_FETCH_RECORD_RECORD_SELECTION
        = EzHabitContract.Record.COLUMN_NAME_DATE + " <= ?" +
          " AND " +
          EzHabitContract.Record.COLUMN_NAME_DATE + " >= ?" +
          " AND " +
          EzHabitContract.Record.COLUMN_NAME_HABIT_ID + " == ?";

    //\arg データ取得のorder by 
    private static final String SQL_FETCH_DAILY_HABIT_ORDERBY = 
        EzHabitContract.Habit.COLUMN_NAME_PRIORITY +
        ", " +
        EzHabitContract.Habit.COLUMN_NAME_TITLE + " ASC";
        
    /**
     * Lists habits by priority and breaks ties by title; both keys sort ascending, which
     * getMaxPriority relies on when it reads the last row.
     */
    private static final String SQL_FETCH_HABIT_ORDERBY = 
        EzHabitContract.Habit.COLUMN_NAME_PRIORITY +
        ", " +
        EzHabitContract.Habit.COLUMN_NAME_TITLE + " ASC";

    /**
     * Backup rows come out in _id order, so the habit lines of a backup file follow id order, and
     * restore assigns version 1 priorities in that order.
     */
    private static final String SQL_FETCH_BACKUP_ORDERBY =
        EzHabitContract.Habit._ID + " ASC";
        
    private static final String SQL_FETCH_RECORD_HABIT_ORDERBY = 
        EzHabitContract.Habit.COLUMN_NAME_PRIORITY +
        ", " +
        EzHabitContract.Habit.COLUMN_NAME_TITLE + " ASC";
        
    /**
     * Records of a month come back oldest date first.
     */
    private static final String SQL_FETCH_RECORD_RECORD_ORDERBY = 
        EzHabitContract.Record.COLUMN_NAME_DATE + " ASC";

    //\arg データ取得のカラム
    private static final String[] SQL_FETCH_DAILY_HABIT_COLUMNS = {
        EzHabitContract.Habit._ID,
        EzHabitContract.Habit.COLUMN_NAME_TITLE,
        EzHabitContract.Habit.COLUMN_NAME_TYPE,
        EzHabitContract.Habit.COLUMN_NAME_COLOR
    };

    /**
     * The _id lets updateDailyRecord target the row it found; value is what fetchDailyRecord
     * returns.
     */
    private static final String[] SQL_FETCH_DAILY_RECORD_COLUMNS = {
        EzHabitContract.Record._ID,
        EzHabitContract.Record.COLUMN_NAME_VALUE
    };

    /**
     * fetchHabitRecord needs the date to place each value in its result array.
     */
    private static final String[] SQL_FETCH_RECORD_RECORD_COLUMNS = {
        EzHabitContract.Record.COLUMN_NAME_DATE,
        EzHabitContract.Record.COLUMN_NAME_VALUE
    };

    //\class DbHelper
    //\details SQlite関連のヘルパークラス
    static class DbHelper extends SQLiteOpenHelper {

        /**
         * Type names start with a space so they can follow a column name directly in the CREATE
         * TABLE strings.
         */
        private static final String INTEGER_TYPE = " INTEGER";
        private static final String REAL_TYPE = " REAL";
        private static final String COMMA_SEP = ",";
        private static final String TEXT_TYPE = " TEXT";

        //\arg DBスキーマ作成SQL
        private static final String SQL_CREATE_ENTRIES_HABIT =
            "CREATE TABLE " + EzHabitContract.Habit.TABLE_NAME + " (" +
            EzHabitContract.Habit._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_COLOR + INTEGER_TYPE + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_PRIORITY + REAL_TYPE + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_DATE_FROM + INTEGER_TYPE + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_DATE_TO + INTEGER_TYPE + COMMA_SEP +
            EzHabitContract.Habit.COLUMN_NAME_DAY_OF_WEEK_FLAG + INTEGER_TYPE +
            " )";

        //\arg DBスキーマ作成SQL
        private static final String SQL_CREATE_ENTRIES_RECORD =
            "CREATE TABLE " + EzHabitContract.Record.TABLE_NAME + " (" +
            EzHabitContract.Record._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            EzHabitContract.Record.COLUMN_NAME_DATE + INTEGER_TYPE + COMMA_SEP +
            EzHabitContract.Record.COLUMN_NAME_HABIT_ID + INTEGER_TYPE + COMMA_SEP +
            EzHabitContract.Record.COLUMN_NAME_VALUE + TEXT_TYPE +
            " )";

        //\details コンストラクタ
        //\param context (i) app context
        public DbHelper(Context context) {

            // No cursor factory is given, so default cursors are used; DATABASE_VERSION decides
            // whether onUpgrade runs when an older database file is opened.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //\details テーブルを作成する
        //\param db (i) SQLiteDatabase
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Runs only when no database exists yet; both tables are created at the current
            // schema, so no migration follows.
            db.execSQL(SQL_CREATE_ENTRIES_HABIT);
            db.execSQL(SQL_CREATE_ENTRIES_RECORD);
        }

        /**
         * Only the step up from version 1 does any work; the schema stays as it is and only the
         * priority values of existing habits are rewritten.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            //DBVは1から2に上がる時は、priorityの値をつけ直す
            if ( oldVersion < 2 ) {

                Cursor c = db.query(EzHabitContract.Habit.TABLE_NAME,
                                   null, null, null, null, null, SQL_FETCH_HABIT_ORDERBY);

                // Spreads the habits evenly strictly inside the priority bounds. With 3 habits the
                // unit is 100 / 4 = 25, and the rows get 25, 50 and 75 in their current priority
                // and title order.
                double priority_unit = Habit.PRIORITY_MAX / (c.getCount() + 1);
                int priority_val = 0;
                if (c.moveToFirst()) {

                    do {

                        // The Habit is built only to read the row's _id; the counter is raised
                        // before use, so the first row gets one unit rather than PRIORITY_MIN.
                        Habit habit = new Habit(c);
                        priority_val++;

                        ContentValues cv = new ContentValues();
                        cv.put( EzHabitContract.Habit.COLUMN_NAME_PRIORITY, 
                                Habit.PRIORITY_MIN + priority_unit * priority_val);

                        // The row is found by the _id just read, so each habit gets its own step
                        // even when two share a priority and title.
                        db.update( EzHabitContract.Habit.TABLE_NAME, cv, 
                                   EzHabitContract.Habit._ID + " == " + habit.getHabitId(),
                                   null );

                    } while (c.moveToNext());
                }
                c.close();
            }
        }
    }

    //\details コンストラクター
    public EzHabitDatabase(Context context) {

        mContext = context;
        // SQLiteOpenHelper opens the file lazily, so the database is not touched until the first
        // fetch, insert or update.
        mDbHelper = new DbHelper(context);
    }

    //\details Closes the database that this object opened.
    public void close() {

        mDbHelper.close();
    }

    //\details Habitタプールを挿入する。
    //\param title (i) タイトル
    //\param type (i) タイプ
    //\param color (i) 色
    //\param priority (i) 優先順序
    //\param dateFrom (i) 開始日
    //\param dateTo (i) 終了日
    //\param dowFlag (i) 有効曜日
    //\return row ID of table record
    public long insertHabit(String title, byte type, int color, double priority, int dateFrom, int dateTo, byte dowFlag) {

         SQLiteDatabase db = mDbHelper.getWritableDatabase();

         ContentValues values = new ContentValues();
         values.put(EzHabitContract.Habit.COLUMN_NAME_TITLE, title);
         values.put(EzHabitContract.Habit.COLUMN_NAME_TYPE, type);
         values.put(EzHabitContract.Habit.COLUMN_NAME_COLOR, color);
         values.put(EzHabitContract.Habit.COLUMN_NAME_PRIORITY, priority);
         values.put(EzHabitContract.Habit.COLUMN_NAME_DATE_FROM, dateFrom);
         values.put(EzHabitContract.Habit.COLUMN_NAME_DATE_TO, dateTo);
         values.put(EzHabitContract.Habit.COLUMN_NAME_DAY_OF_WEEK_FLAG, dowFlag);

         // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; SQLite
         // assigns the id because _id is the INTEGER PRIMARY KEY and no value is given.
         return db.insert(EzHabitContract.Habit.TABLE_NAME, null, values);
    }

    //\details Habitタプールを挿入する。
    //\param idOrg (i) 習慣のID
    //\param title (i) タイトル
    //\param type (i) タイプ
    //\param color (i) 色
    //\param priority (i) 優先順序
    //\param dateFrom (i) 開始日
    //\param dateTo (i) 終了日
    //\param dowFlag (i) 有効曜日
    //\return row ID of table record
    public long insertHabit(long idOrg, String title, byte type, int color, double priority, int dateFrom, int dateTo, byte dowFlag) {

         SQLiteDatabase db = mDbHelper.getWritableDatabase();

         ContentValues values = new ContentValues();
         // The caller's id is stored as _id, so records that point at it through habitid still
         // match. restore relies on this and clears the table first, since an id that is already
         // taken makes the insert fail and return -1.
         values.put(EzHabitContract.Habit._ID, idOrg);
         values.put(EzHabitContract.Habit.COLUMN_NAME_TITLE, title);
         values.put(EzHabitContract.Habit.COLUMN_NAME_TYPE, type);
         values.put(EzHabitContract.Habit.COLUMN_NAME_COLOR, color);
         values.put(EzHabitContract.Habit.COLUMN_NAME_PRIORITY, priority);
         values.put(EzHabitContract.Habit.COLUMN_NAME_DATE_FROM, dateFrom);
         values.put(EzHabitContract.Habit.COLUMN_NAME_DATE_TO, dateTo);
         values.put(EzHabitContract.Habit.COLUMN_NAME_DAY_OF_WEEK_FLAG, dowFlag);

         return db.insert(EzHabitContract.Habit.TABLE_NAME, null, values);
    }
    
    //\details Recordタプールを挿入する。
    //\params date (i) 記録された日付
    //\params habitId (i) 習慣のID
    //\param value (i) 内容
    public long insertRecord(int date, long habitId, String value) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(EzHabitContract.Record.COLUMN_NAME_DATE, date);
        values.put(EzHabitContract.Record.COLUMN_NAME_HABIT_ID, habitId);
        values.put(EzHabitContract.Record.COLUMN_NAME_VALUE, value);

        // Nothing here stops a second row for the same date and habit; updateDailyRecord is the
        // path that looks for an existing one first.
        return db.insert(EzHabitContract.Record.TABLE_NAME, null, values);
    }

    //\details Habit、Record表の内容をファイルの内容に置換する
    //\param read (i) バックアップファイル
    public boolean restore(File read) {

        // True only when every line was parsed and inserted; false for a file from a newer
        // DATABASE_VERSION, a malformed file or an I/O error. The work runs in one transaction,
        // so a file that fails partway leaves the tables as they were.
        boolean ret = false;
        BufferedReader br = null;
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try{    
            // insertHabit and insertRecord get the writable database again from the same helper,
            // so their inserts join this transaction.
            br = new BufferedReader(new FileReader(read));
            String strLine;

            // File layout: version line, habit count line, that many habit lines, record count
            // line, that many record lines. A missing line, field or malformed number throws a
            // RuntimeException, caught below as a failed restore.
            int dbv = Integer.parseInt( br.readLine() );
            int n_habit = Integer.parseInt( br.readLine() );

            if ( dbv > DATABASE_VERSION ) {

                br.close();

                ret = false;

            } else {

                //テーブルの内容をクリアする。
                db.delete(EzHabitContract.Habit.TABLE_NAME, null, null);
                // Both tables are emptied only once the version check has passed, so a rejected
                // file leaves them as they were.
                db.delete(EzHabitContract.Record.TABLE_NAME, null, null);

                // Used only for version 1 files. With 4 habits the unit is 100 / 5 = 20, and the
                // habits get 20, 40, 60 and 80 in file order.
                double priority_unit = Habit.PRIORITY_MAX / (n_habit + 1);

                for( int i = 0; i < n_habit; i++ ){

                    strLine = br.readLine();
                    String[] data = strLine.split("\t");

                    // Files older than version 2 have a field at position 4 that is ignored; every
                    // other file keeps its saved priority.
                    if ( dbv < 2 ) {

                        double priority = Habit.PRIORITY_MIN + priority_unit * (i + 1);

                        insertHabit(Long.parseLong(data[0]), 
                                    data[1], 
                                    Byte.parseByte(data[2]), 
                                    Integer.parseInt(data[3]),
                                    priority, 
                                    Integer.parseInt(data[5]), 
                                    Integer.parseInt(data[6]), 
                                    Byte.parseByte(data[7]));

                    } else {

                        // The fields are id, title, type, color, priority, start date, end date
                        // and day-of-week flag, in the order Habit.toBackupString writes them.
                        insertHabit(Long.parseLong(data[0]), 
                                    data[1], 
                                    Byte.parseByte(data[2]), 
                                    Integer.parseInt(data[3]),
                                    Double.parseDouble(data[4]), 
                                    Integer.parseInt(data[5]), 
                                    Integer.parseInt(data[6]), 
                                    Byte.parseByte(data[7]));
                    }
                }

                int n_record = Integer.parseInt( br.readLine() );
                for( int i = 0; i < n_record; i++ ){

                    strLine = br.readLine();
                    String[] data = strLine.split("\t");

                    // String.split drops trailing empty strings, so a record whose value is empty
                    // comes back with only 3 fields; padding it to 4 with an empty value keeps
                    // data[3] valid.
                    if ( data.length < 4 ) {

                        //value が空の場合

                        String[] data_tmp = new String[ 4 ];
                        System.arraycopy(data, 0, data_tmp, 0, 3);
                        data_tmp[ 3 ] = "";
                        data = data_tmp;
                    }

                    // data[0], the record's old _id, is not used, so records get new ids. The
                    // habit id in data[2] is kept, so the link to the restored habit holds.
                    insertRecord(Integer.parseInt(data[1]), 
                                 Long.parseLong(data[2]), 
                                 data[3]);
                }

                br.close();

                db.setTransactionSuccessful();
                ret = true;
            }

        } catch(FileNotFoundException e){
        } catch(IOException e){
        } catch(RuntimeException e){
        } finally {
            // endTransaction runs on every path, and the reader is closed again here in case an
            // exception came before either close above.
            db.endTransaction();
            try {
                if (br != null) {
                    br.close();
                }
            } catch(IOException e){
            }
        }

        return ret;
    }

    //\details Habit、Record表のテーブル内容をバックアップする。
    public File backup() {

        // dir first names the backup directory and is then reused for the file itself, which is
        // what the method returns.
        File dir;
        String fname;

        //書き込むファイル名を準備する。
        fname = BACKUP_PREFIX + UtilDate.makeStringForFile() + BACKUP_EXT;

        //書き込むディレクトリ名を準備する。
        dir = new File(mContext.getCacheDir(), "backup");

        //dirが存在しない場合は作成する。
        if ( !dir.exists() ){

            // mkdir creates only this last level; the cache directory above it is expected to
            // exist.
            dir.mkdir();
        }
        dir = new File(dir, fname);

        BufferedWriter bw;
        try{   

            //fileに書き込みを行う。
            bw = new BufferedWriter(new FileWriter(dir));

            //Write database version
            bw.write( Integer.toString(DATABASE_VERSION) );
            // The layout matches what restore reads, one item per line: version, habit count,
            // habit lines, record count, record lines.
            bw.newLine();

            //Write habit data as a file.
            Cursor habitCursor = fetchTableBackup(EzHabitContract.Habit.TABLE_NAME);

            // The count is written before the rows so restore knows how many lines to read before
            // it reaches the record count.
            bw.write( Integer.toString(habitCursor.getCount()) );
            bw.newLine();

            if (habitCursor.moveToFirst()) {

                do {

                    // Habit(Cursor) finds all eight columns, since fetchTableBackup selects every
                    // column.
                    Habit habit = new Habit(habitCursor);
                    String str = habit.toBackupString();
                    bw.write(str);
                    bw.newLine();

                } while (habitCursor.moveToNext());
            }
            habitCursor.close();

            //Write record data.
            Cursor recordCursor = fetchTableBackup(EzHabitContract.Record.TABLE_NAME);

            bw.write( Integer.toString(recordCursor.getCount()) );
            bw.newLine();

            if (recordCursor.moveToFirst()) {

                do {

                    String str;
                    // Record line layout: _id, date, habitid, value, tab-separated.
                    str =  Long.toString( 
                               recordCursor.getLong( 
                                   recordCursor.getColumnIndex(EzHabitContract.Record._ID)) );
                    str += "\t" + 
                           Integer.toString(
                               recordCursor.getInt(
                                   recordCursor.getColumnIndex(EzHabitContract.Record.COLUMN_NAME_DATE)) );
                    str += "\t" + 
                           Long.toString( 
                               recordCursor.getLong( 
                               recordCursor.getColumnIndex(EzHabitContract.Record.COLUMN_NAME_HABIT_ID)) );
                    // An empty value leaves the line ending in a tab, which restore handles by
                    // padding the split result.
                    str += "\t" + 
                           recordCursor.getString( 
                               recordCursor.getColumnIndex(EzHabitContract.Record.COLUMN_NAME_VALUE));
                    bw.write(str);
                    bw.newLine();

                } while (recordCursor.moveToNext());
            }
            recordCursor.close();

            bw.close();

        } catch( IOException e ) {

            // Callers get null instead of a file when any write fails.
            dir = null;
        }

        return dir;
    }
    
    //\details 指定した日付で有効になる習慣のCursorを返す。
    //\param d (i) 対象の日付
    //\return Cursor
    public Cursor fetchDailyHabit( int d ) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Calendar c = UtilDate.unpackIntDate(d);
        // The date is unpacked only to find its weekday. UtilDate.dayOfWeekToFlag turns that
        // weekday into the bit tested against each habit's dowflag with &. A habit matches when
        // its period covers d at both ends and that bit is set.
        int day_of_week = c.get(Calendar.DAY_OF_WEEK);
        
        Cursor cursor = db.query(
            EzHabitContract.Habit.TABLE_NAME, 
            SQL_FETCH_DAILY_HABIT_COLUMNS,
            SQL_FETCH_DAILY_HABIT_SELECTION,
            new String[] { 
                Integer.toString(d),
                Integer.toString(d),
                Byte.toString( UtilDate.dayOfWeekToFlag(day_of_week) )
            },
            null,
            null,
            SQL_FETCH_DAILY_HABIT_ORDERBY
        );

        // The caller owns the returned cursor and must close it. Only _id, title, type and color
        // are present, so a Habit built from it keeps its default priority and dates.
        return cursor;
    }
    
    //\details 月の全習慣のCursorを返す。
    //\param y (i) 年
    //\param m (i) 月
    //\return Cursor
    public Cursor fetchRecordHabit( int y, int m ) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // A habit is included if any day of month y/m falls within its start and end dates; all
        // columns are selected, so Habit(Cursor) can fill every field.
        int from_date = UtilDate.getMonthStartDate( y, m );
        int to_date = UtilDate.getMonthLastDate( y, m );

        Cursor cursor = db.query(
            EzHabitContract.Habit.TABLE_NAME, 
            null,
            SQL_FETCH_RECORD_HABIT_SELECTION,
            new String[] { 
                Integer.toString(to_date),
                Integer.toString(from_date),
            },
            null,
            null,
            SQL_FETCH_RECORD_HABIT_ORDERBY
        );

        return cursor;
    }

    //\details 月の全記録のCursorを返す。
    //\param habitId (i) 習慣のID
    //\param y (i) 年
    //\param m (i) 月
    public Cursor fetchRecordRecord( long habitId, int y, int m ) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        int from_date = UtilDate.getMonthStartDate( y, m );
        int to_date = UtilDate.getMonthLastDate( y, m );

        // Only date and value come back, ordered by date; the caller closes the cursor.
        Cursor cursor = db.query(
            EzHabitContract.Record.TABLE_NAME, 
            SQL_FETCH_RECORD_RECORD_COLUMNS,
            SQL_FETCH_RECORD_RECORD_SELECTION,
            new String[] { 
                Integer.toString(to_date),
                Integer.toString(from_date),
                Long.toString(habitId)
            },
            null,
            null,
            SQL_FETCH_RECORD_RECORD_ORDERBY
        );

        return cursor;
    }

    //\details 期間内の全記録を String[] で返す。
    //\param habitId (i) 習慣のID
    //\param from (i) 開始日
    //\param to (i) 終了日
    public String[] fetchHabitRecord( long habitId, int from, int to ) {

        String rc[];

        // There is one slot for each integer between from and to inclusive. With from 10 and to 14
        // the array has 5 entries, and a record dated 12 lands in rc[2]; slots with no record stay
        // empty strings.
        rc = new String[ to - from + 1 ];
        for ( int j = 0; j < rc.length; j++ ) {

            rc[ j ] = "";
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.query(
            EzHabitContract.Record.TABLE_NAME, 
            SQL_FETCH_RECORD_RECORD_COLUMNS,
            SQL_FETCH_RECORD_RECORD_SELECTION,
            new String[] { 
                Integer.toString(to),
                Integer.toString(from),
                Long.toString(habitId)
            },
            null,
            null,
            SQL_FETCH_RECORD_RECORD_ORDERBY
        );
            
        if (cursor.moveToFirst()) {

            do {
                
                int tmp_date = cursor.getInt(cursor.getColumnIndex(EzHabitContract.Record.COLUMN_NAME_DATE));
                String tmp_val = cursor.getString(cursor.getColumnIndex(EzHabitContract.Record.COLUMN_NAME_VALUE));
                // The query bounds ensure from <= date <= to, so the index stays inside the array.
                rc[ tmp_date - from ] = tmp_val;

            } while (cursor.moveToNext());
        }

        cursor.close();

        return rc;
    }

    //\details habitを更新する。
    //\param id (i) 習慣のID
    //\param title (i) タイトル
    //\param type (i) タイプ
    //\param color (i) 色
    //\param priority (i) 優先順序
    //\param dateFrom (i) 開始日
    //\param dateTo (i) 終了日
    //\param dowFlag (i) 有効曜日
    public void updateHabit( long id, String title, byte type, int color, double priority, int dateFrom, int dateTo, byte dowFlag ) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put( EzHabitContract.Habit.COLUMN_NAME_TITLE, title );
        cv.put( EzHabitContract.Habit.COLUMN_NAME_TYPE, type );
        cv.put( EzHabitContract.Habit.COLUMN_NAME_COLOR, color );
        cv.put( EzHabitContract.Habit.COLUMN_NAME_PRIORITY, priority );
        cv.put( EzHabitContract.Habit.COLUMN_NAME_DATE_FROM, dateFrom );
        cv.put( EzHabitContract.Habit.COLUMN_NAME_DATE_TO, dateTo );
        cv.put( EzHabitContract.Habit.COLUMN_NAME_DAY_OF_WEEK_FLAG, dowFlag );

        // Every habit column except _id is overwritten, so callers must pass all values, not only
        // the changed ones.
        db.update( EzHabitContract.Habit.TABLE_NAME, cv, 
                   EzHabitContract.Habit._ID + " == " +  id, 
                   null );
    }

    //\details recordを更新する。
    //\param date (i) 対象日付
    //\param habitIds (i) 習慣のIDリスト
    //\param values (i) valueのリスト
    public void updateDailyRecord( int date, ArrayList<Long> habitIds, ArrayList<String> values ) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // values drives the loop and habitIds is read at the same index, so habitIds must have at
        // least as many entries.
        int n_val = values.size();

        for ( int i = 0; i < n_val; i++ ) {

            String tmp_val = values.get( i );
            
            // A null value means there is nothing to store for that habit, and any existing record
            // is left as it is. This pairs with fetchDailyRecord, which returns null for habits
            // that have no record.
            if ( tmp_val == null ) {

                continue;
            }
        
            long habitId = habitIds.get( i );
        
            //date と habitId に対応するタプールが有るかを調べる。
            Cursor cursor = db.query (
                EzHabitContract.Record.TABLE_NAME, 
                SQL_FETCH_DAILY_RECORD_COLUMNS,
                SQL_FETCH_DAILY_RECORD_SELECTION,
                new String[] { 
                    Integer.toString(date),
                    Long.toString(habitId)
                },
                null,
                null,
                null
            );
            
            // Only the first matching row is updated; when there is no match a new record is
            // inserted, so this path never adds a second row for a date and habit.
            if ( cursor.getCount() >= 1 ) {
            
                //記録がある場合は、更新する。
                cursor.moveToFirst();
                long tmp_id = cursor.getLong(cursor.getColumnIndex(EzHabitContract.Record._ID));
            
                ContentValues cv = new ContentValues();
                cv.put( EzHabitContract.Record.COLUMN_NAME_VALUE, tmp_val );
    
                db.update( EzHabitContract.Record.TABLE_NAME, cv, 
                           EzHabitContract.Record._ID + " == " +  tmp_id, 
                           null );
            
            } else {
            
                //記録が無い場合は、新しいtupleをインサートする。
                ContentValues values_rec = new ContentValues();
                values_rec.put(EzHabitContract.Record.COLUMN_NAME_DATE, date);
                values_rec.put(EzHabitContract.Record.COLUMN_NAME_HABIT_ID, habitId);
                values_rec.put(EzHabitContract.Record.COLUMN_NAME_VALUE, tmp_val);
    
                db.insert(EzHabitContract.Record.TABLE_NAME, null, values_rec);
            }

            cursor.close();
        }
    }

    //\details 入れ替わったHabitの番号のpriorityを更新する。
    //\param id (i) 対象のId
    //\param id_prev (i) 前のId
    //\param id_next (i) 後のId
    public void updatePriority (long id, long id_prev, long id_next) {

        //与えられたidの前後の値をDBから取得して計算を行う。
        double p_prev = Habit.PRIORITY_MIN;
        // An id of 0 or less means there is no neighbour on that side, and the bound PRIORITY_MIN
        // or PRIORITY_MAX is used; an id with no row also keeps the bound.
        if ( id_prev > 0 ) {

            Cursor tmp_cursor = fetchHabit( id_prev );
            if (tmp_cursor.moveToFirst()) {
                
                p_prev = tmp_cursor.getDouble( 
                    tmp_cursor.getColumnIndex( EzHabitContract.Habit.COLUMN_NAME_PRIORITY ) ); 
            }
            tmp_cursor.close();
        }

        double p_next = Habit.PRIORITY_MAX;
        if ( id_next > 0 ) {

            Cursor tmp_cursor = fetchHabit( id_next );
            if (tmp_cursor.moveToFirst()) {
                
                p_next = tmp_cursor.getDouble( 
                    tmp_cursor.getColumnIndex( EzHabitContract.Habit.COLUMN_NAME_PRIORITY ) ); 
            }
            tmp_cursor.close();
        }

        ContentValues cv = new ContentValues();
        // The habit moves to the midpoint of its neighbours. Between 25 and 50 it gets 37.5, and
        // ahead of a first habit at 25 it gets (0 + 25) / 2 = 12.5. Each move into the same gap
        // halves that gap.
        cv.put( EzHabitContract.Habit.COLUMN_NAME_PRIORITY, (p_prev + p_next) / 2.0 );

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.update( EzHabitContract.Habit.TABLE_NAME, cv, 
                   EzHabitContract.Habit._ID + " == " + id, 
                   null );
    }

    //\details Habitテーブルを返す
    //\return Cursor
    public Cursor fetchHabit() {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
            
        Cursor cursor = db.query(
            EzHabitContract.Habit.TABLE_NAME, 
            null,
            null,
            null,
            null,
            null,
            SQL_FETCH_HABIT_ORDERBY
        );

        return cursor;
    }

    //\details 指定IDのHabitを返す
    //\return Cursor
    public Cursor fetchHabit( long id ) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The id goes straight into the where clause; the caller closes the cursor, which holds at
        // most one row because _id is the primary key.
        Cursor cursor = db.query(
            EzHabitContract.Habit.TABLE_NAME, 
            null,
            EzHabitContract.Habit._ID + " == " + id,
            null,
            null,
            null,
            null
        );

        return cursor;
    }

    //\details 最大のpriorityを返す。
    public double getMaxPriority () {

        // An empty table leaves PRIORITY_MIN; otherwise the last row of fetchHabit's ascending
        // order holds the highest priority.
        double rc = Habit.PRIORITY_MIN;

        //現在の最大値を取得する。
        Cursor tmp_cursor = fetchHabit();
        if (tmp_cursor.moveToLast()) {

            rc = tmp_cursor.getDouble( 
                tmp_cursor.getColumnIndex( EzHabitContract.Habit.COLUMN_NAME_PRIORITY ) ); 
        }
        tmp_cursor.close();
        
        return rc;
    }

    //\details バックアップ用のテーブルを返す
    //\param tname (i) name of table
    //\return Cursor
    public Cursor fetchTableBackup( String tname ) {

        // tname is used as the table name; both tables have _id, which the ordering needs.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
            
        Cursor cursor = db.query(
            tname, 
            null,
            null,
            null,
            null,
            null,
            SQL_FETCH_BACKUP_ORDERBY
        );

        return cursor;
    }

    //\details 指定日の記録を返す。
    //\param date (i) 対象の日付
    //\param habitIds (i) 対象のHabitId
    //\return ArrayList
    public ArrayList<String> fetchDailyRecord( int date, ArrayList<Long> habitIds ) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The result has one entry per id in habitIds, in the same order, with null where that
        // habit has no record on date. When several rows match, only the first value is taken.
        ArrayList<String> rc = new ArrayList<String>();
        
        //idのリストをループする。
        for ( long habitid : habitIds ) {

            Cursor cursor = db.query(
                EzHabitContract.Record.TABLE_NAME, 
                SQL_FETCH_DAILY_RECORD_COLUMNS,
                SQL_FETCH_DAILY_RECORD_SELECTION,
                new String[] { 
                    Integer.toString(date),
                    Long.toString(habitid)
                },
                null,
                null,
                null
            );

            if ( cursor.getCount() >= 1 ) {

                cursor.moveToFirst();
                String tmp_val = cursor.getString( cursor.getColumnIndex(EzHabitContract.Record.COLUMN_NAME_VALUE) );
                rc.add( tmp_val );

            } else {

                rc.add( null );
            }

            cursor.close();
        }
         
        return rc;
    }
    
    //\details Habit、recordから削除する。
    //\param habitId (i) 習慣のID
    public void deleteHabit( long habitId ) {

        // No foreign keys tie the tables together, so the habit's records are deleted explicitly
        // along with the habit row.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        //Delete record table.
        db.delete ( 
            EzHabitContract.Record.TABLE_NAME, 
            EzHabitContract.Record.COLUMN_NAME_HABIT_ID + " == " +  habitId, 
            null );
            
        //Delete habit table.
        db.delete ( 
            EzHabitContract.Habit.TABLE_NAME, 
            EzHabitContract.Habit._ID + " == " +  habitId, 
            null );
    }
}
