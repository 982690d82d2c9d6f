/*
 * Stand-in for the ad service, which is not rebuilt. The player screen calls it where ads would be
 * refreshed; there are no ads, so each call does nothing.
 */
package com.zalveto.bili;

/**
 * Stand-in for the ad service (see the top of this file).
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Where the ads in the screen's ad slot would be refreshed.
     */
    public static void refresh() {
    }

    /**
     * Where the ads would be refreshed when a stopped screen comes back.
     */
    public static void onRestart() {
    }
}
