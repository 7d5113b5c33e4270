package com.android.bip.core;

/**
 * Events of the event download envelopes sent for BIP channels.
 */
public enum STKEventList {
    EVENT_DOWNLOAD_DATA_AVAILABLE(0x09),
    EVENT_DOWNLOAD_CHANNEL_STATUS(0x0A);

    private final int mValue;

    STKEventList(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
