/*
 * Builds all response objects in the constructor and keeps the bytes, so later changes to the
 * connection do not alter them. The output is CHANNEL STATUS, then a bearer description for a
 * remote client only, then BUFFER SIZE.
 */
package com.android.bip.core;

import java.io.ByteArrayOutputStream;

/**
 * OPEN CHANNEL response: channel status, a client's bearer description, buffer size. The state is
 * taken when the response is built.
 */
public class OpenChannelResponseData extends ResponseData {
    private final byte[] mObjects;

    public OpenChannelResponseData(StkBIPConnection b) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        writeChannelStatus(buf, b);
        if (b.uiccTerminalIface.isRemoteClient()) {
            byte[] parameters = b.bearerDescription.parameters;
            int paramLength = parameters == null ? 0 : parameters.length;
            writeTag(buf, ComprehensionTlvTag.BEARER_DESCRIPTION);
            // One byte of bearer type plus the parameters; null parameters give length 1.
            writeLength(buf, 1 + paramLength);
            buf.write(b.bearerDescription.bearerType);
            if (parameters != null) {
                buf.write(parameters, 0, paramLength);
            }
        }
        writeTag(buf, ComprehensionTlvTag.BUFFER_SIZE);
        buf.write(2);
        // Big-endian in two bytes: 1024 gives B9 02 04 00.
        buf.write(b.bufferSize >> 8);
        buf.write(b.bufferSize);
        mObjects = buf.toByteArray();
    }

    @Override
    public void format(ByteArrayOutputStream buf) {
        buf.write(mObjects, 0, mObjects.length);
    }
}
