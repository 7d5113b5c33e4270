/*
 * Close mode of CLOSE CHANNEL; value() gives its numeric code, 0 or 1.
 */
package com.android.bip.core;

public enum CloseChannelMode {
    TCP_IN_CLOSED_STATE(0),
    TCP_IN_LISTEN_STATE(1);

    private final int mValue;

    CloseChannelMode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
