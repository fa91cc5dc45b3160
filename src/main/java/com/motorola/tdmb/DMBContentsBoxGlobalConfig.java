/*
 * Holds the intent, bundle and preference keys and the type and mode codes shared by the
 * contents-box screens, together with static helpers that work on them. Spinner positions are
 * looked up through three maps that a static block fills when the class loads, and getPosByType
 * chooses one of them by the inclusion value. Every preference helper uses the default
 * SharedPreferences and commits synchronously. The saveScreenPrefs overload that takes a flag and
 * an inclusion filters the call before handing off to the single-value overload. The two intent
 * helpers read the same CAPTURE_ENTRY extra in two different ways.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

public class DMBContentsBoxGlobalConfig {
    private static final String TAG = "GlobalConfig";
    /** Intent -- used to spread a updated data */
    static final String INTENT_DATA_DIRTY = "DATA_DIRTY";
    /** Album Component Start */
    static final String ALBUM_SIZE = "album_count";
    
    static final String ALBUM_TITLE = "TITLE";
    static final String ALBUM_TITLE_ALL_VIDEO = "All received videos";
    static final String CAPTURE_ENTRY = "LaunchMode";
    static final String BUCKET_ID = "BUCKET_ID";
    static final String VIEW_MODE = "Mode";
    static final String VIEW_INCLUSION = "inclusion";
    static final String VIEW_TYPE = "TYPE";
    static final String CROP_SIZE_SHORT = "crop-size";
    static final String CROP_SIZE_LONG = "crop-size-long";
    static final String CIRCLE_CROP = "circleCrop";
    static final String MAX_COUNT = "Max_Count";
    static final String SPINNER_POS = "pref_galley_spinner_position";
    
    static final String IS_TAG = "IS_TAG";
    
    static final String TAGS_DEL = "DelTags";
    
    static final String TAG_UPDATE_ACT_NAME = "TagOnChange";
    /** Notification ID used for tag changes */
    static final int TAG_NOTIFICATION_ID = 2789;
    
    static final String DAY_TODAY = "Today";
    static final String DAY_YES = "Yesterday";
    static final String DAY_THISWEEK = "This Week";
    
    /**
     * ALBUMS_TYPE_ALLPICTURES is compared against the inclusion argument of getPosByType, while
     * the IMAGES_* codes below are the keys of its position maps.
     */
    static final int ALBUMS_TYPE_ALLPICTURES = 5;
    static final int IMAGES_NULL_TYPE = -1; 
    static final int IMAGES_ALLPIC_TYPE = 0; 
    static final int IMAGES_CAPTURES_TYPE = 1; 
    static final int IMAGES_MYTAGS_TYPE = 2; 
    static final int IMAGES_VIDEO_TYPE = 3;
    static final int IMAGES_FOLDER_TYPE = 4;
    
    /**
     * MODE_SINPIC and MODE_ALBUMSINPIC are the two modes isModeSinPicker accepts, so the filtering
     * saveScreenPrefs stores nothing in either of them.
     */
    static final int MODE_SINPIC =0;
    static final int MODE_MULPIC =1;
    static final int MODE_NAV =2;
    static final int MODE_ALBUMNAV =3;
    static final int MODE_ALBUMSINPIC =4;
    /**
     * Unlike the constants above, these are not final, so any caller can reassign them and every
     * reader of the class sees the change.
     */
    static int ITEM_ALL_PIC=0;
    static int ITEM_Captures=1;
    static int ITEM_TAG=2;
    static int ITEM_VIDEO=3;
    static int ITEM_FOLDER=4;
    
    static int AlbumNavigatorMode=-1;
    static int AlbumPickMode_Tag=1;
    static int AlbumPickMode_Folder=2;
    
    static final int PICTURE_EDIT_RESULT = 20;
    
    static final String DEFAULT_START_VIEW =
            DMBContentsBoxLandscape.class.getName();

    static long mFListStartTime =0;
    static long mFOpenStartTime =0;
    static long mSlideStartTime =0;
    
    /** This class contains all of the result code of thumbnails loading.*/ 
    class ThumbnailLoadResult {
        static public final int LOAD_SUCCEED = -1;

        static public final int FAILED_REASON_UNKNOWN = 0;
        static public final int FAILED_SD_CARD_FULL = 1;
        static public final int FAILED_IMAGE_TOO_BIG = 2;
    }

    /** Maps a type to its spinner position for the given inclusion; 0 for other inclusions. */
    public static int getPosByType(int VMode, int T)
    {
        GLog.d(TAG,  "Inclusion=" + VMode+",Type="+T);
        // The inclusion picks the map: inclusion 1 with IMAGES_FOLDER_TYPE (4) returns 3 from
        // mImgMap, while inclusion 5 with the same type returns 4 from mAllMap. The type must be a
        // key of the chosen map, because a missing key yields null and unboxing it throws
        // NullPointerException.
        if(VMode == ALBUMS_TYPE_ALLPICTURES)
        {
            return mAllMap.get(T).intValue();
        }
        else if(VMode == 1)
        {
            return mImgMap.get(T).intValue();
        }
        else if(VMode == 4)
        {
            return mVideoMap.get(T).intValue();
        }
        return 0;
    }
    
    /**
     * Static fields initialise in textual order, so these maps exist before the static block below
     * fills them, and both steps finish when the class loads, before any call to getPosByType.
     */
    static final HashMap<Integer, Integer> mAllMap = new HashMap<Integer, Integer>();
    static final HashMap<Integer, Integer> mImgMap = new HashMap<Integer, Integer>();
    static final HashMap<Integer, Integer> mVideoMap = new HashMap<Integer, Integer>();
    static {
        // all pictures
        mAllMap.put(IMAGES_ALLPIC_TYPE, 0); 
        mAllMap.put(IMAGES_CAPTURES_TYPE, 1); 
        mAllMap.put(IMAGES_MYTAGS_TYPE, 2); 
        mAllMap.put(IMAGES_VIDEO_TYPE, 3); 
        mAllMap.put(IMAGES_FOLDER_TYPE, 4); 

        // pictures
        mImgMap.put(IMAGES_ALLPIC_TYPE, 0); 
        mImgMap.put(IMAGES_CAPTURES_TYPE, 1); 
        mImgMap.put(IMAGES_MYTAGS_TYPE, 2); 
        mImgMap.put(IMAGES_FOLDER_TYPE, 3); 
    
        // videos
        mVideoMap.put(IMAGES_CAPTURES_TYPE, 0); 
        mVideoMap.put(IMAGES_MYTAGS_TYPE, 1); 
        mVideoMap.put(IMAGES_VIDEO_TYPE, 2); 
        mVideoMap.put(IMAGES_FOLDER_TYPE, 3); 
   }
   
   public static int setSpinner(
           Spinner spinner, int defaultPos, int inclusion, Activity act)
   {
       int reso =R.array.preloaded_spinner;
       ArrayAdapter<CharSequence> adapters = ArrayAdapter.createFromResource(act, reso, R.layout.spinner_item);             
       adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       spinner.setAdapter(adapters);
       // Passing false sets the selection without animation, and the method then reads back the
       // spinner's own position instead of echoing defaultPos.
       spinner.setSelection(defaultPos, false);
       return spinner.getSelectedItemPosition();
   }
   public static boolean isIntentAvailable(Context context,String action) {
       final PackageManager packageManager = context.getPackageManager();
       final Intent intent = new Intent(action);
       // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
       // implicit startActivity could launch, so true means at least one of them exists.
       List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                                  PackageManager.MATCH_DEFAULT_ONLY);
       return list.size() > 0;
   }
   
   public static void setAlbumPickSpinner(
           Spinner spinner, int type, Activity act)
   {
       int reso =R.array.albumnavigatepicker_tags_spinner;
       // Any type other than AlbumPickMode_Folder, AlbumPickMode_Tag included, gets the tag list.
       if(type == AlbumPickMode_Folder){
           reso =R.array.albumnavigatepicker_folders_spinner;
       }
       ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(act, reso, R.layout.spinner_item);             
       adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       spinner.setAdapter(adapter);
       // The spinner only shows the label; it is disabled so the user cannot switch lists.
       spinner.setEnabled(false);
   }
   public static String containCaseInsensitive(List<String> mStringList, String value) {
       for (String s : mStringList) {
          // Both sides are upper-cased in the default locale, and the list's own spelling is
          // returned: for ["Camera"] and "CAMERA" the result is "Camera". The first match wins,
          // null means no match, and a null value or list element throws.
          if(s.toUpperCase().equals(value.toUpperCase())) {
             return s;
          }
       }
       return null;
    }
                                     
   static public void saveScreenPrefs(Context act, boolean saved,
           int selected, int inclusion) {
       // Nothing is stored when saved is already true or inclusion is MODE_SINPIC or
       // MODE_ALBUMSINPIC.
       if (saved || DMBContentsBoxGlobalConfig.isModeSinPicker(inclusion)) {
           return;
       }
       saveScreenPrefs(act, selected);
   }

    public static boolean isModeSinPicker(int mode) {
        return mode == MODE_ALBUMSINPIC || mode == MODE_SINPIC;
    }
   
   static public void saveScreenPrefs(Context act, int selected) {

       SharedPreferences saved;
       // Writes VIEW_TYPE to the default preferences; commit blocks until the write is stored, so
       // a following getPrefsInt sees the new value.
       saved = PreferenceManager.getDefaultSharedPreferences(act);
       SharedPreferences.Editor editor = saved.edit();
       editor.putInt(DMBContentsBoxGlobalConfig.VIEW_TYPE, selected);
       editor.commit();
   }
   
   static public void setPrefsBoolean(
           Context context, String key, boolean saved)
   {
       SharedPreferences defaults;
       defaults = PreferenceManager.getDefaultSharedPreferences(context);
 
       SharedPreferences.Editor editor = defaults.edit();
       editor.putBoolean(key, saved);
       editor.commit();
   }
   
   static public boolean getPrefsBoolean(
           Context act, String key) {
       SharedPreferences setting = PreferenceManager
               .getDefaultSharedPreferences(act);
       // A missing key reads as false.
       boolean update = setting.getBoolean(key, false);
       return update;
   }
   
   static public int getPrefsInt(Context act, String key) {
       SharedPreferences setting = PreferenceManager
               .getDefaultSharedPreferences(act);
       // A missing key reads as -1, the same value as IMAGES_NULL_TYPE.
       int update = setting.getInt(key, -1);
       return update;
   }

    public static boolean isCameraLaunch(Intent iin) {
        boolean isLaunch = false;
        if (iin != null) {
            Bundle bb = iin.getExtras();
            if (bb != null) {
                // Any String stored under CAPTURE_ENTRY counts as a launch, whatever its text;
                // Bundle.getString returns null for a non-String value, so a boolean extra under
                // that key does not count.
                String lmode = bb.getString(DMBContentsBoxGlobalConfig.CAPTURE_ENTRY);
                if (lmode != null)
                    isLaunch = true;
            }
        }
        return isLaunch;
    }
    
    public static boolean isCamInternal(Intent iin) {
        boolean isLaunch = false;
        if (iin != null) {
            Bundle bb = iin.getExtras();
            if (bb != null) {
                // The same key is read as a boolean here and gives false when it is missing or
                // holds a String, so for a single extra this check and isCameraLaunch never both
                // return true.
                isLaunch = bb.getBoolean(DMBContentsBoxGlobalConfig.CAPTURE_ENTRY);
            }
        }
        return isLaunch;
    }
    
}
