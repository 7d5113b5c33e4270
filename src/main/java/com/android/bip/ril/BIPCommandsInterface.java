package com.android.bip.ril;

import android.os.Handler;
import android.os.Message;

/**
 * The modem and card side that the toolkit service talks to: IMSI_M reads, OTA status, dialling,
 * terminal responses and envelopes. The host hands an implementation to CatService.
 */
public interface BIPCommandsInterface {
    void registerForIMSIMData(Handler h, int what, Object obj);

    void registerForCdmaOtaStatusChange(Handler h, int what, Object obj);

    void unregisterForCdmaOtaStatusChange(Handler h);

    void dial(String address, int clirMode, Message result);

    /**
     * @param contents terminal response as a hex string
     */
    void sendTerminalResponse(String contents, Message response);

    /**
     * @param contents envelope as a hex string
     */
    void sendEnvelope(String contents, Message response);
}
