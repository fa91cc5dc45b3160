package com.motorola.tdmb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.LiveFolders;

/**
 * Answers CREATE_LIVE_FOLDER with the folder of favorite channels; opening one of its items
 * starts TDMB with a VIEW intent whose last path segment is the favorite's idx.
 */
public class TDMBLiveFolder extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LiveFolders.ACTION_CREATE_LIVE_FOLDER.equals(getIntent().getAction())) {
			Intent folder = new Intent();
			folder.setData(TDMBLiveFolderProvider.CONTENT_URI);
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, getString(R.string.FavoriteChannels));
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON,
					Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_add_tdmb_starred));
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST);
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT,
					new Intent(Intent.ACTION_VIEW, TDMBLiveFolderProvider.CONTENT_URI, this, TDMB.class));
			setResult(RESULT_OK, folder);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
