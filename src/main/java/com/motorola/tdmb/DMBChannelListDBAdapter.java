/*
 * Keeps a channel list in a local SQLite table and serves reads through one shared cursor. open()
 * only builds the helper and touches no file; each insert, remove, update or query fetches the
 * database from the helper and stores it in db, which close() later closes. A getAllEntries
 * overload loads cur, which getCount, getPrimaryId, requery and returnCursor then read, so one of
 * them must run before those four. The column index constants follow the projection order that
 * both queries use.
 */
package com.motorola.tdmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DMBChannelListDBAdapter {
    private static final String TAG = "DMBChannelListDBAdapter";
    public static final String KEY_ID = "_id";
    /**
     * Each *_COLUMN index is a position in the projection array passed by both getAllEntries
     * overloads, so reordering that array would make getPrimaryId and any caller reading by index
     * pick the wrong column.
     */
    public static final int ID_COLUMN = 0;
    public static final String KEY_TYPE = "type";
    public static final int TYPE_COLUMN = 1;
    public static final String KEY_IDX = "idx";
    public static final int IDX_COLUMN = 2;
    public static final String KEY_EIDX = "eidx";
    public static final int EIDX_COLUMN = 3;
    public static final String KEY_FREQ = "freq";
    public static final int FREQ_COLUMN = 4;
    public static final String KEY_SID = "sid";
    public static final int SID_COLUMN = 5;
    public static final String KEY_CID = "cid";
    public static final int CID_COLUMN = 6;
    public static final String KEY_DESC = "desc";
    public static final int DESC_COLUMN = 7;

    private static final String DATABASE_NAME = "DMBChannelList.db";

    private static final String DATABASE_TABLE = "DMBChannelListTable";

    /**
     * Raising this number makes onUpgrade drop and recreate the table, discarding every stored
     * channel.
     */
    private static final int DATABASE_VERSION = 1;

    private Context context = null;
    private DMBDBHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * SQLite accepts any declared type name, and "byte" matches none of its int, text, blob or
     * real patterns, so the type column gets numeric affinity.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" + KEY_ID + " integer primary key autoincrement, "+
                    KEY_TYPE + " byte, " + KEY_IDX + " integer, " + KEY_EIDX + " integer, " +
                    KEY_FREQ + " integer, " + KEY_SID + " integer, " +
                    KEY_CID + " integer, " + KEY_DESC + " text);";

    /**
     * Stays null until a getAllEntries overload runs, and each later query replaces it.
     */
    private Cursor cur = null;

    private static class DMBDBHelper extends SQLiteOpenHelper {
        public DMBDBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            // Upgrades keep no data: the old table is dropped and the schema rebuilt from
            // DATABASE_CREATE.
            _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(_db);
        }
    }

    public DMBChannelListDBAdapter(Context _context) {
        context = _context;
    }

    /**
     * With a null context this returns null and dbHelper stays unset, so every later call that
     * uses the helper would fail.
     */
    public DMBChannelListDBAdapter open() throws SQLException {
        if(context != null) {
            dbHelper = new DMBDBHelper(context, DATABASE_NAME,
                            null, DATABASE_VERSION);
        } else return null;
        return this;
    }

    public Cursor returnCursor() {
        return cur;
    }

    public void close() {
        // Closes whichever database object the most recent operation fetched.
        db.close();
    }

    public long insert(ContentValues _values) {
        db = dbHelper.getWritableDatabase();
        return db.insert(DATABASE_TABLE, null, _values);
    }

    public boolean remove(long _rowIndex) {
        db = dbHelper.getWritableDatabase();
        // Rows are matched on the idx column, not _id; a row index of 3 gives the clause "idx=3",
        // and the result is true when at least one row was deleted.
        return db.delete(DATABASE_TABLE, KEY_IDX + "=" + _rowIndex, null) > 0;
    }

    public boolean removeAll() {
        db = dbHelper.getWritableDatabase();
        // A null where clause deletes every row; the result is false when the table was already
        // empty.
        return db.delete(DATABASE_TABLE, null, null) > 0;
    }

    public boolean requery() {
        return cur.requery();
    }

    public boolean getAllEntries() {
        db = dbHelper.getReadableDatabase();

        cur = db.query(DATABASE_TABLE, new String[] {KEY_ID,
                KEY_TYPE,
                KEY_IDX,
                KEY_EIDX,
                KEY_FREQ,
                KEY_SID,
                KEY_CID,
                KEY_DESC}, null, null, null, null, null);

        if(cur != null)
            return true;
        else
            return false;
    }

    public int getCount() {
        return cur.getCount();
    }

    public int getPrimaryId(int position) {
        // If the move fails, the warning is only logged and getInt still reads from wherever the
        // cursor is.
        if(!cur.moveToPosition(position))
            GLog.w(TAG, "Can't move to position : " + position);

        return cur.getInt(ID_COLUMN);
    }

    public int update(long _rowIndex, ContentValues _values) {
        // A row index of 5 gives "idx = 5"; the return value is the number of rows changed, 0 when
        // none match.
        String where = KEY_IDX + " = " + _rowIndex;
        db = dbHelper.getWritableDatabase();
        return db.update(DATABASE_TABLE, _values, where, null);
    }

    public boolean getAllEntries(String where) {
        db = dbHelper.getReadableDatabase();
        // where is used as the raw selection with no bound arguments; passing null selects every
        // row, as the no-argument overload does.
        cur = db.query(DATABASE_TABLE, new String[] {KEY_ID,
                KEY_TYPE,
                KEY_IDX,
                KEY_EIDX,
                KEY_FREQ,
                KEY_SID,
                KEY_CID,
                KEY_DESC}, where, null, null, null, null);

        if(cur != null)
            return true;
        else
            return false;
    }
}
