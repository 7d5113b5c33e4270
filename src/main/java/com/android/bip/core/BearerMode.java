package com.android.bip.core;

/**
 * How OPEN CHANNEL sets up the link: immediately (neither flag), on demand, or in background.
 */
public class BearerMode {
    boolean isOnDemand;
    boolean isBackgroundMode;

    public BearerMode(boolean isOnDemand, boolean isBackgroundMode) {
        this.isOnDemand = isOnDemand;
        this.isBackgroundMode = isBackgroundMode;
    }
}
