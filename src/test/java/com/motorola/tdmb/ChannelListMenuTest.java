/*
 * Drives the channel list with Launcher steps, mostly after the base class has started the app and
 * run a scan. It covers favorites and the live folder built from them, channel-key wrapping,
 * capture and recording into the contents box, running out of space, time machine, the statistics
 * item, and the home broadcast. Each check reads the shadow tuner, the list rows, toasts, dialogs
 * or the contents DB.
 */
package com.motorola.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The channel list's menu and keys. */
public class ChannelListMenuTest extends AppTestBase {

    /**
     * JUnit runs this after the base setUpApp, so these four services replace the base air. Three
     * are TV with sids 1001, 1002 and 1003, and one is radio with sid 2001.
     */
    @Before
    public void threeTvChannels() throws Exception {
        air("0 0 183008 1001 0 24 KBS STAR", "0 0 183008 1002 1 8 MBC TV", "0 1 195008 1003 2 12 SBS U",
                "1 1 195008 2001 3 22 KBS Radio 1");
    }

    /**
     * Opens the tab, taps the row to play it, then confirms the Add menu item; the item acts on
     * whatever channel is playing.
     */
    private void addFavorite(String tab, int row) {
        app.step("click:" + tab);
        app.step("tap:" + row);
        app.step("menu:Menu_Add");
        app.step("button:alert_dialog_ok");
    }

    @Test
    public void favoritesAreAddedDeletedListedAndKept() {
        startAndScan();
        addFavorite("TV_button", 0);
        addFavorite("Radio_button", 0);
        addFavorite("TV_button", 2);
        app.step("click:Favorite_button");
        assertEquals(Arrays.asList("KBS STAR", "KBS Radio 1", "SBS U"), rows());
        app.step("tap:1");
        app.step("menu:Menu_Delete");
        app.step("button:alert_dialog_ok");
        assertEquals(Arrays.asList("KBS STAR", "SBS U"), rows());

        app.step("back");
        app.launch(Launcher.mainIntent());
        app.step("click:Favorite_button");
        app.step("tap:1");
        assertEquals(1003, tuner().playing.sid);
    }

    @Test
    public void deletingWhatIsNoFavoriteSaysItFailed() {
        startAndScan();
        app.step("tap:0");
        app.step("click:Favorite_button");
        app.step("menu:Menu_Delete");
        app.step("button:alert_dialog_ok");
        assertEquals(text(R.string.alert_dialog_favorite_error), dialogMessage());
    }

