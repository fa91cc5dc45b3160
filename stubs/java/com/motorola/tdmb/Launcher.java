/*
 * The start. The app is hosted by Android; here Robolectric is the host, and this class does the
 * home screen's and the activity manager's part and no more: it starts TDMB with a MAIN/LAUNCHER
 * intent (or, given -Dtdmb.uri=..., a VIEW intent with that data, as a live-folder item does),
 * creates and resumes each activity that the app starts in turn, hands each SurfaceView its
 * surface as the window system would, and prints what each screen shows.
 *
 * -Dtdmb.do="step;step;..." takes steps on the screens, one after another:
 *   menu:NAME     picks the options menu item titled with string NAME
 *   tap:N         taps row N of the screen's list
 *   click:ID      clicks the view with id ID;   touch:ID touches it
 *   type:ID:TEXT  types TEXT into the field ID;  seek:ID:N drags the seek bar ID to N
 *   choose:ID:N   picks entry N of the spinner ID
 *   button:NAME   presses the button of the dialog titled with string NAME (or that text)
 *   item:N        picks item N of the dialog's list
 *   key:NAME      presses key KEYCODE_NAME;     back  presses Back
 *   rotate        turns the phone between portrait and landscape
 *   alarm         lets time pass until the next alarm, which goes off
 *   broadcast:ACTION   sends that broadcast;    wait:MS  lets MS milliseconds pass
 *   folder        makes the app's live folder on the home screen and lists its items;
 *   folder:N      opens item N of it, which starts the app anew
 */
