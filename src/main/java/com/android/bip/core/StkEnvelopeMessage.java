package com.android.bip.core;

/**
 * An event download envelope that CatService encodes and sends to the card.
 */
public class StkEnvelopeMessage {
    int event;
    int sourceId;
    int destinationId;
    byte[] additionalInfo;

    public StkEnvelopeMessage(int event, int sourceId, int destinationId, byte[] additionalInfo) {
        this.event = event;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.additionalInfo = additionalInfo;
    }
}
