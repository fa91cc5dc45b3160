/*
 * Keeps a SQLite table of captured images, recorded videos and recorded radio clips, along with
 * the files on disk that each row points to. open() must run first to build the helper and
 * writable database, and a getAllEntries() overload must then fill the shared cursor cur, which
 * every position-based getter, requery() and remove() read. insert() decodes the image at a row's
 * path, stores the row and writes a 110-pixel JPEG thumbnail to the row's small path. remove() and
 * removeOnly() read a row's paths, delete the row and then its files. The static helpers re-encode
 * temporary capture or recording stills into the media folder and insert matching rows through a
 * short-lived instance that each one opens and closes.
 */
package com.motorola.tdmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One instance holds one database handle and at most one list cursor, so the getters below need
 * both open() and getAllEntries() to have run on the same instance.
 */
public class DMBContentsBoxDBManager implements DMBContentsBoxDB {	
	/********************************************************************
	 * Constants
	 ********************************************************************/
	public static final String KEY_ID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PATH = "path";
	public static final String KEY_NAME = "name";
	public static final String KEY_TIME = "time";
	public static final String KEY_TAG = "tag";
	public static final String KEY_SMALL_PATH = "smallpath";
	public static final String KEY_VIDEO_PATH = "videopath";
    
	/**
	 * These indices follow the column order of DATABASE_CREATE and of every projection in this
	 * class, so reordering either one means updating them all.
	 */
	public static final int ID_COLUMN = 0;
	public static final int TYPE_COLUMN = 1;
	public static final int PATH_COLUMN = 2;
	public static final int SMALL_PATH_COLUMN = 3;
	public static final int VIDEO_PATH_COLUMN = 4;
	public static final int NAME_COLUMN = 5;
	public static final int TIME_COLUMN = 6;
	public static final int TAG_COLUMN = 7;

    private static final String TAG = "DMBContentsBoxDBManager";

    private static final String DATABASE_NAME = "DMBContentsBox.db";
    private static final String DATABASE_TABLE = "DMBContentsTable";
    /**
     * Raising this number triggers onUpgrade, which drops the table and so discards every stored
     * row while leaving the media files on disk.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" 
        + KEY_ID + " integer primary key autoincrement, "
        + KEY_TYPE + " integer not null, "
        + KEY_PATH + " text not null, "
        + KEY_SMALL_PATH + " text not null, "
        + KEY_VIDEO_PATH + " text, "
        + KEY_NAME + " text not null, "
        + KEY_TIME + " long not null, "
        + KEY_TAG + " text);";

    /**
     * May be null or replaced through setContext; open() reads it only at the moment it is called.
     */
    private Context context = null;
    private DMBDBHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * The list cursor shared by the getters; each getAllEntries call replaces it, and it stays
     * null until the first one runs.
     */
    private Cursor cur;   

    public DMBContentsBoxDBManager(Context context){
    	this.context = context;
    }

    public void setContext(Context context){
    	this.context = context;
    }
	
    /********************************************************************
     * Initializes the database adapter  
     ********************************************************************/
    public DMBContentsBoxDB open() throws SQLException
	{
		// With no context, db is never set and null is returned, so callers that chain on the
		// result get nothing to work with.
		if(context == null){
			return null;
		}

	    // A new helper is built on every call; on first use getWritableDatabase runs onCreate to
	    // make the table.
	    dbHelper = new DMBDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);

		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Returns the shared cursor as it stands, null before any getAllEntries call.
	 */
	public Cursor returnCursor(){
		return cur;
	}

	/********************************************************************
	 * Close opened database  
	 ********************************************************************/
	public void close()
	{
		// Only the database is closed here; the shared cursor is not touched.
		db.close();
	}