package com.motorola.tdmb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.LiveFolders;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        List<ShadowSurfaceView.FakeSurfaceHolder> surfaces = new ArrayList<>();
        MenuBuilder menu;
        int turnedFrom;
        int orientation;
    }

    private final List<Screen> stack = new ArrayList<>();
    private int toastsSeen = 0;
    private String lastPrinted = "";
    private List<ShadowApplication.Wrapper> manifestReceivers;
    public PrintStream out = System.out;

    @Test
    public void start() {
        String uri = System.getProperty("tdmb.uri");
        launch(uri == null ? mainIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        for (String step : System.getProperty("tdmb.do", "").split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
            }
        }
    }

    public static Intent mainIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /** Starts the app in a fresh process: the app's statics start as the class loader leaves them. */
    public Activity launch(Intent intent) {
        if (manifestReceivers == null) {
            manifestReceivers = shadowOf(app()).getRegisteredReceivers();
        }
        endProcess();
        stack.clear();
        TDMB.helper = null;
        TDMB._slmgr = null;
        TDMB.systemMgr = null;
        TDMB.sleepExitHelper = null;
        TDMB.setFinishingFatal(false);
        TDMB.setFinishingWithNoData(false);
        DMBSystemManager.displayHWMessage = false;
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        File disk = new File("/");
        ShadowStatFs.registerStats("/data/mdtv/", blocks(disk.getTotalSpace()), blocks(disk.getUsableSpace()), blocks(disk.getUsableSpace()));
        toastsSeen = shadowOf(app()).getShownToasts().size();
        intent.setClassName(app(), TDMB.class.getName());
        open(intent, -1);
        settle();
        return front();
    }

    /** As the end of the app's process does: the receivers it registered at run time go with it. */
    private void endProcess() {
        shadowOf(app()).getRegisteredReceivers().stream().filter(wrapper -> !manifestReceivers.contains(wrapper))
                .map(wrapper -> wrapper.broadcastReceiver).distinct().forEach(app()::unregisterReceiver);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            below.controller.pause();
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(cls, intent).create();
        stack.add(screen);
        screen.orientation = app().getResources().getConfiguration().orientation;
        if (!screen.controller.get().isFinishing()) {
            screen.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            turnAsRequested(screen);
            giveSurfaces(screen);
        }
        if (stack.size() > 1) {
            Screen below = stack.get(stack.size() - 2);
            takeSurfaces(below);
            below.controller.windowFocusChanged(false).stop();
        }
    }

    private void close(Screen screen) {
        int index = stack.indexOf(screen);
        boolean front = index == stack.size() - 1;
        Activity activity = screen.controller.get();
        if (front) {
            takeSurfaces(screen);
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
        stack.remove(index);
        if (screen.turnedFrom != 0) {
            RuntimeEnvironment.setQualifiers(screen.turnedFrom == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        }
        if (front && !stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            if (screen.requestCode >= 0) {
                ShadowActivity finished = shadowOf(activity);
                shadowOf(below.controller.get()).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
            }
            below.controller.restart().start().resume().windowFocusChanged(true);
            if (below.orientation != app().getResources().getConfiguration().orientation) {
                // A turn made while the screen was covered reaches it once it is back in front.
                turn(below);
            }
            giveSurfaces(below);
        }
    }

    /**
     * As the window system does: a screen that asks for landscape or portrait gets it; the phone
     * turns back when the screen closes.
     */
    private void turnAsRequested(Screen screen) {
        int requested = screen.controller.get().getRequestedOrientation();
        int now = app().getResources().getConfiguration().orientation;
        int wanted = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                : requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : now;
        if (wanted != now) {
            screen.turnedFrom = now;
            RuntimeEnvironment.setQualifiers(wanted == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
            turn(screen);
        }
    }

    /**
     * As Android does on a turn: a screen that handles turns hears of it, any other is built anew,
     * and the window system shows and focuses the new one and takes the old one's surfaces.
     * Returns whether the screen was built anew.
     */
    private boolean turn(Screen screen) {
        Activity turned = screen.controller.get();
        screen.orientation = app().getResources().getConfiguration().orientation;
        screen.controller.configurationChange(app().getResources().getConfiguration());
        if (screen.controller.get() == turned) {
            return false;
        }
        takeSurfaces(screen);
        screen.menu = null;
        screen.controller.visible().windowFocusChanged(true);
        return true;
    }

    /** As the window system does: a shown SurfaceView gets its surface, a hidden one loses it. */
    private void giveSurfaces(Screen screen) {
        for (SurfaceView view : surfaceViews(screen.controller.get().getWindow().getDecorView(), new ArrayList<>())) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            screen.surfaces.add(holder);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 360);
            }
        }
    }

    private void takeSurfaces(Screen screen) {
        for (ShadowSurfaceView.FakeSurfaceHolder holder : screen.surfaces) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
        screen.surfaces.clear();
    }

    private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView && view.isShown()) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Lets the tuner and the main thread run until no screen opens or closes, then prints. */
    public void settle() {
        boolean changed = true;
        while (changed || ShadowTMIDMBFrameWork.busy()) {
            ShadowTMIDMBFrameWork.settle();
            runMainThread();
            changed = false;
            ShadowActivityManager activityManager = shadowOf(app().getSystemService(ActivityManager.class));
            if (app().getPackageName().equals(activityManager.getBackgroundPackage())) {
                // The package is force-stopped: its process and every screen of it are gone.
                ReflectionHelpers.setStaticField(ShadowActivityManager.class, "backgroundPackage", null);
                endProcess();
                stack.clear();
            }
            // A screen that finishes and starts another in one go is covered by the new one before
            // it closes, so the screen beneath it does not come to the front in between.
            ShadowActivity.IntentForResult started = stack.isEmpty() ? null
                    : shadowOf(front()).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(app()).getNextStartedActivity();
                open(started.intent, started.requestCode);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.controller.get().isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
        }
        print();
    }

    /**
     * Runs what is due on the main thread. A task that posts itself again at once is an animation
     * on a real phone, where frames take time: here time moves on by a frame at a time, for at
     * most five seconds.
     */
    private static void runMainThread() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = SystemClock.uptimeMillis();
        long at = start;
        int tasks = 0;
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (SystemClock.uptimeMillis() != at) {
                at = SystemClock.uptimeMillis();
                tasks = 0;
            } else if (++tasks > 100 && at - start < 5000) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            } else if (tasks > 100) {
                return;
            }
        }
    }

    public void step(String step) {
        out.println("> " + step);
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        final Activity activity = front();
        Dialog dialog = dialog();
        switch (parts[0]) {
        case "menu":
            Screen screen = stack.get(stack.size() - 1);
            if (screen.menu == null) {
                // As the window does: the options menu is made once, and prepared at each opening.
                screen.menu = new MenuBuilder(activity);
                screen.menu.setCallback(new MenuBuilder.Callback() {
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    }

                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });
                activity.onCreateOptionsMenu(screen.menu);
            }
            activity.onPrepareOptionsMenu(screen.menu);
            MenuItem item = null;
            for (int i = 0; i < screen.menu.size(); i++) {
                MenuItem candidate = screen.menu.getItem(i);
                if (candidate.getTitle().toString().equals(text(arg)) && candidate.isVisible() && candidate.isEnabled()) {
                    item = candidate;
                }
            }
            if (item == null) {
                throw new IllegalStateException("no menu item " + arg);
            }
            screen.menu.performItemAction(item, 0);
            break;
        case "tap":
            AbsListView list = find(activity.getWindow().getDecorView(), AbsListView.class, null);
            int row = Integer.parseInt(arg);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
            break;
        case "click":
            view(arg).performClick();
            break;
        case "touch":
            View touched = view(arg);
            touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            break;
        case "type":
            String[] field = arg.split(":", 2);
            ((TextView) view(field[0])).setText(field.length > 1 ? field[1] : "");
            break;
        case "choose":
            String[] spinner = arg.split(":", 2);
            ((AdapterView<?>) view(spinner[0])).setSelection(Integer.parseInt(spinner[1]));
            break;
        case "seek":
            String[] bar = arg.split(":", 2);
            SeekBar seekBar = (SeekBar) view(bar[0]);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seekBar);
            seekBar.setProgress(Integer.parseInt(bar[1]));
            drag.onProgressChanged(seekBar, seekBar.getProgress(), true);
            drag.onStopTrackingTouch(seekBar);
            break;
        case "button":
            Button button = find(dialog.getWindow().getDecorView(), Button.class, text(arg));
            if (button == null) {
                throw new IllegalStateException("no button " + arg);
            }
            button.performClick();
            break;
        case "item":
            AdapterView<?> items = find(dialog.getWindow().getDecorView(), AdapterView.class, null);
            int n = Integer.parseInt(arg);
            items.performItemClick(items.getAdapter().getView(n, null, items), n, items.getAdapter().getItemId(n));
            break;
        case "back":
            arg = "BACK";
            // fall through
        case "key":
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
            if (dialog != null) {
                dialog.dispatchKeyEvent(down);
                dialog.dispatchKeyEvent(up);
            } else {
                activity.dispatchKeyEvent(down);
                activity.dispatchKeyEvent(up);
            }
            break;
        case "rotate":
            boolean land = app().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
            if (turn(stack.get(stack.size() - 1))) {
                giveSurfaces(stack.get(stack.size() - 1));
            }
            break;
        case "alarm":
            ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm == null) {
                throw new IllegalStateException("no alarm is set");
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime())));
            alarms.fireAlarm(alarm);
            break;
        case "broadcast":
            app().sendBroadcast(new Intent(arg));
            break;
        case "folder":
            ActivityController<TDMBLiveFolder> maker = Robolectric.buildActivity(TDMBLiveFolder.class,
                    new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)).create();
            Intent folder = shadowOf(maker.get()).getResultIntent();
            maker.destroy();
            try (Cursor rows = app().getContentResolver().query(folder.getData(), null, null, null, null)) {
                for (int i = 0; rows.moveToNext(); i++) {
                    out.println("  folder item " + i + ": " + rows.getString(rows.getColumnIndex("name")));
                    if (String.valueOf(i).equals(arg)) {
                        Intent base = folder.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT);
                        launch(new Intent(base).setData(Uri.withAppendedPath(folder.getData(), rows.getString(rows.getColumnIndex("_id")))));
                        return;
                    }
                }
            }
            break;
        case "wait":
            long until = System.currentTimeMillis() + Long.parseLong(arg);
            while (System.currentTimeMillis() < until) {
                ShadowTMIDMBFrameWork.settle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            break;
        default:
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** The dialog in front, if one shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String text(String name) {
        int id = app().getResources().getIdentifier(name, "string", app().getPackageName());
        return id == 0 ? name : app().getString(id);
    }

    private View view(String name) {
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : front().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && view.isShown()
                && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a view shows, rows of a list one a line. */
    public static void texts(View view, StringBuilder sb, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                View rowView = adapter.getView(i, null, (ViewGroup) view);
                texts(rowView, row, "");
                sb.append(indent).append("row ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(indent).append(view instanceof Button ? "[" + text + "]" : text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb, indent);
            }
        }
    }

    private void print() {
        StringBuilder sb = new StringBuilder();
        Activity activity = front();
        if (activity == null) {
            sb.append("== (no screen: the app has ended)\n");
        } else {
            sb.append("== ").append(activity.getClass().getSimpleName()).append('\n');
            texts(activity.getWindow().getDecorView(), sb, "  ");
            Dialog dialog = dialog();
            if (dialog != null) {
                sb.append("  -- dialog\n");
                texts(dialog.getWindow().getDecorView(), sb, "    ");
            }
        }
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        StringBuilder toastText = new StringBuilder();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            toastText.append("  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
        }
        if (!sb.toString().equals(lastPrinted) || toastText.length() > 0) {
            out.print(sb);
            out.print(toastText);
            lastPrinted = sb.toString();
        }
    }
}
