/*
 * Runs the contents box against four stored items, three pictures and one recording, by sending
 * command strings through the inherited app driver and checking screens, database rows and files.
 * The setup adds the items in a fixed order, and later tests rely on that order: grid positions 0
 * to 3 are a.jpg, b.jpg, c.jpg and d.ts. The tests cover the portrait grid and landscape flow,
 * multi-select delete, the picture viewer with flings and details, cancelled removal, slideshows,
 * duration text and date section labels. Row counts come from contents(), and file checks go
 * against the DMBContext folders.
 */
package com.motorola.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Browse the contents box, select and delete, view pictures. */
public class ContentsBoxTest extends AppTestBase {

    /**
     * Each test starts from the main screen left with "back", with four items stored. The
     * recording's 2000 ms length is what the flow later shows as 00:00:02.
     */
    @Before
    public void fourItems() throws Exception {
        app.launch(Launcher.mainIntent());
        app.step("back");
        picture("a", 1);
        picture("b", 2);
        picture("c", 3);
        recording("d", 2000);
    }

    /**
     * Reads the text of the view with this id on the front activity; the view must be a TextView
     * or the cast fails.
     */
    private String shown(int id) {
        return ((TextView) app.front().findViewById(id)).getText().toString();
    }

    @Test
    public void contentsBoxOpensAndTurnsBetweenGridAndFlow() {
        app.step("menu:Menu_Contentsbox");
        assertTrue(app.front() instanceof DMBContentsBoxPortrait);
        // Moves the grid selection to index 1 (b.jpg), so the rotations below check that the
        // selection survives both turns.
        app.step("key:DPAD_RIGHT");
        app.step("rotate");
        assertTrue(app.front() instanceof DMBContentsBoxLandscape);
        assertEquals("b.jpg", shown(R.id.bottom_details_filename));
        app.step("rotate");
        assertTrue(app.front() instanceof DMBContentsBoxPortrait);
        assertEquals(1, ((DMBContentsBoxPortrait) app.front()).mGvs.mCurrentSelection);
    }

