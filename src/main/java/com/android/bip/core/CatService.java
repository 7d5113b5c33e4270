/*
 * Takes decoded proactive commands, records each as the current one, and dispatches it by type.
 * The BIP commands go to StkBIPManager, while SET UP EVENT LIST and REFRESH are answered here.
 * Terminal responses and envelopes come back as handler messages and are encoded on this handler's
 * looper. Each is written as hex bytes to the command interface, and mBIPCurrntCmd is cleared once
 * a terminal response goes out.
 */
package com.android.bip.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.bip.ril.BIPCommandsInterface;
import com.android.internal.telephony.uicc.IccUtils;

import java.io.ByteArrayOutputStream;

/**
 * The card toolkit service: takes the decoded proactive commands from the host, hands the BIP
 * ones to StkBIPManager, and encodes and sends the terminal responses and envelopes to the card.
 */
public class CatService extends Handler {
    /**
     * Message codes read by handleMessage: with 7 the obj is a StkBIPResponseMessage, and with 8
     * it is a StkEnvelopeMessage.
     */
    static final int MSG_ID_RESPONSE = 7;
    static final int MSG_ID_ENVELOPE = 8;
    /**
     * BER-TLV tag of an event download envelope.
     */
    private static final int BER_EVENT_DOWNLOAD_TAG = 0xD6;
    /**
     * Device identity bytes, written source first: a terminal response goes from the terminal
     * (0x82) to the UICC (0x81).
     */
    static final int DEV_ID_TERMINAL = 0x82;
    static final int DEV_ID_UICC = 0x81;

    /**
     * Set by a REFRESH command; StkBIPManager reads it on SIM state LOADED.
     */
    static boolean hasRefreshOccurred = false;
    /**
     * The command in progress, until its terminal response is sent.
     */
    CommandParams mBIPCurrntCmd = null;

    private final BIPCommandsInterface mCmdIf;
    final StkBIPManager mBIPManager;

    public CatService(Context context, BIPCommandsInterface cmdIf) {
        mCmdIf = cmdIf;
        mBIPManager = new StkBIPManager(context, this, cmdIf);
    }

    public void handleProactiveCommand(CommandParams cmdParams) {
        CatLog.d(this, "handleProactiveCommand " + cmdParams.getCommandType());
        // Set before dispatch. A type that fromInt cannot map gives null, and switching on a null
        // enum throws NullPointerException.
        mBIPCurrntCmd = cmdParams;
        switch (cmdParams.getCommandType()) {
            case OPEN_CHANNEL:
                mBIPManager.handleOpenChannel((OpenChannelParams) cmdParams);
                break;
            case CLOSE_CHANNEL:
                mBIPManager.handleCloseChannel((CloseChannelParams) cmdParams);
                break;
            case SEND_DATA:
                mBIPManager.handleSendData((SendDataParams) cmdParams);
                break;
            case RECEIVE_DATA:
                mBIPManager.handleReceiveData((ReceiveDataParams) cmdParams);
                break;
            case GET_CHANNEL_STATUS:
                mBIPManager.getChannelStatus(cmdParams);
                break;
            case SET_UP_EVENT_LIST:
                int[] events = ((SetEventListParams) cmdParams).mEventList;
                // Each flag is true only when the new list holds that event, so a list without it
                // turns monitoring off.
                mBIPManager.monitorDataDownloadEvent =
                        listed(events, STKEventList.EVENT_DOWNLOAD_DATA_AVAILABLE);
                mBIPManager.monitorChannelStatusEvent =
                        listed(events, STKEventList.EVENT_DOWNLOAD_CHANNEL_STATUS);
                respondOk(cmdParams);
                break;
            case REFRESH:
                // Static, so it is shared by every CatService instance.
                hasRefreshOccurred = true;
                respondOk(cmdParams);
                break;
        }
    }

    private static boolean listed(int[] events, STKEventList event) {
        for (int e : events) {
            if (e == event.value()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posted rather than sent at once, so the response goes out only when this handler's looper
     * runs. It carries result OK with no additional info and no data.
     */
    private void respondOk(CommandParams cmdParams) {
        StkBIPResponseMessage resp = new StkBIPResponseMessage();
        resp.mCmdDet = cmdParams.cmdDet;
        resp.resCode = ResultCode.OK;
        obtainMessage(MSG_ID_RESPONSE, resp).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ID_RESPONSE:
                sendTerminalResponse((StkBIPResponseMessage) msg.obj);
                break;
            case MSG_ID_ENVELOPE:
                sendEnvelope((StkEnvelopeMessage) msg.obj);
                break;
            default:
                CatLog.d(this, "handleMessage: unknown message " + msg.what);
                break;
        }
    }

    /**
     * Layout, e.g. for command 4, type 0x44, qualifier 0 with result OK: 81 03 04 44 00, then 82
     * 02 82 81, then 83 01 00, then any response data. With additional info the RESULT length
     * becomes 2 and the info byte follows the code.
     */
    private void sendTerminalResponse(StkBIPResponseMessage resp) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CommandDetails cmdDet = resp.mCmdDet;
        ResponseData.writeTag(buf, ComprehensionTlvTag.COMMAND_DETAILS);
        buf.write(3);
        buf.write(cmdDet.commandNumber);
        buf.write(cmdDet.typeOfCommand);
        buf.write(cmdDet.commandQualifier);
        writeDeviceIdentities(buf, DEV_ID_TERMINAL, DEV_ID_UICC);
        ResponseData.writeTag(buf, ComprehensionTlvTag.RESULT);
        buf.write(resp.hasAdditionalInfo ? 2 : 1);
        buf.write(resp.resCode.value());
        if (resp.hasAdditionalInfo) {
            buf.write(resp.AdditionalInfo);
        }
        if (resp.data != null) {
            resp.data.format(buf);
        }
        String hex = IccUtils.bytesToHexString(buf.toByteArray());
        CatLog.d(this, "terminal response: " + hex);
        mCmdIf.sendTerminalResponse(hex, null);
        mBIPCurrntCmd = null;
    }

    /**
     * The event list, device identities and additional info are built first, so their total size
     * is known before the D6 tag and length. A 9-byte body gives D6 09 followed by the body.
     */
    private void sendEnvelope(StkEnvelopeMessage env) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ResponseData.writeTag(body, ComprehensionTlvTag.EVENT_LIST);
        body.write(1);
        body.write(env.event);
        writeDeviceIdentities(body, env.sourceId, env.destinationId);
        body.write(env.additionalInfo, 0, env.additionalInfo.length);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(BER_EVENT_DOWNLOAD_TAG);
        // Lengths over 127 get the 81 prefix.
        ResponseData.writeLength(buf, body.size());
        buf.write(body.toByteArray(), 0, body.size());
        String hex = IccUtils.bytesToHexString(buf.toByteArray());
        CatLog.d(this, "envelope: " + hex);
        mCmdIf.sendEnvelope(hex, null);
    }

    private static void writeDeviceIdentities(ByteArrayOutputStream buf, int source,
                                              int destination) {
        ResponseData.writeTag(buf, ComprehensionTlvTag.DEVICE_IDENTITIES);
        buf.write(2);
        buf.write(source);
        buf.write(destination);
    }
}
