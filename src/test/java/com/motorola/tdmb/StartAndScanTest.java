/*
 * Drives the app from launch to playback and checks what each step leaves behind: the front
 * screen, toasts, dialogs, the channel database, the saved scan list and the tuner's state. Each
 * test launches the main intent, takes steps such as back, tap and click, and then asserts. The
 * air set before a launch decides what a scan finds and what plays. The last test calls the
 * thumbnail transform directly, without launching.
 */
package com.motorola.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Start, channel list, scan, watch. */
public class StartAndScanTest extends AppTestBase {

    @Test
    public void startOpensChannelListPausesMusicAndBackEndsTheApp() {
        // Music is marked active first so the launch has something to pause. Only the newest
        // broadcast is checked, and its command extra must be "pause". With no stored channels,
        // the first screen raises the empty-database dialog.
        shadowOf((AudioManager) Launcher.app().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        app.launch(Launcher.mainIntent());
        assertTrue(app.front() instanceof TDMBChannelList);
        assertTrue(shadowOf(Launcher.app()).getShownToasts().size() > 0);
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(text(R.string.tdmb_start_message)));
        List<Intent> sent = shadowOf(Launcher.app()).getBroadcastIntents();
        assertEquals("pause", sent.get(sent.size() - 1).getStringExtra("command"));
        assertEquals(text(R.string.alert_dialog_msg_db_empty), dialogMessage());

        // The first Back goes to the dialog while it shows, and the second goes to the channel
        // list. After both, no screen is left, and a null air on the tuner shows it was finalized.
        app.step("back");
        app.step("back");
        assertNull(app.front());
        assertEquals(text(R.string.tdmb_end_message), toast());
        assertNull(tuner().air);
    }

    @Test
    public void noTunerShowsInitFailureAndEnds() {
        // With no air to read, the tuner fails to initialize, so the app ends with the failure
        // toast and opens no screen.
        noAir();
        app.launch(Launcher.mainIntent());
        assertNull(app.front());
        assertEquals(text(R.string.initialization_fail_message), toast());
    }

