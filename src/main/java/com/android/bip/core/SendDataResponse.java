package com.android.bip.core;

import java.io.ByteArrayOutputStream;

/**
 * SEND DATA response: the free space of the transmit buffer (at most 0xFF).
 */
public class SendDataResponse extends ResponseData {
    private final int mEmptySpace;

    public SendDataResponse(int emptySpace) {
        mEmptySpace = emptySpace;
    }

    @Override
    public void format(ByteArrayOutputStream buf) {
        writeTag(buf, ComprehensionTlvTag.CHANNEL_DATA_LENGTH);
        buf.write(1);
        buf.write(Math.min(mEmptySpace, 0xFF));
    }
}
