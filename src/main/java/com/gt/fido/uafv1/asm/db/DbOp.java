/*
 * Stores and reads app registrations, each a row tying an app id and key id to a key handle,
 * through one writable database opened in the constructor. Key handles are Base64 URL-encoded to
 * text on insert and decoded on lookup, so addRegistration and findKeyHandleByKeyid rely on the
 * same codec. loadAllRegistrations folds the rows into one AppRegistration per app id. After
 * close() the instance holds no database, so later calls have none to use.
 */
package com.gt.fido.uafv1.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gt.common.Base64Util;
import com.gt.fido.uafv1.core.AppRegistration;

import java.util.ArrayList;
import java.util.List;

public class DbOp
{
    /**
     * -1 is also what SQLiteDatabase.insert returns when a row cannot be inserted.
     */
    public static final int DB_ERROR = -1;
    public static final int INVALID_ID = -1;

    public static final int DB_SUCC = 0;
	public static final int FALSE = 0;
	public static final int TRUE = 1;

    private Context mContext;
    private SQLiteDatabase mDb;

    public DbOp(Context cxt)
    {
        mContext = cxt;
        mDb = DbOpenHelper.getDatabase(cxt);
    }

    public void close()
    {
        mDb.close();
        mDb = null;
    }

    public long addRegistration(String appId, String keyId, byte[] keyHandle)
    {
        String kh = Base64Util.urlEncode(keyHandle);
        ContentValues values = new ContentValues();
        values.put(AppRegistrationTable.FIELD.APP_ID, appId);
        values.put(AppRegistrationTable.FIELD.KEY_ID, keyId);
        values.put(AppRegistrationTable.FIELD.KEY_HANDLE, kh);
        // Returns the new autoincrement row id, or -1 if the insert fails; the shown schema has no
        // unique constraint, so adding the same app id and key id twice gives two rows.
        return mDb.insert(AppRegistrationTable.TABLE_NAME, null, values);
    }

    public int deleteRegistration(String appId, String keyId)
    {
        String[] whereArgs = {appId, keyId};
        String whereClause = AppRegistrationTable.FIELD.APP_ID + "=? AND " + AppRegistrationTable.FIELD.KEY_ID + "=?";
        // Returns the number of rows removed: both app id and key id must match, so 0 means no
        // such pair, and every duplicate row of the pair goes at once.
        return mDb.delete(AppRegistrationTable.TABLE_NAME, whereClause, whereArgs);
    }

	public AppRegistration[] loadAllRegistrations()
	{
		String[] colNames = AppRegistrationTable.getColumnNames();
		// Sorting by app id keeps each app's rows together, which the grouping loop below relies
		// on; within one app, higher _id values (newer rows) come first, so their key ids lead the
		// array.
		Cursor c = mDb.query(AppRegistrationTable.TABLE_NAME, colNames, 
            null, null, null, null, AppRegistrationTable.FIELD.APP_ID + ", " + AppRegistrationTable.FIELD.ID + " DESC");
		
		if (c == null) return new AppRegistration[0];

        String appId = null;
        String keyId = null;
        String lastAppId = null;
        List<AppRegistration> regList = new ArrayList<AppRegistration>();
        List<String> keyIdList = new ArrayList<String>();

		// rows are sorted by app id, so key ids are grouped per app
		while (c.moveToNext()) 
		{
			appId = c.getString(AppRegistrationTable.FIELD_IDX.APP_ID);
			keyId = c.getString(AppRegistrationTable.FIELD_IDX.KEY_ID);

            // A change of app id closes the previous group. lastAppId is null only on the first
            // row, which must not emit an empty group. Example: rows (a,k2),(a,k1),(b,k3) emit
            // a→[k2,k1] when the b row is read, and b→[k3] after the loop.
            if (!appId.equals(lastAppId) && (lastAppId != null))
            {
                String[] ids = keyIdList.toArray(new String[keyIdList.size()]);
                regList.add(new AppRegistration(lastAppId, ids));
                keyIdList = new ArrayList<String>();
            }

            keyIdList.add(keyId);
            lastAppId = appId;
		}

		c.close();

        // Adds the last group after the loop; an empty table gives no entry.
        String[] ids = keyIdList.toArray(new String[keyIdList.size()]);
        if (lastAppId != null) regList.add(new AppRegistration(lastAppId, ids));

		return regList.toArray(new AppRegistration[regList.size()]);
	}

    /**
     * Takes the first row whose key id matches, whatever its app id, and decodes its stored text
     * back to bytes; returns null when no row matches.
     */
    public byte[] findKeyHandleByKeyid(String keyid)
    {
		String[] colNames = AppRegistrationTable.getColumnNames();
        String whereClause = AppRegistrationTable.FIELD.KEY_ID + "=?";
        String[] whereArgs = { keyid };
        byte[] keyHandle = null;

		Cursor c = mDb.query(AppRegistrationTable.TABLE_NAME, colNames,
            whereClause, whereArgs, null, null, null);

		if (c == null) return null;
        
        if (c.moveToFirst())
        {
            String kh = c.getString(AppRegistrationTable.FIELD_IDX.KEY_HANDLE);
            keyHandle = Base64Util.urlDecode(kh);
        }

        c.close();

		return keyHandle;
    }



}
