package com.motorola.tdmb;

public class DMBContentsBoxVideoUtil {

    /**
     * A duration in milliseconds as HH:MM:SS, the way DMBContentsBoxViewImage.formatVideoLength
     * writes it; an error value such as -1 shows as no time at all.
     */
    public static String stringForTime(int timeMs) {
        return DMBContentsBoxViewImage.formatVideoLength(Math.max(0, timeMs) / 1000);
    }
}
