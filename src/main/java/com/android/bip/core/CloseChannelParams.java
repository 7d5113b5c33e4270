/*
 * Decoded CLOSE CHANNEL: the channel to close and its close mode, passed to
 * StkBIPManager.handleCloseChannel.
 */
package com.android.bip.core;

public class CloseChannelParams extends CommandParams {
    int mChannelId;
    CloseChannelMode mCloseChannelMode;

    public CloseChannelParams(CommandDetails cmdDet, int channelId,
                              CloseChannelMode closeChannelMode) {
        super(cmdDet);
        mChannelId = channelId;
        mCloseChannelMode = closeChannelMode;
    }
}