	/********************************************************************
	 * Insert a new entry
	 * KEY_TYPE = Broadcasting type
	 * KEY_PATH = Path of image file
	 * KEY_NAME = Name of captured file
	 * KEY_TIME = Captured time in milliseconds
	 ********************************************************************/
	public long insert(ContentValues args)
	{	
		// The path must name a decodable image; when BitmapFactory returns null, 0 is returned and
		// nothing is stored.
		String filePath = (String)args.get(DMBContentsBoxDBManager.KEY_PATH);
		//Generate thumbnail
		Bitmap tempImg = BitmapFactory.decodeFile(filePath);
		if(tempImg == null){
			return 0;
		}
		long result = 0;
		// db.insert gives the new row id, or -1 if SQLite rejects the values, and this is the
		// value returned at the end.
		result = db.insert(DATABASE_TABLE, null, args);
		
		int THUMB_WIDTH = 110;
		int THUMB_HEIGHT = 110;
		float scaleRatio;
		// Scales the shorter side to 110 so both sides reach at least 110 before transform gets
		// its 110x110 target; a 320x240 image uses 110/240 ≈ 0.458 and becomes about 147x110.
		if(tempImg.getWidth() < tempImg.getHeight()){
			scaleRatio = (float)THUMB_WIDTH / (float)tempImg.getWidth();
		}else{
			scaleRatio = (float)THUMB_WIDTH / (float)tempImg.getHeight();
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scaleRatio, scaleRatio);
		Bitmap miniThumb = DMBContentsBoxImageLoader.transform(matrix, tempImg, THUMB_WIDTH, THUMB_HEIGHT, false);
		if(miniThumb == null){
			return 0;
		}
		
		// transform may hand back the source bitmap itself, so the original is recycled only when
		// a separate thumbnail exists, keeping it alive for compress.
		if(miniThumb != tempImg){
			DMBContentsBoxBitmapUtil.recycleBitmap(tempImg);
			tempImg = null;
		}
		
		// mkdir creates just this one level, so its parent folder must already exist.
		File tgt = new File("/data/mdtv/tdmb/small/");
		if (false == tgt.exists()){
		    tgt.mkdir();
		}
		
		// The thumbnail goes to the row's small path at JPEG quality 80; if the file can't be
		// opened the error is only printed and the row id is still returned.
		File outfile = new File((String) args.get(DMBContentsBoxDBManager.KEY_SMALL_PATH));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outfile);
			miniThumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// miniThumb can't be null here because of the earlier return; recycling frees its pixels
		// once it has been written.
		if(miniThumb != null){
			DMBContentsBoxBitmapUtil.recycleBitmap(miniThumb);
			miniThumb = null;
		}
		
