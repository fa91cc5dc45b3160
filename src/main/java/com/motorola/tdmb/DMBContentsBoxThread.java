package com.motorola.tdmb;

/**
 * The thread type the contents box screens keep for checking their thumbnails.
 */
public class DMBContentsBoxThread extends Thread {
}
