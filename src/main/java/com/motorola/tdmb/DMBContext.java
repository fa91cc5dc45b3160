/*
 * Shared constants and static helpers for the TDMB contents: storage directories, file extensions,
 * request codes, recording time limits and space thresholds in bytes. The three free-space helpers
 * each start from getAvailableSpace() on the /data/mdtv/ filesystem, subtract a fixed reserve, and
 * return zero when what remains is below the minimum for that activity. The name helpers add a
 * timestamp from the current clock, and the makeString overloads join their arguments through one
 * shared StringBuffer under a lock.
 */
package com.motorola.tdmb;

import android.os.StatFs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DMBContext {
    public static class INDEX {
        public static final int IDX_IMAGE = 0;
        public static final int IDX_VIDEO = 1;

    }
    
    /**
     * Request codes: CHANGE_MODE is 1001, LOADING_WALLPAPER_REQUEST_CODE is 1002 and REQUEST_CODE
     * is 1000, so all three stay distinct.
     */
    public static final int CHANGE_MODE = 1001;
    
    public static final String PATH = "/data/mdtv/tdmb/";
    public static final String OBJECT_FORMAT = ".dat"; // format for object
    public static final String SMALL_PATH= "/data/mdtv/tdmb/small/";
    public static final String VIDEO_PATH = "/data/mdtv/tdmb/video/";
    public static final String AUDIO_PATH = "/data/mdtv/tdmb/audio/";
    public static final String CAPTURE_PATH = "/data/mdtv/tdmb/tmp/";
    /**
     * TMP_PATH and CAPTURE_PATH name the same directory.
     */
    public static final String TMP_PATH = "/data/mdtv/tdmb/tmp/";
    public static final String PRELOADED_PATH = "/data/mdtv/tdmb/preloaded/";
    public static final String PRELOADED_SMALL_PATH = "/data/mdtv/tdmb/preloaded/small/";
    /**
     * These two are bare file names, not paths; they are meant to be joined with a directory such
     * as SYSTEM_AUDIO_PRELOADED_PATH.
     */
    public static final String AUDIO_PRELOADED_PATH = "tdmb_radio_default_l.png";
    public static final String AUDIO_PRELOADED_SMALL_PATH = "tdmb_radio_default_s.png";
    public static final String SYSTEM_AUDIO_PRELOADED_PATH = "/system/etc/TDMB/res/contents/";
    public static final String[] PRELOADEDFILES = { "tdmb_radio_default_1.png",
                                                    "tdmb_radio_default_2.png",
                                                    "tdmb_radio_default_3.png",
                                                    "tdmb_radio_default_4.png",
                                                    "tdmb_radio_default_5.png",
                                                    "tdmb_radio_default_6.png" };

    public static final String PRELOADED_DEFAULT = "default";   
    
    /**
     * Holds four directories only; the audio and preloaded directories are not part of it.
     */
    public static final String[] ALLPATH= { PATH, SMALL_PATH, VIDEO_PATH, TMP_PATH };
    
    public static final String EMPTY_STRING = "";
    public static final String IMAGE_FORMAT = ".jpg"; // format for image
    public static final String VIDEO_FORMAT = ".ts";  // format for video
    public static final String AUDIO_FORMAT = ".dab";  // format for audio
    public static final String VIDEO_THUM_FORMAT = ".tpg";
    public static final short NUM_SNAPSHOT = 3;    
    public static final boolean usingVideoPlayer = true;
    
    /**
     * Both limits are in milliseconds: 60000 and 3000.
     */
    public static final int MAX_REC_TIMELIMIT = (60 * 1000); // 1 min
    public static final int MIN_REC_TIMELIMIT = (3 * 1000);  // 3 sec
    public static final String RECORD_FORMAT = "moto_ts_tmp_video";

    /* For Capture File Path */
    public static final String EXTRA_CAPTURE_FIELD = "newFileName";

    /**
     * Byte sizes: the reserve is 10485760, video needs 4194304, audio 1572864 and a capture
     * 512000.
     */
    public static final int MIN_FREESPACE = (10 * 1024 * 1024);
    public static final int MIN_VIDEO_REC_FILESIZE = (4 * 1024 * 1024);
    public static final int MIN_AUDIO_REC_FILESIZE = (1536 * 1024);
    public static final int MIN_CAPTURE_SPACE = (500 * 1024);

    public static final String MDTV_PATH = "/data/mdtv/";
    /**
     * Reading MAX_BUFF_LEN here works although it is declared below, because a static final int
     * set to a constant is a compile-time constant and is inlined.
     */
    private static StringBuffer sb = new StringBuffer(DMBContext.MAX_BUFF_LEN);

    public static final int LOADING_WALLPAPER_REQUEST_CODE = 1002;
    public static final int REQUEST_CODE = 1000;
    
    private static final int MAX_BUFF_LEN = 1024;

    public static long  getAvailableSpace() {    
        long availableSizeInBytes = 0;
        try {      
            // StatFs reports on the filesystem that holds /data/mdtv/; any exception is logged and
            // 0 is returned.
            final StatFs stat = new StatFs(MDTV_PATH); 
            final long blockSize = stat.getBlockSize();
            // Block count times block size, done in long. For example 100000 blocks of 4096 bytes
            // give 409600000 bytes.
            availableSizeInBytes = (long)stat.getAvailableBlocks() * blockSize ;    
        } catch (Exception e) {
            GLog.d("[TDMB]UI_APP", "getAvailableSpace() - "+e.getMessage());
        }   
        return availableSizeInBytes;
    }
    
    public static long getVideoRecordingFreeSpace() {
        long mlFreeSpace = DMBContext.getAvailableSpace();
        
        GLog.d("[TDMB]UI_APP", "Recording space remains " + (mlFreeSpace / 1024l) + "KB");
        
        // The reserve is taken off first. With 20 MiB free, 10 MiB is left and returned; with 12
        // MiB free, 2 MiB is left, below the 4 MiB minimum, so 0 is returned.
        if ((mlFreeSpace -= DMBContext.MIN_FREESPACE) < DMBContext.MIN_VIDEO_REC_FILESIZE) { 
            mlFreeSpace = 0;
        }
             
        return mlFreeSpace;        
    }    
    
    public static long getAudioRecordingFreeSpace() {
        long mlFreeSpace = DMBContext.getAvailableSpace();
        
        GLog.d("[TDMB]UI_APP", "Recording space remains " + (mlFreeSpace / 1024l) + "KB");
        
        // Same scheme with the 1536 KiB audio minimum: 11 MiB free leaves 1 MiB after the reserve,
        // so the result is 0.
        if ((mlFreeSpace -= DMBContext.MIN_FREESPACE) < DMBContext.MIN_AUDIO_REC_FILESIZE) { 
            mlFreeSpace = 0;
        }
             
        return mlFreeSpace;
    }
    
    public static long getCaptureFreeSpace() {
        long mlFreeSpace = DMBContext.getAvailableSpace();
        
        GLog.d("[TDMB]UI_APP", "Capture space remains " + (mlFreeSpace / 1024l) + "KB");
        
        // Same scheme with the 500 KiB capture minimum: 11 MiB free leaves 1048576 bytes, which is
        // returned.
        if ((mlFreeSpace -= DMBContext.MIN_FREESPACE) < DMBContext.MIN_CAPTURE_SPACE) { 
            mlFreeSpace = 0;
        }
             
        return mlFreeSpace;
    }        
    
    private static String makeContentsDate() {
        //Date setting
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss");
        Date currentTime = new Date();
        
        return formatter.format(currentTime);
    }
    
    public static String makeContentsName(int id) {
        // %02d pads only up to two digits: id 3 becomes "03_" plus the timestamp, while id 123
        // stays "123_".
        return String.format("%02d_%s", id, DMBContext.makeContentsDate());
    }
    
    public static String makeContentsName(String service) {
        // No separator is added, so the timestamp follows the service text directly.
        return String.format("%s%s", service, DMBContext.makeContentsDate());
    }
    
    public static String makeString(String str1, String str2) {
        // A null argument gives the empty string instead of an exception.
        if (str1 == null || str2 == null) return DMBContext.EMPTY_STRING;
        
        if (null == DMBContext.sb) {
            DMBContext.sb = new StringBuffer(MAX_BUFF_LEN);
        }
        
        // Clearing, appending and reading the shared buffer all happen under its lock, so calls
        // from different threads cannot mix their text.
        synchronized(DMBContext.sb) {
        	DMBContext.sb.delete(0, DMBContext.sb.length());
        	DMBContext.sb.append(str1);
        	DMBContext.sb.append(str2);
        	
        	return DMBContext.sb.toString();
        }
    }

    public static String makeString(CharSequence str1, String str2) {
        if (str1 == null || str2 == null) return DMBContext.EMPTY_STRING;
        
        if (null == DMBContext.sb) {
            DMBContext.sb = new StringBuffer(MAX_BUFF_LEN);
        }
        
        synchronized(DMBContext.sb) {
            DMBContext.sb.delete(0, DMBContext.sb.length());
            DMBContext.sb.append(str1);
            DMBContext.sb.append(str2);
            
            return DMBContext.sb.toString();
        }
    }
    
    public static String makeString(int number, String str2) {
        // The number cannot be null, so only str2 is checked.
        if (str2 == null) return DMBContext.EMPTY_STRING;
        
        if (null == DMBContext.sb) {
            DMBContext.sb = new StringBuffer(MAX_BUFF_LEN);
        }
        
        synchronized(DMBContext.sb) {
            DMBContext.sb.delete(0, DMBContext.sb.length());
            // StringBuffer writes the int in decimal, so 7 and "x" give "7x".
            DMBContext.sb.append(number);
            DMBContext.sb.append(str2);
            
            return DMBContext.sb.toString();
        }
    }

    
    public static String makeString(String str1, String str2, String str3) {
        if (str1 == null || str2 == null || str3 == null) return DMBContext.EMPTY_STRING;
        
        if (null == DMBContext.sb) {
            DMBContext.sb = new StringBuffer(MAX_BUFF_LEN);
        }
        
        synchronized(DMBContext.sb) {
        	DMBContext.sb.delete(0, DMBContext.sb.length());
        	DMBContext.sb.append(str1);
        	DMBContext.sb.append(str2);
        	DMBContext.sb.append(str3);
        	
        	return DMBContext.sb.toString();
        }
    }

    public static String makeString(String str1, String str2, int number, String str4) {
        if (str1 == null || str2 == null || str4 == null) return DMBContext.EMPTY_STRING;
        
        if (null == DMBContext.sb) {
            DMBContext.sb = new StringBuffer(MAX_BUFF_LEN);
        }
        
        synchronized(DMBContext.sb) {
        	DMBContext.sb.delete(0, DMBContext.sb.length());
        	DMBContext.sb.append(str1);
        	DMBContext.sb.append(str2);
        	// The number goes between the second and last strings: "a", "b", 5, ".c" give "ab5.c".
        	DMBContext.sb.append(number);
        	DMBContext.sb.append(str4);
        	
        	return DMBContext.sb.toString();
        }
    }

    public static String makeString(CharSequence str1, String str2, int number, String str4) {
        if (str1 == null || str2 == null || str4 == null) return DMBContext.EMPTY_STRING;
        
        if (null == DMBContext.sb) {
            DMBContext.sb = new StringBuffer(MAX_BUFF_LEN);
        }
        
        synchronized(DMBContext.sb) {
            DMBContext.sb.delete(0, DMBContext.sb.length());
            // A CharSequence such as an editor's text is appended by its characters, with the same
            // layout as the String overload.
            DMBContext.sb.append(str1);
            DMBContext.sb.append(str2);
            DMBContext.sb.append(number);
            DMBContext.sb.append(str4);
            
            return DMBContext.sb.toString();
        }
    }
}
