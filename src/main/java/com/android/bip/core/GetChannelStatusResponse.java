package com.android.bip.core;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

/**
 * GET CHANNEL STATUS response: one channel status object per open channel, or B8 02 00 00 when no
 * channel is open. The channels are read when the response is built.
 */
public class GetChannelStatusResponse extends ResponseData {
    private final byte[] mObjects;

    public GetChannelStatusResponse(Iterator<StkBIPConnection> connections, boolean[] channelIds) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while (connections.hasNext()) {
            StkBIPConnection b = connections.next();
            if (channelIds[b.channelId - 1]) {
                writeChannelStatus(buf, b);
            }
        }
        if (buf.size() == 0) {
            writeTag(buf, ComprehensionTlvTag.CHANNEL_STATUS);
            buf.write(2);
            buf.write(0);
            buf.write(0);
        }
        mObjects = buf.toByteArray();
    }

    @Override
    public void format(ByteArrayOutputStream buf) {
        buf.write(mObjects, 0, mObjects.length);
    }
}
