/*
 * Stores favorite T-DMB channels in one SQLite table, DMBFavoriteTable, inside DMBFavorite.db, and
 * reads them back through a single cursor that the adapter holds. open() must run first: it builds
 * the helper, which creates the table on first use, and keeps the writable database in mdb for
 * insert, remove, update and the queries. Each query method replaces the shared cursor, so
 * getCount, getPrimaryId, requery and returnCursor act on whichever query ran last. Update and
 * remove match rows by their idx column, not by the autoincrement _id.
 */
package com.motorola.tdmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class DMBFavoriteDBAdapter {

    /**
     * Column positions in cursors from getAllEntries, in the order of its projection; in the
     * cursor from getCursorFavoriteChannelLiveFolder, position 0 is idx aliased as _id and
     * position 1 is desc.
     */
    public static final int ID_COLUMN = 0;
    public static final int TYPE_COLUMN = 1;
    public static final int IDX_COLUMN = 2;
    public static final int EIDX_COLUMN = 3;
    public static final int FREQ_COLUMN = 4;
    public static final int SID_COLUMN = 5;
    public static final int CID_COLUMN = 6;
    public static final int DESC_COLUMN = 7;
	
    public static final String KEY_ID = "_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_IDX = "idx";
    public static final String KEY_EIDX = "eidx";
    public static final String KEY_FREQ = "freq";
    public static final String KEY_SID = "sid";
    public static final String KEY_CID = "cid";
    public static final String KEY_DESC = "desc";

    private static final String TAG = "DMBFavoriteDBAdapter";

    private DMBDBHelper mdbHelper = null;
    private SQLiteDatabase mdb = null;

    private Context context = null;

    /**
     * Holds the result of the last query and is null until getAllEntries or
     * getCursorFavoriteChannelLiveFolder runs, so the cursor methods throw NullPointerException if
     * called before either of them.
     */
    private Cursor cur;

    /**
     * SQLite gives the column declared as byte numeric affinity, and _id is assigned by
     * autoincrement.
     */
    private static final String DATABASE_CREATE
        = "create table DMBFavoriteTable (_id integer primary key autoincrement, type byte, idx integer, eidx integer, freq integer, sid integer, cid integer, desc text);";

    private static final String DATABASE_NAME = "DMBFavorite.db";
    private static final String DATABASE_TABLE = "DMBFavoriteTable";
    /**
     * If this is raised above the version stored on the device, the helper runs onUpgrade, which
     * deletes every favorite.
     */
    private static final int DATABASE_VERSION = 1;

    public DMBFavoriteDBAdapter(Context _context) {
        context = _context;
    }

    public DMBFavoriteDBAdapter open() throws SQLException {
        // Without a context no helper is built and the method returns null, so callers must check
        // the result before using the adapter.
        if (context == null)
            return null;
        mdbHelper = new DMBDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase creates the file and calls onCreate the first time, and throws
        // SQLiteException if the database can't be opened for writing.
        mdb = mdbHelper.getWritableDatabase();
        return this;
    }

    public Cursor returnCursor() {
    	return cur;
    }
    
    public void close() {
        mdb.close();
    }

    public long insert(ContentValues _vals) {
        // Returns the new row's _id, or -1 when SQLite rejects the insert.
        return mdb.insert(DATABASE_TABLE, null, _vals);
    }

    public boolean remove(long _rowIndex) {
        // Deletes every row whose idx equals the argument, so duplicate idx values all go, and
        // returns true when at least one row was removed.
        return mdb.delete(DATABASE_TABLE, "idx=" + _rowIndex, null) > 0;
    }

    public boolean removeAll() {
        // The helper returns its cached database if it is still open and reopens it otherwise, so
        // this works even after close(); it still requires open() to have built the helper.
        mdb = mdbHelper.getWritableDatabase();
        // A null where clause deletes all rows, and an empty table gives false.
        return mdb.delete(DATABASE_TABLE, null, null) > 0;
    }

    public boolean requery() {
        return cur.requery();
    }
    
    public boolean getAllEntries() {
    	cur = mdb.query(DATABASE_TABLE, new String[] {
    			KEY_ID, KEY_TYPE, KEY_IDX, KEY_EIDX, KEY_FREQ, KEY_SID, KEY_CID, KEY_DESC},
    			null, null, null, null, null);
        // Gives false only for a null cursor; an empty table still gives true, with a count of
        // zero.
        if(cur==null) return false;
        else return true;
    }

    public boolean getAllEntries(String _selection) {
    	// _selection is used as a raw WHERE clause without arguments, and null selects every row.
    	cur = mdb.query(DATABASE_TABLE, new String[] {
    			KEY_ID, KEY_TYPE, KEY_IDX, KEY_EIDX, KEY_FREQ, KEY_SID, KEY_CID, KEY_DESC},
    			_selection, null, null, null, null);
    	if(cur==null) return false;
    	else return true;
    }

    public int getCount() {
    	return cur.getCount();
    }

    public int getPrimaryId(int _pos) {
        // When the move fails, the cursor sits before the first or after the last row, and getInt
        // then throws instead of returning a value.
        if (!cur.moveToPosition(_pos))
            GLog.w(TAG, "Can't move to position : " + _pos);
        return cur.getInt(ID_COLUMN);
    }

    public int update(long _rowIndex, ContentValues _vals) {
        // Builds the clause from idx, so _rowIndex 3 gives "idx = 3"; the method returns how many
        // rows changed.
        String where = KEY_IDX + " = " + _rowIndex;
        return mdb.update(DATABASE_TABLE, _vals, where, null);
    }

    public Cursor getCursorFavoriteChannelLiveFolder() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DATABASE_TABLE);
        // Only idx, renamed _id, and desc, renamed name, are returned; this cursor replaces the
        // shared one, so getPrimaryId then reads idx values.
        String[] projection = {KEY_IDX + " AS _id", KEY_DESC + " AS name" };
        this.cur = qb.query(mdb, projection, null, null, null, null, null);
        return cur;
    }

    private static class DMBDBHelper extends SQLiteOpenHelper {

        public DMBDBHelper(Context _ctx, String _dbName, SQLiteDatabase.CursorFactory _factory, int _version) {
            super(_ctx, _dbName, _factory, _version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            GLog.w(TAG, "Upgrading database from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
            // Drops the table together with every stored favorite, then recreates it empty.
            _db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
            onCreate(_db);
        }
    }
    
}
