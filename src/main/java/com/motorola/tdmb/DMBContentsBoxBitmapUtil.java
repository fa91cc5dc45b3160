/*
 * Wraps Android bitmap decoding and creation calls and records each non-null result in a static
 * list of BitmapCreationLog entries guarded by one shared lock. Each entry keeps the bitmap, its
 * size, creation time, thread name and call stack, and addCheckpoint adds marker entries to the
 * same list. recycleAll walks the list and recycles and drops every logged bitmap of type 0, while
 * recycleBitmap recycles a single bitmap without touching the list. decodeResource is the only
 * decoder here that skips logging.
 */
package com.motorola.tdmb;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DMBContentsBoxBitmapUtil {
    /**
     * Shared monitor for every change to logs and for recycle calls made through this class.
     */
    static Object lock = new Object();
    /**
     * Holds a strong reference to each logged bitmap until recycleAll removes its entry;
     * checkpoint entries carry no bitmap and are never removed.
     */
    static List<BitmapCreationLog> logs = new ArrayList<BitmapCreationLog>();

    public static Bitmap decodeResourceBitmap(Resources res, int id){
        Bitmap bmp = BitmapFactory.decodeResource(res, id);
        if (bmp == null) {
            return null;
        }
        createLog(bmp);
        return bmp;
    }

    /**
     * Unlike decodeResourceBitmap, the result is not logged, so recycleAll never recycles it.
     */
    public static Bitmap decodeResource(Resources res, int id){
        Bitmap bmp = BitmapFactory.decodeResource(res, id);
        if (bmp == null) {
            return null;
        }
        return bmp;
    }

    
    public static Bitmap decodeByteArray(byte[] data, int offset, int length){
        Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
        if (bmp == null) {
            return null;
        }
        createLog(bmp);
        return bmp;
    }
    
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opt){
        Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length, opt);
        if (bmp == null) {
            return null;
        }
        createLog(bmp);
        return bmp;
    }
    
    /**
     * The entry keeps the default type of 0, which is what recycleAll checks before recycling.
     */
    private static void createLog(Bitmap bmp){
        synchronized (lock) {
            BitmapCreationLog log = new BitmapCreationLog();
            log.createtime = System.currentTimeMillis();
            log.width = bmp.getWidth();
            log.height = bmp.getHeight();
            // The stack is captured inside the lock, so two threads logging at once each get their
            // own trace.
            log.stack = getStack();
            log.bitmap = bmp;
            log.createthread = Thread.currentThread().toString();
            logs.add(log);
        }
    }

    public static Bitmap createScaledBitmap(Bitmap mPlaceholder, int mWidth,
            int mHeight, boolean filter) {
        Bitmap bmp = Bitmap.createScaledBitmap(mPlaceholder, mWidth, mHeight, filter);
        if (bmp == null) {
            return null;
        }
        createLog(bmp);
        return bmp;
    }
    
    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opt) {
        Bitmap ret = BitmapFactory.decodeFileDescriptor(fd, outPadding, opt);

        if(ret == null)
            return null;
        else
            createLog(ret);

        return ret;
    }

    public static Bitmap decodeFileByBitmapFactory(String path) {
        Bitmap ret = BitmapFactory.decodeFile(path);
        if(ret == null)
            return null;
        else
            createLog(ret);

        return ret;
    }

    private static String getStack(){
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Keeps frames 5 through length minus 2; with fewer than 7 frames the loop does not run
        // and the string is empty.
        for(int i = 5 ; i < stacks.length -1 ;i++){
            sb.append(stacks[i]);
            sb.append("\n");
        }
        return sb.toString();
    }
    public static void recycleBitmap(Bitmap bmp){
        if(bmp!= null){
            synchronized (lock) {
                // Recycling under the same lock keeps this from overlapping a recycleAll pass.
                bmp.recycle();
            }
        }
    }
    
    public static void status(){
        
    }
    
    static String TAG = "DMBContentsBoxBitmapUtil";
    /**
     * A checkpoint entry has a null bitmap, so recycleAll skips it and it stays in the list as a
     * marker.
     */
    public static void addCheckpoint(String chkp){
        BitmapCreationLog log = new BitmapCreationLog();
        log.checkpoint = chkp;
        synchronized (lock) {
            logs.add(log);
        }
    }
    
    public static void recycleAll(){
        synchronized (lock) {
            for(Iterator<BitmapCreationLog> it = logs.iterator() ; it.hasNext();){
                BitmapCreationLog log = it.next();
                // Only entries of type 0 that hold a bitmap are recycled; removal goes through the
                // iterator so the list can change during the walk without a
                // ConcurrentModificationException.
                if(log.type == 0
                        && log.bitmap != null){
                    log.bitmap.recycle();
                    it.remove();
                }
            }
        }
    }

    public static Bitmap createBitmap(Bitmap b, int x, int y, int width,
            int height, Matrix m, boolean c) {

        Bitmap bmp = Bitmap.createBitmap(b, x, y, width, height, m, c);
        if (bmp == null) {
            return null;
        }
        createLog(bmp);

        return bmp;
    }

    public static Bitmap createBitmap(int[] colors, int offset, int stride,
            int width, int height, Bitmap.Config config) {

        Bitmap bmp = Bitmap.createBitmap(colors, offset, stride, width, height, config);
        if (bmp == null) {
            return null;
        }
        createLog(bmp);

        return bmp;
    }

    static class BitmapCreationLog {

        public String checkpoint;
        public long   createtime;
        public int    width;
        public int    height;
        public String stack;
        public String createthread;
        public int    type = 0;
        public long   freetime;
        public String freethread;
        public Bitmap bitmap;
    }
}
