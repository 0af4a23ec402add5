/*
 * Describes the app_registration SQLite table: its column names, the cursor positions those
 * columns take when a query is projected with getColumnNames(), and the CREATE statement run when
 * the database file is first made.
 */
package com.gt.fido.uafv1.asm.db;

import android.database.sqlite.SQLiteDatabase;

public class AppRegistrationTable
{
    // column fields
    public static interface FIELD
    {
        public static final String ID   = "_id";
        public static final String APP_ID = "app_id";
        public static final String KEY_ID = "key_id";
        public static final String KEY_HANDLE = "key_handle";
    }

    // column field indexes
    public static interface FIELD_IDX
    {
        /**
         * These positions hold only for a query projected with getColumnNames(), whose array lists
         * the columns in this same order; reordering either one breaks the cursor reads in DbOp.
         */
        public static final int ID   = 0;
        public static final int APP_ID = 1;
        public static final int KEY_ID = 2;
        public static final int KEY_HANDLE = 3;
    }

    public static final String TABLE_NAME = "app_registration";

    public static void onCreate(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets this statement run on a database that already has the table without
        // throwing.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                     FIELD.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                     FIELD.APP_ID + " VARCHAR(200), " +
                     FIELD.KEY_ID + " VARCHAR(50), " +
                     FIELD.KEY_HANDLE + " VARCHAR(2000) " +
                     ")";
        db.execSQL(sql);
    }

    public static String[] getColumnNames()
    {
        return new String[] {FIELD.ID, FIELD.APP_ID, FIELD.KEY_ID, FIELD.KEY_HANDLE};
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