    @Test
    public void flowShowsEachItemWithItsNameSectionAndDuration() {
        app.step("menu:Menu_Contentsbox");
        // The landscape flow opens on the first item, a.jpg, under the "Today" section.
        app.step("rotate");
        assertEquals("a.jpg", shown(R.id.bottom_details_filename));
        assertEquals("Today", shown(R.id.sec_indicator));
        // Three right steps visit the remaining items in stored order, ending on the recording.
        for (String name : new String[] {"b.jpg", "c.jpg", "d.ts"}) {
            app.step("key:DPAD_RIGHT");
            assertEquals(name, shown(R.id.bottom_details_filename));
        }
        // Only the recording shows a duration; 2000 ms becomes 00:00:02.
        assertEquals("00:00:02", shown(R.id.bottom_details_duration));
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.bottom_details_duration).getVisibility());
    }

    @Test
    public void gridShowsEveryThumbnailAndKeysMoveTheSelection() {
        app.step("menu:Menu_Contentsbox");
        DMBContentsBoxGridViewSpecial grid = ((DMBContentsBoxPortrait) app.front()).mGvs;
        int[] range = new int[2];
        // The visible range is inclusive, so 0..3 means all four thumbnails are laid out and each
        // has a thumb.
        grid.mImageBlockManager.getVisibleRange(range);
        assertEquals(0, range[0]);
        assertEquals(3, range[1]);
        for (int i = 0; i < 4; i++) {
            assertNotNull(grid.mImageBlockManager.getThumb(i));
        }
        // With 3 columns, row 0 holds items 0, 1 and 2 and row 1 holds only item 3; the key steps
        // below depend on this shape.
        assertEquals(3, grid.mCurrentSpec.mColumns);
        // Left at index 0 stays at 0 rather than wrapping.
        app.step("key:DPAD_LEFT");
        assertEquals(0, grid.mCurrentSelection);
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_RIGHT");
        assertEquals(2, grid.mCurrentSelection);
        // Right at the end of row 0 stays at 2; it does not wrap to item 3.
        app.step("key:DPAD_RIGHT");
        assertEquals(2, grid.mCurrentSelection);
        // Down from column 2 lands on 3, the last item, because row 1 has no item in column 2.
        app.step("key:DPAD_DOWN");
        assertEquals(3, grid.mCurrentSelection);
        // Up from 3 goes back to index 0, the same column in row 0.
        app.step("key:DPAD_UP");
        assertEquals(0, grid.mCurrentSelection);
        app.step("key:DPAD_CENTER");
        assertTrue(app.front() instanceof DMBContentsBoxViewImage);
    }

    @Test
    public void multiSelectDeleteRemovesRowsAndFiles() {
        app.step("menu:Menu_Contentsbox");
        // Enters selection mode. The centre presses mark index 0 (a.jpg) and, after right, right
        // and down, index 3 (d.ts), so two items are marked.
        app.step("menu:selectitems");
        app.step("key:DPAD_CENTER");
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_DOWN");
        app.step("key:DPAD_CENTER");
        app.step("menu:confirm_delete_title");
        // The confirm text is the plural message formatted with the count of marked items, here 2.
        assertEquals(String.format(text(R.string.confirm_delete_items), 2), dialogMessage());
        app.step("button:OK");
        // Gives the deletion time to finish before rows and files are checked.
        app.step("wait:200");
        assertEquals(2, contents().getCount());
        // Deletion removes the full-size picture, its small copy and the video file; the unmarked
        // b.jpg stays.
        assertFalse(new File(DMBContext.PATH + "a.jpg").exists());
        assertFalse(new File(DMBContext.SMALL_PATH + "a.jpg").exists());
        assertFalse(new File(DMBContext.VIDEO_PATH + "d.ts").exists());
        assertTrue(new File(DMBContext.PATH + "b.jpg").exists());

        app.step("menu:selectitems");
        // Select-all marks both remaining items. Deleting them empties the box, which then shows
        // the no_images view.
        app.step("menu:select_all");
        app.step("menu:confirm_delete_title");
        app.step("button:OK");
        app.step("wait:200");
        assertEquals(0, contents().getCount());
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.no_images).getVisibility());
    }

    @Test
    public void removingAnIdWithNoRowReportsFalseAndKeepsTheRest() {
        DMBContentsBoxDBManager db = new DMBContentsBoxDBManager(Launcher.app());
        // open() returns the manager itself. Neither the full remove nor the row-only removeOnly
        // finds id 9999, so both report false and all four rows stay.
        db.open().getAllEntries();
        assertFalse(db.remove(9999));
        assertFalse(db.removeOnly(9999));
        assertEquals(4, contents().getCount());
        db.close();
    }

    /**
     * Sends a down, a midway move and an up on the same horizontal line within 20 ms. The short
     * time over the distance makes the gesture read as a fling, as the viewer test below expects.
     */
    private void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
        app.settle();
    }

    @Test
    public void viewerShowsFlicksDetailsDeletesAndReturns() {
        app.step("menu:Menu_Contentsbox");
        // Opens the viewer on index 0; the wait lets the middle image get its bitmap.
        app.step("key:DPAD_CENTER");
        app.step("wait:200");
        DMBContentsBoxViewImage viewer = (DMBContentsBoxViewImage) app.front();
        DMBContentsBoxImageViewTouchBase middle = viewer.findViewById(R.id.image2);
        assertNotNull(middle.mBitmapDisplayed);
        // A leftward fling from x 280 to 40 advances the viewer from position 0 to position 1
        // (b.jpg).
        fling(viewer.getWindow().getDecorView(), 280, 40);
        assertEquals(1, viewer.mSelectedImageGetter.getCurrentImage().getPosition());

        // The detail dialog for the current picture lists its name and a resolution label.
        viewer.findViewById(R.id.detail_info).performClick();
        app.settle();
        StringBuilder details = new StringBuilder();
        Launcher.texts(Launcher.dialog().getWindow().getDecorView(), details, "");
        assertTrue(details.toString(), details.toString().contains("b.jpg"));
        assertTrue(details.toString(), details.toString().contains(text(R.string.details_image_resolution)));
        app.step("back");

        // Deleting from the viewer asks with the single-image message and removes b.jpg's row and
        // file.
        app.step("menu:confirm_delete_title");
        assertEquals(text(R.string.confirm_delete_1_image_message), dialogMessage());
        app.step("button:OK");
        assertEquals(3, contents().getCount());
        assertFalse(new File(DMBContext.PATH + "b.jpg").exists());
        // Going back finishes the viewer with result code 1 and DATA_DIRTY set, which tells the
        // grid that rows changed.
        app.step("back");
        assertTrue(app.front() instanceof DMBContentsBoxPortrait);
        assertEquals(1, shadowOf(viewer).getResultCode());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("DATA_DIRTY", false));
    }

    @Test
    public void aSlowDragWithoutAFlingLeavesTheDetailButtonWorking() {
        app.step("menu:Menu_Contentsbox");
        app.step("key:DPAD_CENTER");
        app.step("wait:200");
        DMBContentsBoxViewImage viewer = (DMBContentsBoxViewImage) app.front();
        // A drag of 40 px spread over 1500 ms, ending with a still move at x 240, gives no fling.
        // The detail button must then still be visible and answer a tap at its centre by opening a
        // dialog.
        long t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 240, 200, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 240, 200, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 240, 200, 0));
        app.settle();
        View detail = viewer.findViewById(R.id.detail_info);
        assertEquals(View.VISIBLE, detail.getVisibility());
        float x = (detail.getLeft() + detail.getRight()) / 2f;
        float y = (detail.getTop() + detail.getBottom()) / 2f;
        t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.settle();
        assertNotNull(Launcher.dialog());
    }

    @Test
    public void cancellingADeleteKeepsTheRowsNotYetRemoved() {
        app.step("menu:Menu_Contentsbox");
        Cursor rows = contents();
        List<Long> ids = new ArrayList<>();
        // Collects the id in column 0 of every row, in cursor order, for one removeImages call.
        while (rows.moveToNext()) {
            ids.add(rows.getLong(0));
        }
        ((DMBContentsBoxPortrait) app.front()).removeImages(ids, new DMBContentsBoxRemoveCallback() {
            // Returning true only at position 1 cancels the run there: the row at position 0 is
            // already gone, and the later rows are kept, leaving 3.
            public boolean onRemoveImageBegin(int position) {
                return position == 1;
            }

            public void onRemoveImageFinish(boolean success) {
            }
        });
        assertEquals(3, contents().getCount());
    }

    @Test
    public void slideshowStepsOverThePictures() {
        app.step("menu:Menu_Contentsbox");
        app.step("menu:slide_show");
        DMBContentsBoxViewImage viewer = (DMBContentsBoxViewImage) app.front();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.slideShowContainer).getVisibility());
        int first = viewer.mSelectedImageGetter.getCurrentImage().getPosition();
        // After 3300 ms the slideshow has moved exactly one picture past its start.
        app.step("wait:3300");
        assertEquals(first + 1, viewer.mSelectedImageGetter.getCurrentImage().getPosition());
    }

    @Test
    public void landscapeSlideshowStartsAtThePictureOnTopOfTheFlow() {
        app.step("menu:Menu_Contentsbox");
        // In landscape the slideshow starts at the item on top of the flow: position 0 at first,
        // then 2 after two right steps.
        app.step("rotate");
        app.step("menu:slide_show");
        assertEquals(0, ((DMBContentsBoxViewImage) app.front()).mSelectedImageGetter.getCurrentImage().getPosition());
        app.step("back");
        app.step("key:DPAD_RIGHT");
        app.step("key:DPAD_RIGHT");
        app.step("menu:slide_show");
        assertEquals(2, ((DMBContentsBoxViewImage) app.front()).mSelectedImageGetter.getCurrentImage().getPosition());
    }

    @Test
    public void durationsAndDateSectionsFollowTheHouseStyle() {
        // Negative times print as zero, 59999 ms truncates to 59 s, and 3725000 ms is 1 h 2 min 5
        // s.
        assertEquals("00:00:00", DMBContentsBoxVideoUtil.stringForTime(-1));
        assertEquals("00:00:59", DMBContentsBoxVideoUtil.stringForTime(59999));
        assertEquals("01:02:05", DMBContentsBoxVideoUtil.stringForTime(3725000));

        app.step("menu:Menu_Contentsbox");
        Calendar when = Calendar.getInstance();
        assertEquals("Today", DMBContentsBoxPortrait.getSectionByDay(when.getTime()));
        // One day back at noon puts the time inside yesterday whatever the current hour, giving
        // "Yesterday".
        when.add(Calendar.DATE, -1);
        when.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals("Yesterday", DMBContentsBoxPortrait.getSectionByDay(when.getTime()));
        // A date outside today and yesterday is labelled by month and year, as in "March 2020".
        when.set(2020, Calendar.MARCH, 5);
        assertEquals("March 2020", DMBContentsBoxPortrait.getSectionByDay(when.getTime()));
    }
}
