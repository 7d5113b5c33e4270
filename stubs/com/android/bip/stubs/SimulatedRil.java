/*
 * Stand-in for the modem and the card (the radio interface layer): it keeps what the toolkit
 * service sends and lets a host or test report IMSI_M reads and OTA status as the modem would.
 */
package com.android.bip.stubs;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;

import com.android.bip.ril.BIPCommandsInterface;
import com.android.bip.ril.IccIoResult;

import java.util.ArrayList;
import java.util.List;

public class SimulatedRil implements BIPCommandsInterface {
    /**
     * Terminal responses and envelopes sent to the card, as hex strings, and numbers dialled.
     */
    public final List<String> terminalResponses = new ArrayList<String>();
    public final List<String> envelopes = new ArrayList<String>();
    public final List<String> dialled = new ArrayList<String>();
    /**
     * When set, dial fails as the modem refusing the call.
     */
    public boolean dialFails = false;

    private Message mImsiMRegistrant;
    private Message mOtaStatusRegistrant;

    @Override
    public void registerForIMSIMData(Handler h, int what, Object obj) {
        mImsiMRegistrant = Message.obtain(h, what, obj);
    }

    @Override
    public void registerForCdmaOtaStatusChange(Handler h, int what, Object obj) {
        mOtaStatusRegistrant = Message.obtain(h, what, obj);
    }

    @Override
    public void unregisterForCdmaOtaStatusChange(Handler h) {
        if (mOtaStatusRegistrant != null && mOtaStatusRegistrant.getTarget() == h) {
            mOtaStatusRegistrant = null;
        }
    }

    @Override
    public void dial(String address, int clirMode, Message result) {
        if (dialFails) {
            throw new IllegalStateException("dial " + address + " refused");
        }
        dialled.add(address);
    }

    @Override
    public void sendTerminalResponse(String contents, Message response) {
        terminalResponses.add(contents);
    }

    @Override
    public void sendEnvelope(String contents, Message response) {
        envelopes.add(contents);
    }

    /**
     * Reports an IMSI_M read to the registered handler: its data, or the exception of a failed read.
     */
    public void notifyImsiMData(byte[] payload, Throwable exception) {
        notify(mImsiMRegistrant, new IccIoResult(payload), exception);
    }

    /**
     * Reports an OTA status change to the registered handler.
     */
    public void notifyOtaStatus(int status) {
        notify(mOtaStatusRegistrant, new int[] {status}, null);
    }

    private static void notify(Message registrant, Object result, Throwable exception) {
        if (registrant == null) {
            return;
        }
        Message msg = Message.obtain(registrant);
        msg.obj = new AsyncResult(registrant.obj, result, exception);
        msg.sendToTarget();
    }
}
