/*
 * Exposes a SQLite table of preloaded contents through the DMBContentsBoxDB interface, keeping for
 * each row a type code, a full-size file path, a small file path, an optional video path and a
 * name. open() must run first to build the helper and writable database, and getAllEntries() then
 * loads every row into one cursor field. Each position-based getter moves that shared cursor to
 * the requested row and reads a column by index. Only insert writes to the table; update, removal,
 * filtered queries and name comparison return fixed values without touching it.
 */
package com.motorola.tdmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DMBContentsBoxPreloadedDBManager implements DMBContentsBoxDB {
	private static final String TAG ="DMBPreloadedDBManager";
	private Context context;
    private DMBDBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Set only by getAllEntries(); starts null, so every cursor-based method depends on
	 * getAllEntries() having run first.
	 */
	private Cursor cur;
	
	public static final String KEY_ID   = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PATH = "path";
	public static final String KEY_SMALL_PATH = "smallpath";
	public static final String KEY_VIDEO_PATH = "videopath";
	public static final String KEY_NAME = "name";
	
	/**
	 * These indexes follow the column order of the projection in getAllEntries(), so both must
	 * change together.
	 */
	public static final int ID_COLUMN = 0;
	public static final int TYPE_COLUMN = 1;
	public static final int PATH_COLUMN = 2;
	public static final int SMALL_PATH_COLUMN = 3;
	public static final int VIDEO_PATH_COLUMN = 4;
	public static final int NAME_COLUMN = 5;
	
	private static final String DATABASE_NAME = "DMBPreloadedContentsBox.db";
	private static final String DATABASE_TABLE = "DMBPreloadedContentsTable";	
	/**
	 * Raising this number makes onUpgrade drop the table and recreate it empty, so all stored rows
	 * are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Only videopath may be null; an insert that lacks type, path, smallpath or name breaks a NOT
	 * NULL constraint, and insert() then returns -1.
	 */
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, " +
			"type integer not null, " +
			"path text not null, " +
        	"smallpath text not null, " +
        	"videopath text, " +
        	"name text not null" +
        	");";
	
	/**
	 * SQLiteOpenHelper calls onCreate only when the database file is first created, and onUpgrade
	 * when the stored version is lower than the version passed in.
	 */
	private static class DMBDBHelper extends SQLiteOpenHelper {
   	 public DMBDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
   	 @Override
   	 public void onCreate(SQLiteDatabase _db) {
   		 _db.execSQL(DATABASE_CREATE);
   	 }
   	 
   	 @Override
   	 public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
   		 _db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
   		 onCreate(_db);
   	 }
    }
	
	/**
	 * Only stores the context; no database exists until open() is called.
	 */
	public DMBContentsBoxPreloadedDBManager(Context context) {
  		this.context = context;
  	}
  	
	/**
	 * Config context.
	 * 
	 * @param context
	 *            the context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * DataBase Open for SQLLite
	 * 
	 * @return this manager if open is successful, null if there is no context.
	 */
	public DMBContentsBoxDB open() throws SQLException{
		if(context==null){
			return null;
		} else {
			// Builds a new helper on each call, and getWritableDatabase creates the file and table
			// on first use.
			dbHelper = new DMBDBHelper(context,DATABASE_NAME,null,DATABASE_VERSION);
			db = dbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 *  Return cursor.
	 * 
	 * @return the current cursor.
	 */
	public Cursor returnCursor(){
		return cur;
	}
	
	/**
	 * Close the DataBase.
	 */
	public void close() {
		// Closes the database only; the cursor loaded by getAllEntries() is left as it is.
		db.close();
	}


	/**
	 * @return returns always 0
	 */
	public int update(long _rowIndex, ContentValues _values) {
		// you can't update
		return 0;
	}

	/**
	 * Create a new entry using the attributes.
	 * 
	 * @param contentvaluesPicture
	 *            Key-value type list of attributes of image.
	 * @return rowId or -1 if failed.
	 */

	public long insert(ContentValues contentvaluesPicture) {
		// The values are written as given, so their keys must be the KEY_* column names.
		return  db.insert(DATABASE_TABLE, null, contentvaluesPicture);
	}

	/**
	 * 
	 * @return returns always true
	 */
	public boolean remove(long _rowIndex) {
		return true;
	}

	/**
	 * 
	 * @return returns always true
	 */
	public boolean removeOnly(long _rowIndex) {
		return true;
	}

	public boolean requery() {
		// Refreshes the cursor built by getAllEntries() in place, so positions passed to the
		// getters refer to the reloaded rows.
		return cur.requery();
	}

	/**
	 * Filtered queries are not supported.
	 * 
	 * @param where
	 *            query to find coloum in database.
	 * @return returns always false
	 */
	public boolean getAllEntries(String where) {
		return false;
	}
	
	/**
	 * Return a Cursor over the list of all images in the DataBase
	 */
	public boolean getAllEntries() {
		// No selection, grouping or ordering is given, so every row comes back in whatever order
		// SQLite returns them.
		cur = db.query(DATABASE_TABLE, new String[] {
				KEY_ID, KEY_TYPE, KEY_PATH, KEY_SMALL_PATH, KEY_VIDEO_PATH, KEY_NAME}, 
				null, null, null, null, null);
		return cur != null;
	}

	/**
	 * Get count of Image Data.
	 * 
	 * @return count.
	 */
	public int getCount() {
		return cur.getCount();
	}

	/**
	 * Name comparison is not supported.
	 * 
	 * @param imageid
	 * @return returns always false
	 */
	public boolean getCompareName(String imageid) {
		return false;
	}

	public boolean isCursorClosed() {
		return cur.isClosed();
	}

	public int getPrimaryId(int _position) {
		// Moves the shared cursor to the row and reads its _id; a position the cursor cannot reach
		// is logged before the read.
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		return cur.getInt(ID_COLUMN);
	}

	/**
	 * Decodes the full-size file at the path column; BitmapFactory.decodeFile returns null when
	 * the file cannot be decoded.
	 */
	public Bitmap getBitmap(int _position) {
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		String filePath = cur.getString(PATH_COLUMN);
		if (filePath == null) {
			GLog.w(TAG, "File path is null");
			return null;
		}
		return BitmapFactory.decodeFile(filePath);
	}
	public DMBContentsBoxIBitmap getBitmapByOptions(int _position) {
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		// Uses the small-path column, not the full path, and pairs the decoded bitmap with its
		// position; a failed decode passes null into the wrapper.
		String filePath = cur.getString(SMALL_PATH_COLUMN);
		if (filePath == null) {
			GLog.w(TAG, "File path is null");
			return null;
		}
		return new DMBContentsBoxIBitmap(BitmapFactory.decodeFile(filePath), _position);
	}	

	public String getMediaPath(int _position) {
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		return cur.getString(PATH_COLUMN);
	}

	public String getMediaSmallPath(int _position) {
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		return cur.getString(SMALL_PATH_COLUMN);
	}

	public String getVideoPath(int _position) {
		// Returns null for every position; the videopath column is never read here.
		return null;
	}

	public String getMediaFileName(int _position) {
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		return cur.getString(NAME_COLUMN);
	}

	private static int computeSampleSize(BitmapFactory.Options opt, int target) {
		int w = opt.outWidth;
		int h = opt.outHeight;
		int candidateW = w / target;
		int candidateH = h / target;
		int candidate = Math.max(candidateW, candidateH);

		if (candidate == 0)
			return 1;
		if (candidate > 1) {
			if ((w > target) && (w / candidate) < target)
				--candidate;
		}
		if (candidate > 1) {
			if ((h > target) && (h / candidate) < target)
				--candidate;
		}
		return candidate;

	}
	public int getMediaType(int _position) {
		if (cur.moveToPosition(_position) == false) {
			GLog.w(TAG, "Can't move to position : " + _position);
		}
		return cur.getInt(TYPE_COLUMN);
	}

	public String getTag(int _position) {
		return null;
	}

	public long getMediaTime(int _position) {
		return 0l;
	}
	
}
