/*
 * Records live TV and radio, then plays, controls, captures from and renames stored items through
 * the contents box, again driven by app steps. Items come from the picture and recording helpers
 * or from recording a scanned channel. The tests check the player's status and time stamps through
 * TDMB.helper, and its file through tuner(). Captures and renames are checked against database
 * columns and the DMBContext folders. One test sets the slideshow interval in the contents box
 * settings and times the slideshow.
 */
package com.motorola.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** Play recordings, capture from them, rename, contents box settings. */
public class PlayerTest extends AppTestBase {

    /** Records the channel of the open tab's first row for the given time, then opens the contents box. */
    private void record(String tab, String item, int ms) {
        app.step("click:" + tab);
        // Taps the first row. The same menu item is stepped twice, ms apart: the first starts the
        // recording and the second stops it.
        app.step("tap:0");
        app.step("menu:" + item);
        app.step("wait:" + ms);
        app.step("menu:" + item);
    }

    private DMBContentsBoxVideoPlayer player() {
        return (DMBContentsBoxVideoPlayer) app.front();
    }

    @Test
    public void tvAndRadioRecordingsPlayToCompletion() {
        startAndScan();
        record("TV_button", "Record_label", 400);
        record("Radio_button", "radio_record_label", 400);
        app.step("menu:Menu_Contentsbox");
        // Each pass opens the recording at grid position pos, so the second pass first moves one
        // item right.
        for (int pos = 0; pos < 2; pos++) {
            if (pos == 1) {
                app.step("key:DPAD_RIGHT");
            }
            app.step("key:DPAD_CENTER");
            assertTrue(app.front() instanceof DMBContentsBoxVideoPlayer);
            Cursor rows = contents();
            rows.moveToPosition(pos);
            // The file the tuner is asked to play must be the row's stored video path.
            String path = rows.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN);
            assertEquals(path, tuner().localFile);
            // Waits out the recording's own play time plus 600 ms. When playback completes, the
            // viewer is in front again.
            app.step("wait:" + (TDMB.helper.localGetPlayingTime(path) + 600));
            assertTrue(app.front() instanceof DMBContentsBoxViewImage);
            app.step("back");
        }
    }

    @Test
    public void controlPausesAndResumesAndTheSeekBarSeeks() throws Exception {
        recording("d", 4000);
        startAndScan();
        app.step("menu:Menu_Contentsbox");
        app.step("key:DPAD_CENTER");
        TextView time = app.front().findViewById(R.id.currentTime);
        // A 4000 ms recording shows 00:00:04 as its total, with the current time still at zero.
        assertEquals(" 00:00:00 / 00:00:04 ", time.getText().toString());
        // The control button toggles the state. While paused, the time stamp must not move over
        // 300 ms.
        app.step("click:control");
        assertTrue(TDMB.helper.localIsStatus(TDMBServiceHelper.PST_PLAY_PAUSE));
        int paused = TDMB.helper.localGetTimeStamp();
        app.step("wait:300");
        assertEquals(paused, TDMB.helper.localGetTimeStamp());
        app.step("click:control");
        assertTrue(TDMB.helper.localIsStatus(TDMBServiceHelper.PST_PLAYING));
        // Seeking the "seek" bar to 500 must put playback at 2000 ms or later. The 300 ms wait
        // below lets the time label catch up to 2 or 3 seconds.
        app.step("seek:seek:500");
        assertTrue(TDMB.helper.localGetTimeStamp() >= 2000);
        app.step("wait:300");
        assertTrue(time.getText().toString(), time.getText().toString().matches(" 00:00:0[23] / 00:00:04 "));

        // The detail dialog for a recording lists its file name and its duration.
        app.step("click:bottom_detail_icon");
        StringBuilder details = new StringBuilder();
        Launcher.texts(Launcher.dialog().getWindow().getDecorView(), details, "");
        assertTrue(details.toString(), details.toString().contains("d.ts"));
        assertTrue(details.toString(), details.toString().contains("00:00:04"));
    }

    @Test
    public void aFrameCapturedFromARecordingBecomesAPicture() throws Exception {
        recording("d", 4000);
        startAndScan();
        app.step("menu:Menu_Contentsbox");
        app.step("key:DPAD_CENTER");
        // Draws the capture1 view once onto an 8x8 off-screen bitmap before the capture step.
        app.front().findViewById(R.id.capture1).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Capture opens the capture bar; picking capture1 closes it and stores the frame.
        app.step("click:capture");
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.captureBar).getVisibility());
        app.step("click:capture1");
        assertEquals(View.INVISIBLE, app.front().findViewById(R.id.captureBar).getVisibility());
        Cursor rows = contents();
        // The recording plus the new capture make 2 rows. The last row is the capture: type 0, a
        // name starting with "capture_", and a file on disk.
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals(0, rows.getInt(DMBContentsBoxDBManager.TYPE_COLUMN));
        assertTrue(rows.getString(DMBContentsBoxDBManager.NAME_COLUMN).startsWith("capture_"));
        assertTrue(new File(rows.getString(DMBContentsBoxDBManager.PATH_COLUMN)).isFile());
    }

    @Test
    public void viewerClosesWhenItsRowsWentWhileThePlayerPlayed() throws Exception {
        recording("d", 4000);
        startAndScan();
        app.step("menu:Menu_Contentsbox");
        app.step("key:DPAD_CENTER");
        Cursor rows = contents();
        rows.moveToFirst();
        DMBContentsBoxDBManager db = new DMBContentsBoxDBManager(Launcher.app());
        // Removes only the database row of the recording now playing. Going back must then skip
        // the viewer and return to the grid.
        db.open().removeOnly(rows.getLong(0));
        db.close();
        app.step("back");
        assertTrue(app.front() instanceof DMBContentsBoxPortrait);
    }

    @Test
    public void renameChangesNamesAndFilesAndRefusesEmptyOrTakenNames() throws Exception {
        picture("a", 1);
        picture("b", 2);
        recording("d", 1000);
        startAndScan();
        app.step("menu:Menu_Contentsbox");
        app.step("key:DPAD_CENTER");
        app.step("menu:changeFileName");
        assertTrue(app.front() instanceof DMBContentsBoxRenamePicture);
        // An empty name and "b", which b.jpg already uses, are both refused, and the rename screen
        // stays open.
        app.step("type:text_edit:");
        app.step("click:save_button");
        assertTrue(app.front() instanceof DMBContentsBoxRenamePicture);
        app.step("type:text_edit:b");
        app.step("click:save_button");
        assertTrue(app.front() instanceof DMBContentsBoxRenamePicture);
        // An accepted name returns to the viewer and renames both the full picture and its small
        // copy, so a.jpg is gone.
        app.step("type:text_edit:holiday");
        app.step("click:save_button");
        assertTrue(app.front() instanceof DMBContentsBoxViewImage);
        assertTrue(new File(DMBContext.PATH + "holiday.jpg").isFile());
        assertTrue(new File(DMBContext.SMALL_PATH + "holiday.jpg").isFile());
        assertFalse(new File(DMBContext.PATH + "a.jpg").exists());

        app.step("menu:changeFileName");
        // Cancelling drops the typed "other"; the final names below show it was never applied.
        app.step("type:text_edit:other");
        app.step("click:cancel_button");
        app.step("back");
        // Moves to position 2, the recording. Renaming it renames both the .ts video and its .tpg
        // picture in their folders.
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_CENTER");
        app.step("back");
        app.step("menu:changeFileName");
        app.step("type:text_edit:match");
        app.step("click:save_button");
        assertTrue(new File(DMBContext.VIDEO_PATH + "match.ts").isFile());
        assertTrue(new File(DMBContext.PATH + "match.tpg").isFile());

        Cursor rows = contents();
        StringBuilder names = new StringBuilder();
        while (rows.moveToNext()) {
            names.append(rows.getString(DMBContentsBoxDBManager.NAME_COLUMN)).append(' ');
        }
        // Rows keep their order after renaming: holiday.jpg, b.jpg, then match.ts.
        assertEquals("holiday.jpg b.jpg match.ts ", names.toString());
    }

    @Test
    public void slideshowUsesTheIntervalSetInTheSettings() {
        picture("a", 1);
        picture("b", 2);
        picture("c", 3);
        startAndScan();
        app.step("menu:Menu_Contentsbox");
        app.step("menu:camerasettings");
        assertTrue(app.front() instanceof DMBContentsBoxSettings);
        // Row 1 of the contents box settings holds the slideshow interval; item 0 is the choice
        // this test needs. With it, 2200 ms is enough to reach position 1.
        app.step("tap:1");
        app.step("item:0");
        app.step("back");
        app.step("menu:slide_show");
        DMBContentsBoxViewImage viewer = (DMBContentsBoxViewImage) app.front();
        app.step("wait:2200");
        assertEquals(1, viewer.mSelectedImageGetter.getCurrentImage().getPosition());
    }
}
