package com.android.bip.ril;

/**
 * The data of a card file read, as the IMSI_M read reports it.
 */
public class IccIoResult {
    public byte[] payload;

    public IccIoResult(byte[] payload) {
        this.payload = payload;
    }
}
