/*
 * Opens or creates the SQLite file through SQLiteOpenHelper, creating the app_registration table
 * the first time the file is made and passing version changes on to AppRegistrationTable.
 */
package com.gt.fido.uafv1.asm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper
{
	private final String TAG = this.getClass().getSimpleName();
    private static final String DATABASE_FILE = "lorvalia_asm.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers when an
     * existing file is next opened.
     */
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase mDb;

    public DbOpenHelper(Context context)
    {
        super(context, DATABASE_FILE, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "DbOpenHelper.onCreate()-->creating tables");
        AppRegistrationTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AppRegistrationTable.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Each call builds a new helper and returns its writable database; the helper is not kept.
     */
    public static SQLiteDatabase getDatabase(Context cxt)
    {
        DbOpenHelper helper = new DbOpenHelper(cxt);
        return helper.getWritableDatabase();
    }
}
