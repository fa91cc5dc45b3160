/*
 * Read-only content provider for the favorites live folder. Each query opens a fresh
 * favorite-channel DB adapter and returns its live-folder cursor. Insert, update and delete change
 * nothing, and getType has no type to give, so they return null or zero.
 */
package com.motorola.tdmb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the favorite channels to a live folder: one row a favorite, _id = its idx, name = desc.
 */
public class TDMBLiveFolderProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.tdmb.livefolder/favorites");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		DMBFavoriteDBAdapter dbAdapter = new DMBFavoriteDBAdapter(getContext());
		// If opening the favorites DB yields null, the query returns a null cursor and reads
		// nothing.
		if (dbAdapter.open() == null) {
			return null;
		}
		return dbAdapter.getCursorFavoriteChannelLiveFolder();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
