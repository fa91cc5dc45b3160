/*
 * Checks the TV and radio settings lists, the screen-size and wallpaper choices, the sleep timer
 * and the brightness dialog, plus the conversion helpers. The tests read the first settings row
 * through the list adapter. Alarms come from Robolectric's shadow AlarmManager, and the wallpaper
 * from the ImageView's resource id or the saved preference path. The pure conversion and
 * sleep-time checks call static helpers directly.
 */
package com.motorola.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Settings: screen size, radio wallpaper, sleep timer and brightness. */
public class SettingsTest extends AppTestBase {

    /**
     * Builds row 0 from the list adapter, gathers its texts and trims them. The tests compare the
     * result as title and value on two lines.
     */
    private String firstRow() {
        ListView rows = app.front().findViewById(android.R.id.list);
        StringBuilder row = new StringBuilder();
        Launcher.texts(rows.getAdapter().getView(0, null, rows), row, "");
        return row.toString().trim();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(Launcher.app().getSystemService(AlarmManager.class));
    }

    @Test
    public void settingsListTheScreenSizeForTvAndTheWallpaperForRadio() {
        startAndScan();
        // Opens a TV channel, whose settings start with screen size. A radio channel's settings
        // start with the wallpaper instead.
        app.step("tap:0");
        app.step("menu:Menu_Setting");
        assertTrue(app.front() instanceof TDMBSettings);
        assertEquals("Screen size\n4:3", firstRow());
        app.step("back");
        app.step("click:Radio_button");
        app.step("tap:0");
        app.step("menu:Menu_Setting");
        assertEquals("Radio wallpaper\nDefault picture", firstRow());
    }

    @Test
    public void wideScreenChangesThePreviewShape() {
        startAndScan();
        android.view.View preview = app.front().findViewById(R.id.video_preview);
        int width = Launcher.app().getResources().getDisplayMetrics().widthPixels;
        // 4:3 sets the preview height to three quarters of the screen width; for example, 480 px
        // gives 360. After choosing item 1, 9:16 of 480 gives 270.
        assertEquals(width * 3 / 4, preview.getLayoutParams().height);
        app.step("menu:Menu_Setting");
        app.step("tap:0");
        app.step("item:1");
        app.step("button:alert_dialog_ok");
        assertTrue(app.front() instanceof TDMBChannelList);
        assertEquals(width * 9 / 16, preview.getLayoutParams().height);
    }

    /** The picture behind radio: the wallpaper's path when it shows one, else "default". */
    private String wallpaperShown() {
        ImageView wallpaper = app.front().findViewById(R.id.radio_wallpaper);
        // Reports "default" only while the view shows the first built-in radio picture; any other
        // picture is reported by the saved wallpaper path.
        if (shadowOf(wallpaper.getDrawable()).getCreatedFromResId() == R.drawable.tdmb_radio_default_1) {
            return "default";
        }
        return Launcher.app().getSharedPreferences(DMBSystemManager.PREF_WALLPAPER, 0)
                .getString(DMBSystemManager.PREF_ITEM_WALLPAPER_PATH, null);
    }

    @Test
    public void preloadedAndCapturedPicturesBecomeTheRadioWallpaper() {
        picture("mine", 5);
        startAndScan();
        app.step("click:Radio_button");
        app.step("tap:0");
        assertEquals("default", wallpaperShown());
        app.step("menu:Menu_Setting");
        // The wallpaper row opens the landscape contents box over the preloaded pictures. Right,
        // then centre, picks the second one.
        app.step("tap:0");
        app.step("wait:200");
        assertTrue(app.front() instanceof DMBContentsBoxLandscape);
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_CENTER");
        assertEquals("Radio wallpaper\ntdmb_radio_default_2.png", firstRow());
        app.step("back");
        app.step("tap:0");
        assertEquals(DMBContext.PRELOADED_PATH + "tdmb_radio_default_2.png", wallpaperShown());

        app.step("menu:Menu_Setting");
        app.step("tap:0");
        // Spinner entry 1 switches the box to the user's own pictures, where the first item is
        // mine.jpg.
        app.step("choose:spinner:1");
        app.step("key:DPAD_CENTER");
        app.step("back");
        app.step("tap:0");
        assertEquals(DMBContext.PATH + "mine.jpg", wallpaperShown());
    }

