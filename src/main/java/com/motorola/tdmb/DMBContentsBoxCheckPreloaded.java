/*
 * On the first call, when the preloaded folder is missing, copies each asset named in
 * DMBContext.PRELOADEDFILES into both the full-size and small folders, adds one image row per file
 * through DMBContentsBoxPreloadedDBManager, then calls notifier.completeNotifier. Whether that
 * folder exists is the only test, so once it does, later calls copy nothing, insert nothing and
 * never notify. moveToFS copies a single asset to any folder and reports failure by returning
 * null. createSmallBitmap scales an image so its shorter side is 110 pixels and writes the result
 * as a JPEG.
 */
package com.motorola.tdmb;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DMBContentsBoxCheckPreloaded {

    private static final String TAG = "DMBContentsBoxCheckPreloaded";

    private static final String path      = "/data/mdtv/tdmb/preloaded/";
    private static final String smallpath = "/data/mdtv/tdmb/preloaded/small/";

    public static void checkPreloaded(Context context, DMBContentsBoxPreloadedNotifier notifier) {
        File _dir = new File(path);
        // Setup runs only when this folder is absent; the small folder is created and checked only
        // inside this branch.
        if (!_dir.exists()) {
            _dir.mkdirs();

            _dir = new File(smallpath);
            if (!_dir.exists()) {
                _dir.mkdirs();
            }

            DMBContentsBoxDB dbAdapter = new DMBContentsBoxPreloadedDBManager(context);
            dbAdapter.open();

            // The loop count comes from the array itself, so adding a name to PRELOADEDFILES adds
            // one copy pair and one row.
            int MAXPRELOADEDFILES = DMBContext.PRELOADEDFILES.length;
            String filename;

            for (int i = 0; i < MAXPRELOADEDFILES; i++) {
                filename = DMBContext.PRELOADEDFILES[i];
                // The same asset is copied unchanged into both folders; move leaves a file alone
                // if it already exists.
                move(context, path, filename);
                move(context, smallpath, filename);

                insert(dbAdapter, DMBContext.PRELOADEDFILES[i]);
            }
            dbAdapter.close();

            // notifier must be non-null whenever setup runs; it is called after the database has
            // been closed.
            notifier.completeNotifier();
        }
    }

    private static void createSmallBitmap(String targetPath, String sourcePath, String filename) {

        Bitmap ThumbnailBmp = BitmapFactory.decodeFile(sourcePath + filename);

        if (ThumbnailBmp != null) {
            // The thumbnail target edge is 110 pixels in both directions.
            float fSize = (float)110;
            float sWidth = 0, sHeight = 0;
            float scale = 0;

            // The scale is set from the shorter side: a 400 by 300 image takes the else branch
            // with scale 110/300 ≈ 0.367, giving about 147 by 110, and a 300 by 400 image scales
            // by 110/300 on its width.
            if (ThumbnailBmp.getWidth() < ThumbnailBmp.getHeight()) {
                sWidth = fSize;
                scale = sWidth / ThumbnailBmp.getWidth();
            } else {
                sHeight = fSize;
                scale = sHeight / ThumbnailBmp.getHeight();
            }

            Matrix mtx = new Matrix();
            mtx.setScale(scale, scale);

            // The scaled matrix is handed to transform with a 110 by 110 target.
            Bitmap srcBitmap = DMBContentsBoxImageLoader.transform(mtx,
                    ThumbnailBmp, (int)fSize, (int)fSize, false);

            if (srcBitmap != null) {
                // transform may hand back the source itself, so the original is recycled only when
                // it is a different object, which keeps srcBitmap usable for compress.
                if (srcBitmap != ThumbnailBmp) {
                    DMBContentsBoxBitmapUtil.recycleBitmap(ThumbnailBmp);
                }

                File outputFile = new File(targetPath+filename);

                FileOutputStream outputFileStream = null;
                try {
                    outputFileStream = new FileOutputStream(outputFile);
                    // Written as JPEG at quality 80 under the source file name, whatever that
                    // name's extension is.
                    srcBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputFileStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (outputFileStream != null) {
                    try {
                        outputFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (srcBitmap != null) {
                    DMBContentsBoxBitmapUtil.recycleBitmap(srcBitmap);
                }
            }
        }
    }

    private static void insert(DMBContentsBoxDB dbAdapter, String name) {
        ContentValues newValues = new ContentValues();

        // Only type, path, smallpath and name are set; any other column takes its default.
        newValues.put("type", DMBContentsBoxDB.TYPE_IMAGE);

        // Full paths are folder plus name, for example "/data/mdtv/tdmb/preloaded/" followed by
        // the asset name.
        newValues.put("path", path + name);
        newValues.put("smallpath", smallpath + name);

        newValues.put("name", name);

        dbAdapter.insert(newValues);
    }

    private static void move(Context context, String targetPath, String filename) {
        File targetFile = new File(targetPath+filename);
        if (!targetFile.exists()) {
            InputStream instream = null;
            FileOutputStream fos = null;
            try {
                // The asset is opened before the target file is created, so a missing asset throws
                // here and leaves no empty file behind.
                instream = context.getAssets().open(filename);
                targetFile.createNewFile();
                fos = new FileOutputStream(targetFile);

                if (instream == null)
                    return;

                for (;;) {
                    // Copies one byte per read until read returns -1 at end of stream.
                    int c = instream.read();
                    if (c != -1) {
                        fos.write(c);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                GLog.d(TAG, e.toString());
            } finally {
                // Both streams are closed whether the copy finished or threw, each in its own try
                // so one failed close does not skip the other.
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }            
        }
    }

    /* return succeed or failed(null)*/
    public static String moveToFS(Context context, String targetPath, String filename) {
        // Returns filename when the target already exists or the copy finishes. Returns null if
        // the copy fails, removing the partial file, or if closing a stream fails.
        File targetFile = new File(targetPath+filename);
        // Starts as the file name and is set to null on any failure below, which is how callers
        // learn the copy did not succeed.
        String targetFilename = filename;
        
        if (!targetFile.exists()) {
            InputStream instream = null;
            FileOutputStream fos = null;
            try {
                instream = context.getAssets().open(filename);
                targetFile.createNewFile();
                fos = new FileOutputStream(targetFile);

                if (instream != null) {
                    for (;;) {
                        int c = instream.read();
                        if (c != -1) {
                            fos.write(c);
                        } else {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                GLog.d(TAG, e.toString());
                targetFilename = null;
                // Deleting the partial file means the next call finds no target and tries the copy
                // again instead of returning the broken file's name.
                targetFile.delete();
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e2) {
                        // A failed close also reports null, but the copied file is left in place.
                        targetFilename = null;
                        e2.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                        targetFilename = null;
                        e2.printStackTrace();
                    }
                }
            }            
        }
        
        return targetFilename;
    }
}
