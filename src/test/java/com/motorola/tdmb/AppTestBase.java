package com.motorola.tdmb;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Runs the app from its start on an air file of the test's own; removes what it made under /data/mdtv. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Launcher app = new Launcher();
    private final Set<File> before = new HashSet<>();
    private File airFile;

    @Before
    public void setUpApp() throws IOException {
        app.out = new PrintStream(OutputStream.nullOutputStream());
        collect(new File("/data/mdtv"), before);
        airFile = File.createTempFile("air", ".txt");
        System.setProperty("tdmb.air", airFile.getPath());
        air("0 0 183008 1001 0 24 KBS STAR", "0 0 183008 1002 1 8 MBC TV", "1 1 195008 2001 3 22 KBS Radio 1");
    }

    @After
    public void tearDownApp() {
        System.clearProperty("tdmb.air");
        airFile.delete();
        Set<File> now = new HashSet<>();
        collect(new File("/data/mdtv"), now);
        List<File> made = new ArrayList<>(now);
        made.removeAll(before);
        made.sort((a, b) -> b.getPath().length() - a.getPath().length());
        for (File f : made) {
            f.delete();
        }
    }

    private static void collect(File f, Set<File> into) {
        into.add(f);
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            collect(children[i], into);
        }
    }

    /** What is on air: "type eidx freq sid cid signal name" lines; none at all removes the file. */
    protected void air(String... services) throws IOException {
        Files.write(airFile.toPath(), Arrays.asList(services));
    }

    protected void noAir() {
        airFile.delete();
    }

    protected static ShadowTMIDMBFrameWork tuner() {
        return Shadow.extract(ReflectionHelpers.getStaticField(TDMBServiceHelper.class, "framework"));
    }

    /** Starts the app and scans the air from the scan it offers. */
    protected void startAndScan() {
        app.launch(Launcher.mainIntent());
        app.step("button:alert_dialog_ok");
        app.step("button:alert_dialog_National");
    }

    protected List<String> rows() {
        ListView list = app.front().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** The rows of the contents box DB. */
    protected static Cursor contents() {
        DMBContentsBoxDBManager db = new DMBContentsBoxDBManager(Launcher.app());
        db.open();
        db.getAllEntries();
        return db.returnCursor();
    }

    /** A picture of our own, saved in the contents box as a capture is. */
    static void picture(String name, int seed) {
        DMBContentsBoxDBManager.createDir();
        ShadowTMIDMBFrameWork.writeFrame(new File(DMBContext.PATH + name + ".jpg"), seed, 0);
        DMBContentsBoxDBManager.saveCapturedFile(Launcher.app(), name + ".jpg");
    }

    /** A TV recording of the given length, as the tuner writes it (a packet each 10 ms). */
    static void recording(String name, int ms) throws IOException {
        DMBContentsBoxDBManager.createDir();
        ShadowTMIDMBFrameWork.writeFrame(new File(DMBContext.PATH + name + ".tpg"), 7, 0);
        Files.write(new File(DMBContext.VIDEO_PATH + name + ".ts").toPath(), new byte[ms / 10 * 188]);
        DMBContentsBoxDBManager.saveVideoRecordedFile(Launcher.app(), name);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(int id) {
        return Launcher.app().getString(id);
    }

    /** The message of the dialog in front, or null. */
    protected static String dialogMessage() {
        return Launcher.dialog() == null ? null
                : String.valueOf(shadowOf((android.app.AlertDialog) Launcher.dialog()).getMessage());
    }
}