    @Test
    public void sleepTimerEndsTheAppAndOffCancelsIt() {
        startAndScan();
        app.step("menu:Menu_Setting");
        // Row 1 is the sleep timer. Item 1 schedules an alarm 300000 ms (5 minutes) ahead, within
        // 1000 ms, and item 0 cancels it.
        app.step("tap:1");
        app.step("item:1");
        app.step("button:alert_dialog_ok");
        assertEquals(300000, alarms().peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
        app.step("menu:Menu_Setting");
        app.step("tap:1");
        app.step("item:0");
        app.step("button:alert_dialog_ok");
        assertNull(alarms().peekNextScheduledAlarm());

        app.step("menu:Menu_Setting");
        app.step("tap:1");
        // After item 2 is chosen and a channel is playing, the fired alarm closes every activity,
        // stops the tuner and shows the expiry toast.
        app.step("item:2");
        app.step("button:alert_dialog_ok");
        app.step("tap:0");
        app.step("alarm");
        assertNull(app.front());
        assertNull(tuner().playing);
        assertTrue(ShadowToast.showedToast(text(R.string.sleep_expired_message)));
    }

    @Test
    public void sleepChoicesLastTheirMinutes() {
        // Mode index maps to minutes: mode 3 lasts 15 minutes, that is 900000 ms from now. Mode 0
        // returns the none constant rather than a time.
        long[] minutes = {0, 5, 10, 15, 30, 60};
        for (int mode = 1; mode < minutes.length; mode++) {
            assertEquals(minutes[mode] * 60000, DMBSleepExitHelper.getSleepExpirationTimeFromNow(mode) - SystemClock.elapsedRealtime());
        }
        assertEquals(DMBSleepExitHelper.SLEEP_EXPIRED_TIME_NONE, DMBSleepExitHelper.getSleepExpirationTimeFromNow(0));
    }

    @Test
    public void brightnessKeptOnOkAndRestoredOnCancel() {
        startAndScan();
        app.step("menu:Menu_Setting");
        app.step("tap:2");
        // Seek step 4 is level 5, which is 5/20 = 0.25 of full window brightness. OK keeps it, as
        // the stored user level of 5 shows below.
        app.step("seek:adjust_bright:4");
        app.step("button:alert_dialog_ok");
        assertTrue(app.front() instanceof TDMBChannelList);
        assertEquals(0.25f, app.front().getWindow().getAttributes().screenBrightness, 0.001f);

        app.step("menu:Menu_Setting");
        app.step("tap:2");
        // Step 19 is level 20, full brightness, shown at once while the dialog is open. Cancel
        // restores the kept 0.25.
        app.step("seek:adjust_bright:19");
        assertEquals(1.0f, app.front().getWindow().getAttributes().screenBrightness, 0.001f);
        app.step("button:alert_dialog_cancel");
        assertEquals(0.25f, app.front().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(5, DMBSystemManager.readUserBrightness(app.front()));
    }

    @Test
    public void brightnessLevelsConvertBetweenScales() throws Exception {
        // Sample points: system 255 gives 20, both 128 and 100 give 10, and 30 gives 0. Level 10
        // is 0.5 as a float, and 0.99 gives 19.
        assertEquals(20, DMBSystemManager.convertSystemBrightnessToActivity(255));
        assertEquals(10, DMBSystemManager.convertSystemBrightnessToActivity(128));
        assertEquals(10, DMBSystemManager.convertSystemBrightnessToActivity(100));
        assertEquals(0, DMBSystemManager.convertSystemBrightnessToActivity(30));
        assertEquals(0.5f, DMBSystemManager.convertIntBrightnessToFloat(10), 0.0001f);
        assertEquals(19, DMBSystemManager.convertFloatBrightnessToInt(0.99f));
        app.launch(Launcher.mainIntent());
        // With the system setting at 20, the activity-scale reading is 1.
        Settings.System.putInt(Launcher.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
        assertEquals(1, DMBSystemManager.readSystemBrightness(app.front()));
    }
}