    @Test
    public void liveFolderListsTheFavoritesAndItsItemPlaysOnce() {
        startAndScan();
        addFavorite("TV_button", 0);
        addFavorite("Radio_button", 0);
        app.step("back");
        Cursor folder = Launcher.app().getContentResolver().query(TDMBLiveFolderProvider.CONTENT_URI, null, null, null, null);
        assertEquals(2, folder.getCount());
        folder.moveToLast();
        assertEquals("KBS Radio 1", folder.getString(folder.getColumnIndex("name")));
        assertEquals(3, folder.getInt(folder.getColumnIndex("_id")));

        app.step("folder:1");
        assertEquals(2001, tuner().playing.sid);
        assertEquals(Arrays.asList("KBS STAR", "KBS Radio 1"), rows());
        app.step("back");
        app.launch(Launcher.mainIntent());
        assertNull(tuner().playing);
        int toasts = ShadowToast.shownToastCount();
        app.step("broadcast:com.motorola.intent.action.GOHOME");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void channelKeysStepThroughTheTabAndWrap() {
        startAndScan();
        app.step("tap:1");
        app.step("key:DPAD_RIGHT");
        assertEquals(1003, tuner().playing.sid);
        app.step("key:DPAD_RIGHT");
        assertEquals(1001, tuner().playing.sid);
        app.step("key:DPAD_LEFT");
        assertEquals(1003, tuner().playing.sid);
        app.step("click:Radio_button");
        app.step("key:DPAD_LEFT");
        assertEquals(2001, tuner().playing.sid);
    }

    @Test
    public void favoriteKeysWrapOverTheFavorites() {
        startAndScan();
        addFavorite("TV_button", 2);
        addFavorite("Radio_button", 0);
        app.step("click:Favorite_button");
        app.step("tap:1");
        app.step("key:DPAD_RIGHT");
        assertEquals(1003, tuner().playing.sid);
        app.step("key:DPAD_RIGHT");
        assertEquals(2001, tuner().playing.sid);
        app.step("key:DPAD_LEFT");
        assertEquals(1003, tuner().playing.sid);
        app.step("key:DPAD_LEFT");
        assertEquals(2001, tuner().playing.sid);
    }

    @Test
    public void captureSavesTheTouchedFrameInTheContentsBox() {
        startAndScan();
        app.step("tap:0");
        app.step("menu:Capture_label");
        assertTrue(app.front() instanceof TDMBCapture);
        app.step("touch:capture_button2");
        assertTrue(app.front() instanceof TDMBChannelList);
        assertEquals(text(R.string.capturing_success), toast());
        Cursor row = contents();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(0, row.getInt(DMBContentsBoxDBManager.TYPE_COLUMN));
        assertTrue(row.getString(DMBContentsBoxDBManager.NAME_COLUMN).startsWith("00_"));
        assertTrue(new File(row.getString(DMBContentsBoxDBManager.PATH_COLUMN)).isFile());
        assertTrue(new File(row.getString(DMBContentsBoxDBManager.SMALL_PATH_COLUMN)).isFile());
    }

    @Test
    public void noFreeSpaceStopsCaptureAndRecording() {
        startAndScan();
        ShadowStatFs.registerStats("/data/mdtv/", 100, 0, 0);
        app.step("tap:0");
        app.step("menu:Capture_label");
        assertEquals(text(R.string.alert_dialog_msg_no_capturespace), dialogMessage());
        app.step("back");
        app.step("menu:Record_label");
        assertEquals(text(R.string.alert_dialog_msg_no_recspace), dialogMessage());
        app.step("back");
        app.step("click:Radio_button");
        app.step("tap:0");
        app.step("menu:radio_record_label");
        assertEquals(text(R.string.radio_alert_dialog_msg_no_recspace), dialogMessage());
    }

    @Test
    public void tvAndRadioRecordingsLandInTheContentsBox() {
        startAndScan();
        app.step("tap:0");
        app.step("menu:Record_label");
        app.step("wait:200");
        app.step("menu:Record_label");
        assertEquals(text(R.string.recording_success), toast());
        app.step("click:Radio_button");
        app.step("tap:0");
        app.step("menu:radio_record_label");
        app.step("wait:200");
        app.step("menu:radio_record_label");
        assertEquals(text(R.string.radio_recording_success), toast());

        Cursor rows = contents();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(1, rows.getInt(DMBContentsBoxDBManager.TYPE_COLUMN));
        assertTrue(new File(rows.getString(DMBContentsBoxDBManager.PATH_COLUMN)).isFile());
        assertTrue(new File(rows.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN)).length() > 0);
        rows.moveToNext();
        assertEquals(2, rows.getInt(DMBContentsBoxDBManager.TYPE_COLUMN));
        assertTrue(rows.getString(DMBContentsBoxDBManager.NAME_COLUMN).endsWith(".dab"));
        assertTrue(new File(rows.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN)).length() > 0);
        assertEquals(0, new File(DMBContext.VIDEO_PATH).list((dir, name) -> name.startsWith(DMBContext.RECORD_FORMAT)).length);
    }

    @Test
    public void leavingWhileRecordingKeepsTheRecording() {
        startAndScan();
        app.step("tap:0");
        app.step("menu:Record_label");
        app.step("wait:100");
        app.step("key:DPAD_RIGHT");
        assertTrue(ShadowToast.showedToast(text(R.string.recording_nosvc_success)));
        assertEquals(1, contents().getCount());
    }

    @Test
    public void recordingResultsSayWhatTheyMean() {
        // Each row holds a result code, its TV message and its radio message; -1 stands for any
        // code that is not listed, which maps to the failed messages.
        int[][] expected = {
            {TDMBChannelList.REC_SUCCESS, R.string.recording_success, R.string.radio_recording_success},
            {TDMBChannelList.REC_TIMELIMIT, R.string.recording_timelimit_success, R.string.radio_recording_timelimit_success},
            {TDMBChannelList.REC_SLEEP, R.string.recording_sleep_success, R.string.radio_recording_sleep_success},
            {TDMBChannelList.REC_LOWMEM, R.string.recording_lowmem_success, R.string.radio_recording_lowmem_success},
            {TDMBChannelList.REC_NOSVC, R.string.recording_nosvc_success, R.string.radio_recording_nosvc_success},
            {TDMBChannelList.REC_CANCELED, R.string.recording_canceled, R.string.radio_recording_canceled},
            {-1, R.string.recording_failed, R.string.radio_recording_failed},
        };
        for (int[] e : expected) {
            // false asks for the TV message and true for the radio message.
            assertEquals(e[1], TDMBChannelList.recordingMessage(e[0], false));
            assertEquals(e[2], TDMBChannelList.recordingMessage(e[0], true));
        }
    }

    @Test
    public void timeMachineOnAndOffReachTheTuner() {
        startAndScan();
        app.step("tap:0");
        app.step("menu:Menu_TimemachineOn");
        assertEquals(1, tuner().timeMachineDirection);
        app.step("menu:Menu_TimemachineOff");
        assertEquals(0, tuner().timeMachineDirection);
        assertEquals(0, Launcher.app().getSharedPreferences(DMBSystemManager.PREF_SETTING, 0)
                .getInt(DMBSystemManager.PREF_ITEM_TIMEMACHINE, -1));
    }

    @Test
    public void signalStatisticsShowWhileTheHwMessageIsOn() {
        startAndScan();
        app.step("tap:0");
        try {
            app.step("menu:Menu_HWMessage");
            throw new AssertionError("the statistics item shows while the HW message is off");
        } catch (IllegalStateException hidden) {
            // the item is hidden
        }
        DMBSystemManager.displayHWMessage = true;
        app.step("menu:Menu_HWMessage");
        assertTrue(dialogMessage().startsWith("SNR 24\nBER 600\n"));
    }

    @Test
    public void homeKeyStopsPlayAndEndsTheApp() {
        startAndScan();
        app.step("tap:0");
        app.step("broadcast:com.motorola.intent.action.GOHOME");
        assertNull(tuner().playing);
        assertEquals(text(R.string.tdmb_end_message), toast());
        app.step("wait:500");
        assertNull(app.front());
        assertNull(tuner().air);
    }

    @Test
    public void exitKeysStillEndTheAppAfterTheReceiverWasUnregistered() {
        startAndScan();
        Activity list = app.front();
        TDMB.unregisterSleepExitReceiver();
        app.step("menu:Menu_Setting");
        app.step("back");
        TDMB.unregisterSleepExitReceiver();
        TDMB.registerSleepExitReceiver(list);
        app.step("broadcast:com.motorola.intent.action.GOHOME");
        assertEquals(text(R.string.tdmb_end_message), toast());
    }

    @Test
    public void contentsPlayerPlaysARecordedFile() throws Exception {
        startAndScan();
        app.step("tap:0");
        app.step("menu:Record_label");
        app.step("wait:200");
        app.step("menu:Record_label");
        Cursor rows = contents();
        rows.moveToFirst();
        File video = new File("/data/Video.ts");
        Files.copy(new File(rows.getString(DMBContentsBoxDBManager.VIDEO_PATH_COLUMN)).toPath(), video.toPath());
        try {
            app.front().startActivity(new Intent(app.front(), TDMBContentsPlayer.class));
            app.settle();
            assertTrue(app.front() instanceof TDMBContentsPlayer);
            assertEquals("/data/Video.ts", tuner().localFile);
            assertEquals("/data/Video.ts", toast());
        } finally {
            video.delete();
        }
    }
}
