/*
 * Decoded SEND DATA: target channel, the bytes to send and whether to send at once.
 */
package com.android.bip.core;

public class SendDataParams extends CommandParams {
    int mChannelId;
    byte[] mChannelData;
    boolean mSendImmediate;

    public SendDataParams(CommandDetails cmdDet, int channelId, byte[] channelData,
                          boolean sendImmediate) {
        super(cmdDet);
        mChannelId = channelId;
        mChannelData = channelData;
        mSendImmediate = sendImmediate;
    }
}
