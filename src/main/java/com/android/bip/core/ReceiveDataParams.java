/*
 * Holds a command's details, handed to CommandParams, with a channel id and a one-byte requested
 * data length.
 */
package com.android.bip.core;

public class ReceiveDataParams extends CommandParams {
    int mChannelId;
    /**
     * A Java byte is signed, so lengths above 127 read as negative unless masked with 0xFF.
     */
    byte mChannelDataLength;

    public ReceiveDataParams(CommandDetails cmdDet, int channelId, byte channelDataLength) {
        super(cmdDet);
        mChannelId = channelId;
        mChannelDataLength = channelDataLength;
    }
}
