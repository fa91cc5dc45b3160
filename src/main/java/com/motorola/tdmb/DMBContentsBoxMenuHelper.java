/*
 * Adds the delete item to the contents box viewer's options menu and returns a MenuItemsResult.
 * The caller uses it to enable the item before the menu opens and to route the item before it
 * runs. A direct click on delete runs onDelete; aboutToCall hands the same item to onInvoke. Also
 * sets the viewer's orientation policy.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Menu items that the contents box viewer shares.
 */
public class DMBContentsBoxMenuHelper {
    /**
     * Item id of delete; the item sits in group 2 at order 10.
     */
    public static final int MENU_IMAGE_DELETE = 9;
    private static final int MENU_IMAGE_GROUP = 2;

    public interface MenuCallback {
    }

    public interface MenuInvoker {
        public void run(MenuCallback callback);
    }

    public interface MenuItemsResult {
        public void gettingReadyToOpen(Menu menu, DMBContentsBoxIBitmap image);
        public void aboutToCall(MenuItem item, DMBContentsBoxIBitmap image);
    }

    /**
     * Adds the delete item; it deletes through onDelete and is enabled while an image is shown.
     */
    public static MenuItemsResult addImageMenuItems(Menu menu, int inclusions, boolean isImage,
            Activity activity, Handler handler, final Runnable onDelete, final MenuInvoker onInvoke) {
        final MenuItem deleteItem = menu.add(MENU_IMAGE_GROUP, MENU_IMAGE_DELETE, 10, R.string.confirm_delete_title);
        deleteItem.setIcon(android.R.drawable.ic_menu_delete);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click as handled.
                onDelete.run();
                return true;
            }
        });
        return new MenuItemsResult() {
            public void gettingReadyToOpen(Menu menu, DMBContentsBoxIBitmap image) {
                // Enabled only while an image is shown.
                deleteItem.setEnabled(image != null);
            }

            public void aboutToCall(MenuItem item, DMBContentsBoxIBitmap image) {
                if (item == deleteItem) {
                    // Only the delete item is forwarded, with a null callback; other items pass
                    // through untouched.
                    onInvoke.run(null);
                }
            }
        };
    }

    /**
     * The viewer turns with the phone.
     */
    public static void requestOrientation(Activity activity, SharedPreferences prefs) {
        // SCREEN_ORIENTATION_UNSPECIFIED leaves the choice of orientation to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