		return result;
	}

	/********************************************************************
	 * Remove a entry 
	 ********************************************************************/
	public boolean remove(long _rowIndex)
	{
		// The row is read first because its paths are needed after it is deleted; if no row
		// matches, the paths stay null and type stays 0.
		String src_path = null;
		String small_path = null;
		String video_path = null;
		int type = 0;
		Cursor cur = null;
		cur = db.query(DATABASE_TABLE, new String[] {	KEY_ID,
														KEY_TYPE,
														KEY_PATH,
														KEY_SMALL_PATH,
														KEY_VIDEO_PATH,
														KEY_NAME,
														KEY_TIME,
														KEY_TAG}, 
									KEY_ID + "=" + _rowIndex, 
									null, 
									null, 
									null, 
									null
									);
		
		if(cur != null){
			if(cur.moveToFirst()){
				type = cur.getInt(DMBContentsBoxDBManager.TYPE_COLUMN);
				src_path = cur.getString(DMBContentsBoxDBManager.PATH_COLUMN);
				small_path = cur.getString(DMBContentsBoxDBManager.SMALL_PATH_COLUMN);
				video_path = cur.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN);
			}
			cur.close();
		}
		
		// A count of 0 means no row had this id, and false is returned before any file is touched.
		int nCount = db.delete(DATABASE_TABLE, KEY_ID + "=" + _rowIndex, null);
		boolean bRetVal = nCount > 0;

		if(!bRetVal){
			return false;
		}
		
		//delete image file
		if(type != TYPE_AUDIO){
			// Image and video rows lose both the full image and the thumbnail, and video rows also
			// lose the recording at the video path; audio rows keep their two picture paths, which
			// saveAudioRecordedFile points at shared default images.
			File file = new File(src_path);
			if(file.exists()){
				file.delete();
			}
			
			file = new File(small_path);
			if(file.exists()){
				file.delete();
			}
		
			if(type == TYPE_VIDEO){
				if(video_path != null){
					file = new File(video_path);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}else{
			//delete audio file
			if(type == TYPE_AUDIO){
				if(video_path != null){
					File file = new File(video_path);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}
		
		// Refreshes the shared list cursor so positions match the table after the deletion; this
		// needs a prior getAllEntries, and the result is requery's rather than the delete's.
		boolean ret = this.cur.requery();
		return ret;
	}
	
	//Remove an entry and its files without requerying the cursor.
	public boolean removeOnly(long _rowIndex){
		String thumb_path = null;
		String small_path = null;
		String video_path = null;
		int type = 0;
		Cursor cur = null;
		cur = db.query(DATABASE_TABLE, new String[] {	KEY_ID,
														KEY_TYPE,
														KEY_PATH,
														KEY_SMALL_PATH,
														KEY_VIDEO_PATH,
														KEY_NAME,
														KEY_TIME,
														KEY_TAG}, 
									KEY_ID + "=" + _rowIndex, 
									null, 
									null, 
									null, 
									null
									);
		
		if(cur != null){
			if(cur.moveToFirst()){
				type = cur.getInt(DMBContentsBoxDBManager.TYPE_COLUMN);
				thumb_path = cur.getString(DMBContentsBoxDBManager.PATH_COLUMN);
				small_path = cur.getString(DMBContentsBoxDBManager.SMALL_PATH_COLUMN);
				video_path = cur.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN);
			}
			cur.close();
		}
		
		// Returns true whenever the row was deleted; the results of the File.delete calls below
		// are ignored.
		int nCount = db.delete(DATABASE_TABLE, KEY_ID + "=" + _rowIndex, null);
		boolean bRetVal = nCount > 0;
		if(!bRetVal){
			return false;
		}
		
		//delete image file
		if(type != TYPE_AUDIO){
			File file = new File(thumb_path);
			if(file.exists()){
				file.delete();
			}
			
			file = new File(small_path);
			if(file.exists()){
				file.delete();
			}
		
			if(type == TYPE_VIDEO){
				if(video_path != null){
					file = new File(video_path);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}else{
			//delete audio file
			if(type == TYPE_AUDIO){
				if(video_path != null){
					File file = new File(video_path);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}
		return bRetVal;
	}
	
	/**
	 * Re-runs the query that last set cur, including any where clause it was given.
	 */
	public boolean requery(){
		return cur.requery();
	}
	
	/**
	 * No orderBy is passed, so row order is whatever SQLite returns, and positions used by the
	 * getters refer to that order.
	 */
	public boolean getAllEntries()
	{
		cur = db.query(DATABASE_TABLE, new String[] {	KEY_ID,
														KEY_TYPE,
														KEY_PATH,
														KEY_SMALL_PATH,
														KEY_VIDEO_PATH,
														KEY_NAME,
														KEY_TIME,
														KEY_TAG}, 
									null, 
									null, 
									null, 
									null, 
									null);
		if(cur == null){
			return false;
		}else{
			return true;
		}
	}

	public int getCount()
	{
		return cur.getCount();
	}
	
	/**
	 * Like each position getter here, a failed move is only logged and the read still goes ahead;
	 * a cursor left before the first row or after the last makes getInt throw
	 * CursorIndexOutOfBoundsException. Every getter also moves the shared cursor.
	 */
	public int getPrimaryId(int position){
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		return cur.getInt(ID_COLUMN);
	}

	/**
	 * Decodes the full-size image from the row's path; the result is null when the path is null or
	 * the file can't be decoded.
	 */
	public Bitmap getBitmap(int position){
		Bitmap retval = null;
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		String path = cur.getString(DMBContentsBoxDBManager.PATH_COLUMN);
		if(path == null){
			GLog.w(TAG, "File path is null");
		}else{
			retval = BitmapFactory.decodeFile(path);
		}
		
		return retval;
	}	
	
	public DMBContentsBoxIBitmap getBitmapByOptions(int position){
		DMBContentsBoxIBitmap retval = null;
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		String path = null;
		// A StaleDataException means the cursor was deactivated or closed. It is requeried and
		// repositioned once, and the second read below gives up with null. A position outside
		// the cursor gives null at once.
		try{
			path = cur.getString(DMBContentsBoxDBManager.SMALL_PATH_COLUMN);
		}catch(StaleDataException e){
			GLog.w(TAG, "requery cursor due to StaleDataException");
			cur.requery();
			if(!cur.moveToPosition(position)){
				GLog.w(TAG, "Can't move to position : " + position);
			}
		}catch(CursorIndexOutOfBoundsException ciobe){
			ciobe.printStackTrace();
			return null;
		}
		// This read runs in every case: after a requery it reads the refreshed row, and otherwise
		// it repeats the first read.
		try{
			path = cur.getString(DMBContentsBoxDBManager.SMALL_PATH_COLUMN);
		} catch (StaleDataException sde) {
			sde.printStackTrace();
			return null;
		} catch(CursorIndexOutOfBoundsException ciobe){
			ciobe.printStackTrace();
			return null;
		}
		if(path == null){
			GLog.w(TAG, "File path is null");
		}else{
			// The decoded thumbnail is paired with its position; decodeFile may return null, and
			// that null is wrapped as well.
			retval = new DMBContentsBoxIBitmap(BitmapFactory.decodeFile(path), position);
		}

		return retval;
	}

	public String getMediaPath(int position) {
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		return cur.getString(DMBContentsBoxDBManager.PATH_COLUMN);
	}

	public String getMediaFileName(int position) {
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		return cur.getString(DMBContentsBoxDBManager.NAME_COLUMN);
	}

	public boolean isCursorClosed(){
		return cur.isClosed();
	}

	/**
	 * Takes the larger of the two whole-number ratios to targetSize, then lowers it by one for
	 * each side that would drop below targetSize. For 1000x600 and 300: ratios 3 and 2 give 3,
	 * 1000/3 = 333 stays, 600/3 = 200 < 300 lowers it to 2. Images smaller than the target on both
	 * sides give 0, which becomes 1.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int targetSize) {
	    int candidateW = options.outWidth / targetSize;
	    int candidateH = options.outHeight / targetSize;
	    int candidate = Math.max(candidateW, candidateH);
	    if (candidate == 0) {
	        return 1;
	    }
	    if (candidate > 1) {
	        if ((options.outWidth > targetSize) && (options.outWidth / candidate) < targetSize) {
	            candidate -= 1;
	        }
	    }
	    if (candidate > 1) {
	        if ((options.outHeight > targetSize) && (options.outHeight / candidate) < targetSize) {
	            candidate -= 1;
	        }
	    }
	    return candidate;
	}

	public int getMediaType(int position) {
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		return cur.getInt(DMBContentsBoxDBManager.TYPE_COLUMN);
	}

	public String getTag(int position) {
		String tag;
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		// The tag column allows null, and none of the save helpers here set it, so null is an
		// ordinary result for their rows.
		tag = cur.getString(DMBContentsBoxDBManager.TAG_COLUMN);
		if(tag == null){
			GLog.w(TAG, "Tag is null");
		}
		return tag;
	}
	
	public long getMediaTime(int position) {
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		return cur.getLong(DMBContentsBoxDBManager.TIME_COLUMN);
	}

	/********************************************************************
	 * Update a entry 
	 ********************************************************************/	
	public int update(long _rowIndex, ContentValues _values)
	{
		// Only the row with this id is matched; the return value is the number of rows changed,
		// and changing the path columns does not move any file.
		String where = KEY_ID + " = " + _rowIndex;
		int ret = db.update(DATABASE_TABLE, _values, where, null);
		return ret;
	}
	
	/********************************************************************
	 * Searches an entry 
	 ********************************************************************/
	public boolean getAllEntries(String _where)
	{
		// _where is used as raw SQL with no bound arguments; passing null selects every row, the
		// same as the no-argument overload.
		cur = db.query(DATABASE_TABLE, new String[] {	KEY_ID,
														KEY_TYPE,
														KEY_PATH,
														KEY_SMALL_PATH,
														KEY_VIDEO_PATH,
														KEY_NAME,
														KEY_TIME,
														KEY_TAG}, 
									_where, 
									null, 
									null, 
									null, 
									null);
		if(cur == null){
			return false;
		}else{
			return true;
		}
	}
	
	/********************************************************************
	 * Searches an entry having the same name. 
	 ********************************************************************/
	public boolean getCompareName(String strName){

	    Cursor mCursor = null;
	    // The name is bound as an argument, and the result is true when at least one row has
	    // exactly this name; the cursor is closed once it has been counted.
	    String query = KEY_NAME + " = ?";
  	    
	    mCursor = db.query(DATABASE_TABLE, 
	    		new String[] {  KEY_ID,
	    						KEY_TYPE,
	    						KEY_PATH,
								KEY_SMALL_PATH,
	    						KEY_VIDEO_PATH,
	    						KEY_NAME,
	    						KEY_TIME,
	    						KEY_TAG},
	    		query, 
	    		new String[] { strName }, 
	    		null, 
	    		null, 
	    		null);
	    
	    if(mCursor == null){
			GLog.w(TAG, "getCompareName() : mCursor == null");
			return false;
		}else{
			int count = mCursor.getCount();
			mCursor.close();
			GLog.w(TAG, "getCompareName() : mCursor.getCount() : " + count);
			if(count > 0){
				return true;
			}else{
				return false;
			}
		}
	}
	
	//store captured media into DB
	public static void saveCapturedFile(Context context, String strPhotoName){
		// The image must already sit in the media folder under strPhotoName, because insert
		// decodes it to build the thumbnail; for "a.jpg" the row stores the media path, the
		// small-folder path and the name, all ending in "a.jpg".
		DMBContentsBoxDB dbAdapter = new DMBContentsBoxDBManager(context);
		
		dbAdapter.open();
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_TYPE, TYPE_IMAGE);
		newValues.put(KEY_PATH, "/data/mdtv/tdmb/" + strPhotoName);
		newValues.put(KEY_SMALL_PATH, "/data/mdtv/tdmb/small/" + strPhotoName);
		newValues.put(KEY_NAME, strPhotoName);
		newValues.put(KEY_TIME, System.currentTimeMillis());
		dbAdapter.insert(newValues);
		dbAdapter.close();
	}
	
	//save the temporary captured photo as a JPEG under a new name
	public static String moveCapturedFile(String src, String tgt){
		Bitmap bitmapOrg;
		FileOutputStream fos = null;
		// The returned name includes ".jpg", which matches the strPhotoName that saveCapturedFile
		// expects. The temporary source is re-encoded at quality 70 and left in place.
		tgt = tgt + ".jpg";
		File outfile = new File("/data/mdtv/tdmb/" + tgt);
		try {
			bitmapOrg = DMBContentsBoxBitmapUtil.decodeFileByBitmapFactory("/data/mdtv/tdmb/tmp/" + src);

			fos = new FileOutputStream(outfile);
			
			if((bitmapOrg != null) && (fos != null)){
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				DMBContentsBoxBitmapUtil.recycleBitmap(bitmapOrg);
				bitmapOrg = null;
			}
		} catch (FileNotFoundException e1) {
			return null;
		} catch (IOException e) {
			return null;
		} 
		
		if(fos != null){
			try {
				fos.close();
				fos = null;
			} catch (IOException e) {
				tgt = null;
			}
		}
		return tgt;
	}
	
	public static boolean createDir(){
		boolean bRet = true;
		// Makes each folder in ALLPATH in array order, one level each, and stops with false at the
		// first mkdir that fails; folders that already exist count as success.
		for(int i=0; i<DMBContext.ALLPATH.length; i++){
			File folder = new File(DMBContext.ALLPATH[i]);
			if(!(folder.exists())){
				bRet = folder.mkdir();
	    		if(!bRet){
					return bRet;
	    		}
	    	}
		}
		return bRet;
	}

	//save the recorded video's still image as a ".tpg" file; returns the given base name
	public static String moveRecordedFile(String src, String tgt){
		Bitmap bitmapOrg;
		FileOutputStream fos = null;
		// JPEG data is written under a ".tpg" name, matching the still and thumbnail paths that
		// saveVideoRecordedFile stores; unlike moveCapturedFile, the returned name has no
		// extension.
		File outfile = new File("/data/mdtv/tdmb/" + tgt + ".tpg");
		try {
			bitmapOrg = DMBContentsBoxBitmapUtil.decodeFileByBitmapFactory("/data/mdtv/tdmb/video/" + src);

			fos = new FileOutputStream(outfile);
			
			if((bitmapOrg != null) && (fos != null)){
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				DMBContentsBoxBitmapUtil.recycleBitmap(bitmapOrg);
				bitmapOrg = null;
			}
		} catch (FileNotFoundException e1) {
			return null;
		} catch (IOException e) {
			return null;
		} 
		
		if(fos != null){
			try {
				fos.close();
				fos = null;
				return tgt;
			} catch (IOException e) {
				return null;
			}
		}
		return tgt;
	}
	
	public static void saveVideoRecordedFile(Context context, String strVideoName){
		// One base name gives every path: base "rec1" stores the still and thumbnail as rec1.tpg,
		// the recording as rec1.ts in the video folder, and the name rec1.ts. insert decodes the
		// .tpg still, so moveRecordedFile must have produced it first.
		DMBContentsBoxDB dbAdapter = new DMBContentsBoxDBManager(context);
		
		dbAdapter.open();
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_TYPE, TYPE_VIDEO);
		newValues.put(KEY_PATH, "/data/mdtv/tdmb/" + strVideoName + ".tpg");
		newValues.put(KEY_SMALL_PATH, "/data/mdtv/tdmb/small/" + strVideoName + ".tpg");
		newValues.put(KEY_NAME, strVideoName + ".ts");
		newValues.put(KEY_VIDEO_PATH, "/data/mdtv/tdmb/video/" + strVideoName + ".ts");
		newValues.put(KEY_TIME, System.currentTimeMillis());
		dbAdapter.insert(newValues);
		dbAdapter.close();
	}

	public static void saveAudioRecordedFile(Context context, String strVideoName){
		// Audio rows point path and small path at shared default pictures so insert has an image
		// to decode; remove and removeOnly delete only the recording for these rows.
		DMBContentsBoxDB dbAdapter = new DMBContentsBoxDBManager(context);
		
		dbAdapter.open();
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_TYPE, TYPE_AUDIO);
		newValues.put(KEY_PATH, "/system/etc/TDMB/res/contents/tdmb_radio_default_l.png");
		newValues.put(KEY_SMALL_PATH, "/system/etc/TDMB/res/contents/tdmb_radio_default_s.png");
		newValues.put(KEY_NAME, strVideoName + ".dab");
		newValues.put(KEY_VIDEO_PATH, "/data/mdtv/tdmb/video/" + strVideoName + ".dab");
		newValues.put(KEY_TIME, System.currentTimeMillis());
		dbAdapter.insert(newValues);	
		dbAdapter.close();
	}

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
			// Every stored row is lost on a version change, while the media files they name stay
			// on disk.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(_db);
		}
	}

	public String getMediaSmallPath(int position) {
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		// This is the thumbnail path that getBitmapByOptions decodes.
		return cur.getString(DMBContentsBoxDBManager.SMALL_PATH_COLUMN);
	}

	public String getVideoPath(int position) {
		if(!cur.moveToPosition(position)){
			GLog.w(TAG, "Can't move to position : " + position);
		}
		
		// Image rows never set this column, so for them the result is null.
		return cur.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN);
	}

}
