/*
 * Encodes the RECEIVE DATA objects that follow RESULT, from data given at construction.
 */
package com.android.bip.core;

import java.io.ByteArrayOutputStream;

/**
 * RECEIVE DATA response: the channel data, then how many bytes are left (at most 0xFF).
 */
public class ReceiveDataResponse extends ResponseData {
    private final byte[] mData;
    private final int mDataLength;
    private final int mBytesRemaining;

    public ReceiveDataResponse(byte[] data, int dataLength, int bytesRemaining) {
        mData = data;
        // Null data is taken as length 0, so format writes an empty B6 00 object.
        mDataLength = data == null ? 0 : dataLength;
        mBytesRemaining = bytesRemaining;
    }

    @Override
    public void format(ByteArrayOutputStream buf) {
        writeTag(buf, ComprehensionTlvTag.CHANNEL_DATA);
        writeLength(buf, mDataLength);
        if (mData != null) {
            buf.write(mData, 0, mDataLength);
        }
        writeTag(buf, ComprehensionTlvTag.CHANNEL_DATA_LENGTH);
        buf.write(1);
        // Caps the count at one byte: 300 remaining bytes are written as B7 01 FF.
        buf.write(Math.min(mBytesRemaining, 0xFF));
    }
}
