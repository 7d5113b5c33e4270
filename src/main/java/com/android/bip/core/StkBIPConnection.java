package com.android.bip.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * A BIP channel: its id, the UICC/terminal interface it was opened with and its bearer.
 */
public abstract class StkBIPConnection {
    int channelId;
    TransportLevel uiccTerminalIface;
    int bearerType;
    int bufferSize;
    /**
     * Channel status cause: 0 none, 5 link dropped.
     */
    int linkStateCause = 0;
    BearerDescription bearerDescription;

    StkBIPConnection(int bearerType, int bufferSize, TransportLevel uiccTerminalIface) {
        this.bearerType = bearerType;
        this.bufferSize = bufferSize;
        this.uiccTerminalIface = uiccTerminalIface;
    }

    void setBearerDescription(BearerDescription bearerDescription) {
        this.bearerDescription = bearerDescription;
    }

    /**
     * Closes a socket or stream, if there is one, ignoring the error of a socket closing twice.
     */
    static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            CatLog.d("StkBIPConnection", "close: " + e.getMessage());
        }
    }
}