    @Test
    public void scanFillsBothTabsTheChannelDbAndTheSavedList() {
        startAndScan();
        // The two TV services fill the default tab; the radio service appears only after
        // Radio_button is clicked.
        assertEquals(Arrays.asList("KBS STAR", "MBC TV"), rows());
        app.step("click:Radio_button");
        assertEquals(Arrays.asList("KBS Radio 1"), rows());

        DMBChannelListDBAdapter db = new DMBChannelListDBAdapter(Launcher.app()).open();
        db.getAllEntries();
        Cursor cur = db.returnCursor();
        // There is one row for each service found, and the radio service is the last. Its stored
        // fields are checked column by column, from 1 to 7.
        assertEquals(3, cur.getCount());
        cur.moveToLast();
        assertEquals(Arrays.asList("1", "2", "1", "195008", "2001", "3", "KBS Radio 1"), Arrays.asList(
                cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6), cur.getString(7)));
        db.close();
        // The scan list is also serialized to a file; reading it back must give the same split of
        // two TV items and one radio item.
        ScanListManager saved = (ScanListManager) DMBSystemManager.readObjectFromFile("ScanListManager");
        assertEquals(2, saved.GetTVItemCount());
        assertEquals(1, saved.GetRadioItemCount());
        // A plain Object is not Serializable, so saving it must report failure rather than throw.
        assertFalse(DMBSystemManager.saveObjectToFile("unserializable", new Object()));
    }

    @Test
    public void restartShowsTheStoredChannelsWithoutAScan() {
        // Launcher.launch nulls TDMB._slmgr before starting. A total of 3 after the relaunch
        // therefore means the list was reloaded from storage, with no dialog asking for a scan.
        startAndScan();
        app.step("back");
        app.launch(Launcher.mainIntent());
        assertNull(Launcher.dialog());
        assertEquals(Arrays.asList("KBS STAR", "MBC TV"), rows());
        assertEquals(3, TDMB._slmgr.GetTotalItemCount());
    }

    @Test
    public void emptyAirEndsTheScanWithNoService() throws Exception {
        // An air with no services lets the scan report only its end, so the app shows the
        // no-service dialog and the list's empty view.
        air();
        startAndScan();
        assertEquals(text(R.string.alert_dialog_msg_no_svc), dialogMessage());
        assertEquals(0, rows().size());
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void stoppedScanKeepsTheList() {
        app.launch(Launcher.mainIntent());
        // Dismisses the empty-database dialog, then presses the next dialog's positive button.
        // That click bypasses step, so the main looper is idled by hand to let the progress dialog
        // appear.
        app.step("button:alert_dialog_ok");
        ((AlertDialog) Launcher.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.dialog() instanceof ProgressDialog);
        ((AlertDialog) Launcher.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertNull(Launcher.dialog());
        assertEquals(0, rows().size());
        assertEquals(0, TDMB._slmgr.GetTotalItemCount());
    }

    @Test
    public void tappedChannelPlaysAndLeavingStopsIt() {
        startAndScan();
        // Row 0 plays the first TV service. settle waits for the tuner's start notice, after which
        // the loading view is gone and the radio wallpaper stays hidden.
        app.step("tap:0");
        assertEquals(1001, tuner().playing.sid);
        assertEquals(View.GONE, app.front().findViewById(R.id.video_loading).getVisibility());
        assertEquals(View.GONE, app.front().findViewById(R.id.radio_wallpaper).getVisibility());

        app.step("click:Radio_button");
        // On the radio tab, the same tap plays the radio service and shows the wallpaper. Back
        // must then stop playback.
        app.step("tap:0");
        assertEquals(2001, tuner().playing.sid);
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.radio_wallpaper).getVisibility());

        app.step("back");
        assertNull(tuner().playing);
    }

    @Test
    public void weakSignalSaysSo() {
        startAndScan();
        // The bad-signal toast can follow only if service 1002 has a signal figure under the
        // tuner's weak limit of 10.
        app.step("tap:1");
        assertEquals(1002, tuner().playing.sid);
        assertEquals(text(R.string.bad_signal), toast());
    }

    @Test
    public void storedChannelOffAirShowsThePlayError() throws Exception {
        startAndScan();
        app.step("back");
        // The new air holds one line: type 0, eidx 0, freq 183008, sid 1002, cid 1, signal 8, MBC
        // TV. The stored row 0, KBS STAR, matches no service on all of type, eidx, freq, sid and
        // cid. Play therefore fails, and the app shows the play error with nothing playing.
        air("0 0 183008 1002 1 8 MBC TV");
        app.launch(Launcher.mainIntent());
        app.step("tap:0");
        assertEquals(text(R.string.alert_dialog_msg_error_1), dialogMessage());
        assertNull(tuner().playing);
    }

    @Test
    public void thumbnailTransformCutsTheCentreToTheTarget() {
        Bitmap source = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Matrix scale = new Matrix();
        // Scaling 320x240 by 110/240 gives about 146.7x110, wider than the target; the result must
        // still be exactly 110 by 110.
        scale.setScale(110f / 240, 110f / 240);
        Bitmap thumb = DMBContentsBoxImageLoader.transform(scale, source, 110, 110, false);
        assertEquals(110, thumb.getWidth());
        assertEquals(110, thumb.getHeight());

        Bitmap exact = Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888);
        // A bitmap already at the target size comes back as the same object. A 50x60 one, with no
        // matrix and scale-up off, must still come back as 110x110.
        assertSame(exact, DMBContentsBoxImageLoader.transform(new Matrix(), exact, 110, 110, false));
        Bitmap small = DMBContentsBoxImageLoader.transform(null, Bitmap.createBitmap(50, 60, Bitmap.Config.ARGB_8888), 110, 110, false);
        assertEquals(110, small.getWidth());
        assertEquals(110, small.getHeight());
    }
}
