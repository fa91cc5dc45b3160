package com.motorola.tdmb;

/**
 * Listener to report when an event of List of preloaded stored in ContentsDB finished. <br/>
 * 
 */
interface DMBContentsBoxPreloadedNotifier {

    /**
     * Called once the preloaded list has been stored in the contents database.
     */
    void completeNotifier();
}
