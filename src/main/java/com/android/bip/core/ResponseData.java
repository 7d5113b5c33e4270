package com.android.bip.core;

import java.io.ByteArrayOutputStream;

/**
 * The command-specific objects that follow the RESULT object of a terminal response.
 */
public abstract class ResponseData {
    public abstract void format(ByteArrayOutputStream buf);

    /**
     * Writes the tag of a comprehension-required object.
     */
    static void writeTag(ByteArrayOutputStream buf, ComprehensionTlvTag tag) {
        buf.write(tag.value() | 0x80);
    }

    /**
     * Writes a BER-TLV length; lengths over 127 take the form 81 len.
     */
    static void writeLength(ByteArrayOutputStream buf, int length) {
        if (length > 0x7F) {
            buf.write(0x81);
        }
        buf.write(length);
    }

    /**
     * Writes the CHANNEL STATUS object of a channel: channel id in bits 0-2, a server's link state
     * in bits 6-7, bit 7 for a client whose link is up; then the link state cause.
     */
    static void writeChannelStatus(ByteArrayOutputStream buf, StkBIPConnection b) {
        int status = b.channelId & 0x07;
        if (b.uiccTerminalIface.isServer()) {
            status |= ((StkBIPServerConnection) b).linkState << 6;
        } else if (((StkBIPClientConnection) b).isLinkEstablished) {
            status |= 0x80;
        }
        writeTag(buf, ComprehensionTlvTag.CHANNEL_STATUS);
        buf.write(2);
        buf.write(status);
        buf.write(b.linkStateCause);
    }
}
