/*
 * Keeps FIDO registration records in a local SQLite table, storing each RegisteredInfo as JSON
 * text beside its user name. Saving looks up the name first, then updates the row it finds or
 * inserts a new one. The read and delete methods query the same table and parse rows or remove
 * them by id. Each method opens the database through the SQLiteOpenHelper getters, and the save
 * and delete methods close it when they finish.
 */
package com.gt.rpclientsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gt.fido.uafv1.client.RegisteredInfo;

import java.util.ArrayList;

/**
 * Sample database to store register info of FIDO server
 */
class RegInfoDBHandler extends SQLiteOpenHelper
{
    private static final String TAG = RegInfoDBHandler.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "FidoRegInfo.db";
    private static final String TABLE_NAME = "FidoRegInfo";

    private static final String COL_ID = "id";
    private static final String COL_REG_USERNAME = "username";
    private static final String COL_REG_INFO = "info";

    /**
     * These positions assume the column order of the CREATE TABLE statement (id, username, info),
     * which Select * returns. Reordering the columns there breaks every getString and getInt by
     * index.
     */
    private static final int COL_ID_INDEX = 0;
    private static final int COL_REG_USERNAME_INDEX = 1;
    private static final int COL_REG_INFO_INDEX = 2;

    public RegInfoDBHandler(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String CREATE_FIDO_REGINFO = "CREATE TABLE " + TABLE_NAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_REG_USERNAME + " TEXT,"
                + COL_REG_INFO + " TEXT"
                + ")";
        db.execSQL(CREATE_FIDO_REGINFO);
    }

    /**
     * Empty, so raising DATABASE_VERSION leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void saveRegisteredInfo(RegisteredInfo regInfo)
    {
        if (regInfo == null)
            return;

        String username = regInfo.getUserName();
        SQLiteDatabase db = getWritableDatabase();
        String query = "Select * FROM " + TABLE_NAME + " WHERE username=?";
        // This lookup decides between insert and update, which keeps one row per user name as long
        // as saves go through this method.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(username)});

        ContentValues values = new ContentValues();
        values.put(COL_REG_USERNAME, username);
        values.put(COL_REG_INFO, regInfo.getJSONObject().toString());
        if (! cursor.moveToFirst())
        {
            db.insert(TABLE_NAME, null, values);
        }
        else
        {
            Log.d(TAG, "Overwrite RegisteredInfo (" + cursor.getString(COL_REG_USERNAME_INDEX) + ", " + cursor.getString(COL_REG_INFO_INDEX) + ")");
            // Only the first matching row is rewritten, found by its id. If duplicates already
            // exist, the later ones stay unchanged.
            String where = COL_ID + "=" + cursor.getInt(COL_ID_INDEX);
            db.update(TABLE_NAME, values, where, null);
        }
        cursor.close();
        db.close();
    }

    public ArrayList<RegisteredInfo> readRegisteredInfo()
    {
        ArrayList<RegisteredInfo> regInfoList = new ArrayList<>();

        String query = "Select * FROM " + TABLE_NAME;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // If any row fails to parse, the loop stops, and the rows parsed before it are
                    // still returned.
                    RegisteredInfo regInfo = new RegisteredInfo().parse(cursor.getString(COL_REG_INFO_INDEX));

                    regInfoList.add(regInfo);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception happened when read RegisteredInfo() " + e);
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }

        return regInfoList;
    }

    public RegisteredInfo readRegisteredInfo(String username)
    {
        RegisteredInfo regInfo = null;

        String query = "Select * FROM " + TABLE_NAME + " WHERE username=?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(username)});
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // Each matching row is parsed and replaces the previous result, so the last
                    // row the cursor returns wins. Null means no row matched or the first parse
                    // threw.
                    regInfo = new RegisteredInfo().parse(cursor.getString(COL_REG_INFO_INDEX));

                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception happened when read RegisteredInfo by username(" + username + ") " + e);
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }

        return regInfo;
    }

    public boolean deleteRegisteredInfo(String username)
    {
        boolean success = false;
        String query = "Select * FROM " + TABLE_NAME + " WHERE username=?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(username)});
        // Only the first matching row is deleted, and true means at least one row existed for the
        // name.
        if (cursor.moveToFirst())
        {
            success = true;
            db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{cursor.getString(COL_ID_INDEX)});
        }
        cursor.close();
        db.close();
        return success;
    }

    public boolean deleteRegisteredInfo()
    {
        boolean success = false;
        String query = "Select * FROM " + TABLE_NAME;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst())
        {
            do
            {
                // Rows are removed one at a time by id while the cursor walks the earlier query
                // result. Success turns true on the first row, so false means the table was
                // already empty.
                db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{cursor.getString(COL_ID_INDEX)});
                success |= true;
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        return success;
    }

}
