package com.motorola.tdmb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

public class DMBContentsBoxImageLoader {

    /**
     * Scales the source with the given matrix and cuts its centre to targetWidth x targetHeight.
     * A scaled picture smaller than the target is stretched when scaleUp is set, otherwise it is
     * centred on black. The source itself comes back when nothing had to change.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
        Bitmap scaled = source;
        if (scaler != null && !scaler.isIdentity()) {
            scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
        }

        int cropWidth = Math.min(targetWidth, scaled.getWidth());
        int cropHeight = Math.min(targetHeight, scaled.getHeight());
        Bitmap cropped = scaled;
        if (cropWidth != scaled.getWidth() || cropHeight != scaled.getHeight()) {
            cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - cropWidth) / 2,
                    (scaled.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        }

        Bitmap result = cropped;
        if (cropWidth != targetWidth || cropHeight != targetHeight) {
            if (scaleUp) {
                result = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true);
            } else {
                result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
                result.eraseColor(Color.BLACK);
                new Canvas(result).drawBitmap(cropped, (targetWidth - cropWidth) / 2, (targetHeight - cropHeight) / 2, null);
            }
        }

        if (cropped != source && cropped != result) {
            DMBContentsBoxBitmapUtil.recycleBitmap(cropped);
        }
        if (scaled != source && scaled != cropped && scaled != result) {
            DMBContentsBoxBitmapUtil.recycleBitmap(scaled);
        }
        return result;
    }
}
