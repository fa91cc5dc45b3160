/*
 * Contract for the contents box media stores: it looks rows up by id for name, paths, time, type,
 * tag and bitmaps, manages an open and close lifecycle around a cursor, and changes rows through
 * insert, remove, removeOnly and update. The TYPE_* constants are the values written to the type
 * column, as DMBContentsBoxCheckPreloaded does with TYPE_IMAGE.
 */
package com.motorola.tdmb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;

public interface DMBContentsBoxDB {
    /**
     * Interface fields are implicitly public, static and final, so these act as shared constants
     * for every implementation.
     */
    public final int TYPE_IMAGE = 0;
    public final int TYPE_VIDEO = 1;
    public final int TYPE_AUDIO = 2;

    public final String PRELOADED_FOLDER = "Preloaded Folder";
    public final String DYNAMIC_FOLDER = "Dynamic Folder";

    public String getMediaFileName(int id);
    public String getMediaPath(int id);
    public String getMediaSmallPath(int id);
    public String getVideoPath(int id);
    public long getMediaTime(int id);
    public int getMediaType(int id);
    public String getTag(int id);
    public boolean getCompareName(String name);
    public DMBContentsBoxIBitmap getBitmapByOptions(int id);
    public Bitmap getBitmap(int id);
    public int getPrimaryId(int id);
    public boolean requery();
    public boolean isCursorClosed();
    public boolean getAllEntries();
    public int getCount();
    public DMBContentsBoxDB open() throws SQLException;
    public void close();
    public Cursor returnCursor();
    public long insert(ContentValues _values);
    public boolean remove(long _rowIndex);
    public boolean removeOnly(long _rowIndex);
    public int update(long _rowIndex, ContentValues _values);
    boolean getAllEntries(String where);
}
