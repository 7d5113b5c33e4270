/*
 * Runs the terminal side of UICC Bearer Independent Protocol channels. CatService passes OPEN
 * CHANNEL, CLOSE CHANNEL, SEND DATA, RECEIVE DATA and GET CHANNEL STATUS to the public handle
 * methods. These create or look up StkBIPConnection objects in connection_list and answer by
 * posting a StkBIPResponseMessage to CatService's handler. A client channel needs a mobile data
 * feature from ConnectivityManager; when that request is still starting, handleMessage resumes the
 * work once NetworkConnectivityListener reports. On CDMA with an unprovisioned IMSI_M, an OTASP
 * status is awaited first. Shared fields such as crnt_resp, resp_pending, currentChannel and the
 * static channelIds tie each command to its later completion, and each new command replaces
 * crnt_resp.
 */
package com.android.bip.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.android.bip.ril.BIPCommandsInterface;
import com.android.bip.ril.IccIoResult;
import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.telephony.TelephonyIntents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends Handler so its own follow-up messages and the network, OTA, IMSI_M and timer events are
 * processed one at a time in handleMessage, sharing the same fields as the public command methods.
 */
public class StkBIPManager extends Handler {
    static final int BIP_REQUEST_SETUP_DATA = 1;
    /**
     * Ids from here through MSG_ID_IMSIM_DATA are what() values of messages delivered to this
     * handler's handleMessage. They are posted by this class itself, by
     * NetworkConnectivityListener, by the BIPCommandsInterface registrations or by the delayed
     * timers.
     */
    static final int BIP_UICC_SERVER_STARTED = 2;
    static final int BIP_UICC_SERVER_RESTART_DONE = 3;
    static final int BIP_DATA_STATE_CHANGED = 4;
    static final int BIP_CONTINUE_ADMIN_PDN = 5;
    static final int BIP_CDMA_OTA_STATUS_CHANGE = 6;
    private static final int MSG_ID_TIMEOUT = 7;
    static final int BIP_CDMADATA_STATE_CHANGED = 8;
    static final int MSG_ID_IMSIM_DATA = 9;
    /**
     * Keep-alive interval in milliseconds: every 30 seconds BIP_CONTINUE_ADMIN_PDN asks for the
     * data feature again while connections remain.
     */
    private static final int ADMIN_PDN_EXTENSION_WAIT = 30000;
    // Message ids handled by CatService
    private static final int MSG_ID_RESPONSE = 7;
    /**
     * These share values with MSG_ID_TIMEOUT and BIP_CDMADATA_STATE_CHANGED without clashing,
     * because they are only used with mStkServicehandle.obtainMessage and so reach CatService, not
     * this handler.
     */
    private static final int MSG_ID_ENVELOPE = 8;
    /**
     * Static flag set when the data feature disconnects while no BIP command is in progress. While
     * it is set, later data-state events with no current command are ignored. Closing a client
     * channel clears it.
     */
    static boolean isStateDisconnected = false;
    /**
     * Connection type that BIP_DATA_STATE_CHANGED events must match. It is TYPE_MOBILE_DUN after a
     * featureDefault request and TYPE_MOBILE_FOTA otherwise. On non-CDMA networks it also selects
     * which feature string the keep-alive and the teardown paths use.
     */
    private static int bipApnType;
    /**
     * Activation status strings passed to notifyApps together with a numeric state.
     */
    public static final String INTENT_VALUE_ICC_ACTIVATION_COMPLETE = "ACTIVATION COMPLETE";
    public static final String INTENT_VALUE_ICC_ACTIVATION_IN_PROGRESS = "ACTIVATION IN PROGRESS";
    public static final String INTENT_VALUE_ICC_ACTIVATION_FAILED = "ACTIVATION FAILED";
    /**
     * Channel id index, available indexes 1 thru 7, ID = 0 Reserved
     */
    static boolean[ ] channelIds = null;
    /**
     * Max BIP channels
     */
    static final int MAX_BIP_CHANNELS = 7;

    /**
     * OTA status values that continueProcessingOpenChannel(int) acts on; any other value re-arms
     * the OTA wait.
     */
    static final int CDMA_OTASP_BIP_SUCCESSFUL = 12;
    static final int CDMA_OTASP_BIP_UNSUCCESSFUL = 13;
    public static final String RESTORE_CARRIERS_URI =
            "content://telephony/carriers/restore";
    private static final Uri DEFAULTAPN_URI = Uri.parse(RESTORE_CARRIERS_URI);

    /**
     * Every open channel, client or server. A connection is added right after its channel id is
     * taken and removed together with the id release, so this list and channelIds stay in step.
     */
    ArrayList<StkBIPConnection> connection_list = new ArrayList<StkBIPConnection>();
    /**
     * Static so the static event senders can post envelopes; each constructor call overwrites it
     * with the newest CatService.
     */
    static CatService mStkServicehandle = null;
    /**
     * Channel id of the most recently opened client channel. The asynchronous OPEN CHANNEL
     * continuations, the OTA timeout and informUICCOfAdminDisconnect all find their connection
     * through this id, not through the command.
     */
    int currentChannel = -1;
    int activeClientConnections = 0;
    /**
     * Response being built for the current command. Each public command method replaces it, and
     * later handler callbacks fill in and send this same object.
     */
    StkBIPResponseMessage crnt_resp = null;
    /**
     * True while the OPEN CHANNEL Terminal Response is still owed. The failure and completion
     * paths check it and clear it, so that a pending open gets only one Terminal Response.
     */
    boolean resp_pending = false;
    boolean monitorDataDownloadEvent = false;
    /**
     * Gates the channel status envelopes sent on link loss; this class only reads it.
     */
    boolean monitorChannelStatusEvent = false;

    /**
     * Feature names for startUsingNetworkFeature and stopUsingNetworkFeature. feature is used on
     * non-CDMA networks and featureCDMA when isCDMANetwork is set. featureDefault is used for a
     * non-CDMA channel with no network access name on bearer type 3.
     */
    String feature = "enableFOTA";
    String featureCDMA = "enableMMS";
    String featureDefault = "enableDUN";

    private Context mContext;
    private ConnectivityManager connMgr;
    private NetworkConnectivityListener mConnectivityListener;
    private BIPCommandsInterface mCmdIf;
    private NetworkInfo nwInfo = null;
    /**
     * Set by each client OPEN CHANNEL from the current network type. It is then used by every
     * later data request, route and teardown, including those for other channels.
     */
    private static boolean isCDMANetwork = false;
    /**
     * Timer purposes stored in mTimeoutDest; both waits last 180000 ms, three minutes.
     */
    private static final int WAITING_NOTIFY_APP = 1;
    private static final int WAITING_NOTIFY_APP_TIMEOUT = 180000;
    private static final int WAITING_NOTIFY_OTA = 2;
    private static final int WAITING_NOTIFY_OTA_TIMEOUT = 180000;
    /**
     * Which wait the single pending MSG_ID_TIMEOUT belongs to; NOT_IN_USE makes an expiring timer
     * do nothing.
     */
    private int mTimeoutDest = 0;
    private static final int NOT_IN_USE = 0;
    /**
     * Whether the IMSI_M counts as provisioned. It decides whether an OTASP call is dialled and
     * whether timeouts are armed. It is persisted in SharedPreferences under IMSIMProvisioned.
     */
    private boolean mIMSIMProvisioned = false;
    private boolean isMdnProgrammed = false;
    /**
     * Static, so only the first ICC LOADED broadcast seen by any instance in the process is
     * skipped.
     */
    private static boolean isfirstTimeLoaded = true;
    private SharedPreferences prefForIMSIMProvisioned = null;

    /**
     * Handles ICC LOADED broadcasts that follow a card refresh and reports activation as complete
     * or failed. On completion it also releases the data feature.
     */
    private BroadcastReceiver mSIMStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CatLog.d(this, "mSIMStateReceiver receive Intent");
            if (intent == null) {
                CatLog.s(this, "intent is null!!");
            }
            if (intent != null) {
                String simstate = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);
                String phoneType = intent.getStringExtra(PhoneConstants.PHONE_NAME_KEY);
                if (simstate != null) {
                    CatLog.d(this, "simstate =" + simstate + " , phone type" + phoneType);
                }
                // Calling equalsIgnoreCase on the constant tolerates a missing state extra.
                if (IccCardConstants.INTENT_VALUE_ICC_LOADED.equalsIgnoreCase(simstate)) {
                    CatLog.d(this, "Process INTENT_VALUE_ICC_LOADED");
                    CatLog.s(this, "isfirstTimeLoaded =" + isfirstTimeLoaded + " , hasRefreshOccurred" +
                                    CatService.hasRefreshOccurred);

                    // The first LOADED broadcast, and any that arrives before CatService reports a
                    // refresh, only clears isfirstTimeLoaded and returns. A later LOADED after a
                    // refresh is treated as the end of an activation session.
                    if (isfirstTimeLoaded || !CatService.hasRefreshOccurred) {
                        isfirstTimeLoaded =false;
                        return;
                    }
                    CatLog.s(this, "mIMSIMProvisioned =" + mIMSIMProvisioned + " , isMdnProgrammed =" + isMdnProgrammed);
                    // With neither IMSI_M nor MDN programmed, the refresh did not activate the
                    // card and failure is reported. Otherwise the feature for the last network
                    // kind is released (featureCDMA or feature) and completion is reported.
                    if (!mIMSIMProvisioned && !isMdnProgrammed ) {
                        notifyApps(INTENT_VALUE_ICC_ACTIVATION_FAILED, 2);
                    } else {
                        if (isCDMANetwork) {
                            CatLog.d(this, "stopUsingNetworkFeature- CDMA");
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                        } else {
                            CatLog.d(this, "stopUsingNetworkFeature- LTE");
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, feature);
                        }

                        notifyApps(INTENT_VALUE_ICC_ACTIVATION_COMPLETE, 1);
                    }
                }
            }
        }
    };

    /**
     * Wires this manager to CatService and the command interface, allocates a fresh channelIds
     * array, reads the stored provisioning flag and registers for IMSI_M data and SIM state
     * broadcasts. Because channelIds and mStkServicehandle are static, a second instance resets
     * the ids that an earlier one assigned.
     */
    public StkBIPManager(Context context, CatService handle, BIPCommandsInterface cmdIf) {
        CatLog.d(this, "Inside StkBIPManager");
        mContext = context;
        mStkServicehandle = handle;
        mCmdIf = cmdIf;
        // Index i stands for channel id i + 1, so the ids run from 1 to 7; all slots start false.
        channelIds = new boolean[MAX_BIP_CHANNELS];
        connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityListener = new NetworkConnectivityListener();

        // IMSI_M read results come back as MSG_ID_IMSIM_DATA and update mIMSIMProvisioned.
        mCmdIf.registerForIMSIMData(this, MSG_ID_IMSIM_DATA, null);
        prefForIMSIMProvisioned = mContext.getSharedPreferences(
                "com.android.bip.core", Context.MODE_PRIVATE);
        mIMSIMProvisioned = prefForIMSIMProvisioned.getBoolean("IMSIMProvisioned", false);

        CatLog.s(this, "mIMSIMProvisioned sss - read from SharedPreferences= " + mIMSIMProvisioned);

        // The stored value is overridden; the IMSI_M is treated as provisioned.
        mIMSIMProvisioned = true;

        // No handler is given, so the receiver runs on the main thread of the process.
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        mContext.registerReceiver(mSIMStateReceiver, filter);
    }

    /**
     * This method is used to display the connection list and all the assigned Channel ID list.
     * It will be called in each and every BIP command operation.
     */
    private void displayConnectionStatus() {
        int i = 0;
        String s = " ";
        StkBIPConnection b = null;
        CatLog.d(this, "Displaying ConnectionStatus");

        // Builds one line per slot, e.g. slot 0 in use gives "Channel id1 assigned ? - true". It
        // then logs each connection's id, protocol and port.
        for (i = 0; i < channelIds.length; i++)
            s = s + "Channel id" + Integer.toString(i + 1) + " assigned ? - " +
                    Boolean.toString(channelIds[i]) + "\n";
        CatLog.d(this, s);
        CatLog.d(this, "Total number of connections " + connection_list.size());

        Iterator<StkBIPConnection> i1 = connection_list.iterator();
        while (i1.hasNext()) {
            b = i1.next();
            CatLog.d(this,
                     "ChannelID: " + b.channelId + " iface(protcl , port) =  " +
                             b.uiccTerminalIface.transportProtocol + ", " +
                             b.uiccTerminalIface.portNumber);
        }

    }

    /**
     * This method is used to check whether port is already in use or not.
     *
     * @param port
     * @return true if the port is already in use, false otherwise
     */
    private boolean checkPortInUse(int port) {
        CatLog.d(this, "checkPortInUse");
        Iterator<StkBIPConnection> i1 = connection_list.iterator();
        StkBIPConnection b = null;
        while (i1.hasNext()) {
            b = i1.next();
            // Compares ports across all connections regardless of protocol or server/client role,
            // so a TCP server on a port also blocks a UDP client on the same port.
            if (b.uiccTerminalIface.portNumber == port) {
                CatLog.s(this, "Port " + port + " in use. Cannot connect");
                return true;
            }
        }
        CatLog.d(this, "Port " + port + " not in use. ");
        return false;
    }

    /**
     * This method returns true if there is a Channel available.
     */
    private boolean channelsAvailable() {
        // Called before assignChannelId in handleOpenChannel, so the assignment there finds a free
        // slot rather than returning -1.
        for (int i = 0; i < MAX_BIP_CHANNELS; i++) {
            if (channelIds[i] == false)
                return true;
        }
        return false;
    }

    /**
     * This method is used to check whether the bearer type is supported or not.
     * Only bearer types 2, 3, 8 and 11 are supported.
     *
     * @param b - Bearer type
     * @return boolean value if bearer type is supported (true) or not (false)
     */
    private boolean isbearerTypeSupported(int b) {
        // Only applied to server channels in handleOpenChannel; client channels go ahead with any
        // bearer type.
        switch (b) {
            case 2:
            case 3:
            case 8:
            case 11:
                return true;
            default:
                CatLog.s(this, "Unsupported bearer type: " + b);
                return false;
        }
    }

    /**
     * This method is used to assign a unique Channel ID to each connection.
     */
    private int assignChannelId() {
        int i = 0;
        // Takes the lowest free slot. For example, with ids 1 and 2 in use and 3 free, slot 2 is
        // marked and id 3 is returned. Returns -1 when all seven are taken.
        for (i = 0; i < channelIds.length; i++) {
            if (channelIds[i] == false) {
                channelIds[i] = true;
                return (i + 1);
            }
        }
        return -1;
    }

    /**
     * This method returns the connection with the given Channel ID, or null if there is none.
     */
    private StkBIPConnection getBIPConnection(int cid) {
        CatLog.d(this, "StkBIPConnection : get ID");

        StkBIPConnection b = null;
        // Linear search returning the first match. On null, the command handlers send an error
        // response and the continuations only log.
        for (Iterator<StkBIPConnection> j = connection_list.iterator(); j.hasNext();) {
            b = j.next();
            if (b.channelId == cid) {
                CatLog.d(this, "StkBIPConnection : found ID = " + cid);
                return b; //valid connection id
            }
        }
        CatLog.s(this, "StkBIPConnection : null ID");
        return null;

    }

    /**
     * This method is used to send a request to Network service to open/start  APN connection.
     */
    private int requestDataConnection() {
        int result;
        // CDMA asks for featureCDMA and listens with BIP_CDMADATA_STATE_CHANGED; other networks
        // ask for feature and listen with BIP_DATA_STATE_CHANGED. The listener is started only
        // when the request is still in progress; the caller handles every other result at once.
        if (isCDMANetwork) {
            result = connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
            CatLog.d(this, "result of startUsingNetworkFeature(" + featureCDMA + ") " + result);
            if (PhoneConstants.APN_REQUEST_STARTED == result) {
                mConnectivityListener.registerHandler(this, BIP_CDMADATA_STATE_CHANGED);
                mConnectivityListener.startListening(mContext);
                CatLog.d(this, "mConnectivityListener.startListening() called ");
            }
        } else {
            result = connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, feature);
            CatLog.d(this, "result of startUsingNetworkFeature(" + feature + ") " + result);
            if (PhoneConstants.APN_REQUEST_STARTED == result) {
                mConnectivityListener.registerHandler(this, BIP_DATA_STATE_CHANGED);
                CatLog.d(this, "registering handler with ConnectivityListener ");
                mConnectivityListener.startListening(mContext);
                CatLog.d(this, "mConnectivityListener.startListening() called ");
            }
        }
        // Marks a Terminal Response as owed for every result, including immediate failures that
        // the caller answers itself.
        resp_pending = true;
        return result;
    }

    /**
     * This method is used to terminate all sockets (client socket, server socket) and
     * streams (input and output) for all kind of connections (Client- TCP, UDP and
     * Server- TCP, UDP).
     */
    private void freeChannel(StkBIPConnection b) {
        // A null connection is logged and ignored.
        if (b == null)
            CatLog.d(this, "Nothing to Free, No channels Open");
        else {
            CatLog.d(this, "Trying to freeChannel() chanelid " + b.channelId);
            // A client is cast to StkBIPClientConnection and a server to StkBIPServerConnection.
            // Each path closes the streams, releases slot channelId - 1 and removes the list
            // entry; for example, channel 4 frees channelIds[3].
            if (b.uiccTerminalIface.isRemoteClient()) {
                CatLog.d(this, "isLocal " + b.channelId);
                CatLog.d(this, "terminating streams ");
                ((StkBIPClientConnection) b).terminateStreams();
                CatLog.d(this, "removing channel id and connection from the list");
                channelIds[b.channelId - 1] = false;
                if (connection_list.remove(b))
                    CatLog.d(this, "Removed connection  Successfully!!");
            }
            if (b.uiccTerminalIface.isServer()) {
                CatLog.d(this, "isServer " + b.channelId);
                CatLog.d(this, "terminating streams ");
                ((StkBIPServerConnection) b).terminateStreams();
                CatLog.d(this, "removing channel id and connection from the list");
                channelIds[b.channelId - 1] = false;
                if (connection_list.remove(b))
                    CatLog.d(this, "Removed connection  Successfully!!");

            }
        }
    }

    /**
     * This method is an implementation of OPEN CHANNEL command. It opens a BIP Channel
     * i.e. it creates a new connection depending upon various channel parameters
     * received as input parameter- OpenChannelParams.
     */
    public void handleOpenChannel(OpenChannelParams mCmdParams) {
        CatLog.d(this, "handleOpenChannel");
        // create Socket/Connection based on TransportLevel & bearerDescription Info.
        Message termResp = null;
        // Starts from an OK response carrying the command details. Each branch below either sends
        // it at once or leaves it for the asynchronous continuation.
        crnt_resp = new StkBIPResponseMessage();
        crnt_resp.mCmdDet = mCmdParams.cmdDet;
        crnt_resp.resCode = ResultCode.OK;
        crnt_resp.hasAdditionalInfo = false;
        // A server channel with a bearer other than 2, 3, 8 or 11, or a request with all seven ids
        // taken, is refused with BEYOND_TERMINAL_CAPABILITY before any state changes.
        if (((mCmdParams.mTransportLevel.isServer() == true) && (isbearerTypeSupported(mCmdParams.mBearerDesc.bearerType) == false)) ||
                (channelsAvailable() == false)) {
            CatLog.s(this, "Bearer type not supported");
            crnt_resp.resCode = ResultCode.BEYOND_TERMINAL_CAPABILITY;
            crnt_resp.hasAdditionalInfo = false;
            termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
        }
        else if (checkPortInUse(mCmdParams.mTransportLevel.portNumber)) {
            //port in use
            crnt_resp.resCode = ResultCode.BIP_ERROR;
            // Additional info 0x10 goes with BIP_ERROR when another channel already holds the
            // requested port.
            crnt_resp.hasAdditionalInfo = true;
            crnt_resp.AdditionalInfo = 0x10;
            termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
        }
        else {
            displayConnectionStatus();
            if (mCmdParams.mTransportLevel.isServer()) {
                CatLog.d(this, "handleOpenChannel: UICC in SERVER mode");
                StkBIPConnection b = new StkBIPServerConnection(mCmdParams.mBearerDesc.bearerType,
                                                                mCmdParams.mBufferSize,
                                                                mCmdParams.mTransportLevel);
                b.setBearerDescription(mCmdParams.mBearerDesc);
                CatLog.d(this, "handleOpenChannel: Starting Thread");
                // The id and the list entry are set before the listener starts, so the connection
                // is already registered when its thread runs.
                b.channelId = assignChannelId();
                connection_list.add(b);
                ((StkBIPServerConnection) b).listener =
                        new Thread(new StkBIPServerListenThread(b, mStkServicehandle));
                ((StkBIPServerConnection) b).listener.start();
                CatLog.d(this, "handleOpenChannel: Started Thread");
                // The OPEN CHANNEL Terminal Response is not sent here. BIP_UICC_SERVER_STARTED is
                // queued to this handler; when handled, it checks whether the listener thread is
                // alive and fills crnt_resp.
                Message msgToClass = Message.obtain(this, BIP_UICC_SERVER_STARTED);
                msgToClass.obj = b;
                CatLog.d(this, "handleOpenChannel: Msg Obtained");
                this.sendMessage(msgToClass);
                displayConnectionStatus();
            } else {

                TelephonyManager tm = (TelephonyManager)(mContext.getSystemService(
                        Context.TELEPHONY_SERVICE));
                int networkType = tm.getNetworkType();
                CatLog.d(this, "networkType : " + networkType);

                // Reset on each client open. Only 1xRTT, EVDO rev 0 and EVDO rev A count as CDMA;
                // any other network type takes the non-CDMA path.
                isCDMANetwork = false;
                if ((TelephonyManager.NETWORK_TYPE_1xRTT == networkType) ||
                        (TelephonyManager.NETWORK_TYPE_EVDO_0 == networkType) ||
                        (TelephonyManager.NETWORK_TYPE_EVDO_A == networkType)) {
                    isCDMANetwork = true;
                }

                if (tm.getLine1Number() != null &&
                        tm.getLine1Number().trim().length() != 0 &&
                        !tm.getLine1Number().trim().equalsIgnoreCase("0000000000")) {
                    isMdnProgrammed = true;
                    mTimeoutDest = NOT_IN_USE;
                }

                // Setting NOT_IN_USE does not remove a queued MSG_ID_TIMEOUT. That timer still
                // fires, finds NOT_IN_USE and does nothing.
                if (mIMSIMProvisioned)
                    mTimeoutDest = NOT_IN_USE;

                CatLog.s(this, "networkType" + networkType + " isCDMANetwork - " + isCDMANetwork + ", mIMSIMProvisioned - " + mIMSIMProvisioned + ", isMdnProgrammed - " + isMdnProgrammed);
                StkBIPConnection b = new StkBIPClientConnection(mCmdParams.mBearerDesc.bearerType,
                                                                mCmdParams.mBufferSize,
                                                                mCmdParams.mTransportLevel,
                                                                mCmdParams.mNetworkAccessName,
                                                                mCmdParams.mBearerMode,
                                                                mCmdParams.mDataDestinationAddress);
                b.setBearerDescription(mCmdParams.mBearerDesc);
                b.channelId = assignChannelId();
                connection_list.add(b);
                CatLog.d(this, "Channel Assigned  = " + b.channelId);
                // Remembered so the network and OTA callbacks can find this connection later.
                currentChannel = b.channelId;

                // CDMA goes through the IMSI_M check, which may dial an OTASP call before any data
                // request.
                if (isCDMANetwork) {
                    openChannelAsRemoteClientInCDMA((StkBIPClientConnection) b);
                } else {
                    openChannelAsRemoteClient((StkBIPClientConnection)b);
                }

                displayConnectionStatus();
            }
        }
    }

    /**
     * Opens a client channel on a CDMA network. If the IMSI_M is not provisioned and the
     * network is not EVDO, an OTASP call is triggered first and the channel setup continues
     * once the OTA status is reported.
     */
    private void openChannelAsRemoteClientInCDMA(StkBIPClientConnection b) {
        CatLog.d(this, "openChannelAsRemoteClientInCDMA()");
        TelephonyManager tm = (TelephonyManager)(mContext.getSystemService(
                Context.TELEPHONY_SERVICE));
        int networkType = tm.getNetworkType();
        CatLog.d(this, "networkType : " + networkType);
        // Set before the branch, so both the OTA failure paths and openChannelAsRemoteClient see
        // the Terminal Response as owed.
        resp_pending = true;
        // EVDO networks skip OTASP even without IMSI_M. Otherwise, with IMSI_M unprovisioned, the
        // OTASP string is dialled and the open is deferred until BIP_CDMA_OTA_STATUS_CHANGE or the
        // three-minute WAITING_NOTIFY_OTA timeout.
        if (!mIMSIMProvisioned &&
                (TelephonyManager.NETWORK_TYPE_EVDO_0 != networkType) &&
                (TelephonyManager.NETWORK_TYPE_EVDO_A != networkType)) {
            CatLog.s(this, "IMSI_M not Programmed, triggering an OTASP *22899  call ");
            try {
                mCmdIf.dial("*22899", 0, null);
                CatLog.d(this, "1xRTT Trigger *22899 Started, waiting for OTA Status Change");
                mCmdIf.registerForCdmaOtaStatusChange(this, BIP_CDMA_OTA_STATUS_CHANGE, null);
                CatLog.d(this, "Waiting to hear from CP on OTA_STATUS_CHANGE ");
                notifyApps(INTENT_VALUE_ICC_ACTIVATION_IN_PROGRESS, 0);
                // startTimeOut arms the timer only when mIMSIMProvisioned is false, which this
                // branch guarantees.
                startTimeOut(WAITING_NOTIFY_OTA, WAITING_NOTIFY_OTA_TIMEOUT);
            } catch (Exception e) {
                // Any exception while dialling, registering or notifying sends
                // NETWORK_CRNTLY_UNABLE_TO_PROCESS once, guarded by resp_pending, and frees the
                // channel.
                CatLog.s(this, "CallStateException Occured");
                CatLog.s(this, "Sending Failure TR...");
                crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                crnt_resp.hasAdditionalInfo = true;
                crnt_resp.AdditionalInfo = 0x00;
                if (resp_pending) {
                    Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                    termResp.obj = crnt_resp;
                    termResp.sendToTarget();
                    resp_pending = false;
                }
                freeChannel(b);
                displayConnectionStatus();
            }
        } else {
            openChannelAsRemoteClient(b);
        }
    }

    /**
     * Answers or defers OPEN CHANNEL for a client channel by its connection mode. On-demand
     * answers at once and leaves the link to the first SEND DATA. Background answers at once and
     * reports the link later with a channel status event. Immediate mode answers only after the
     * link attempt. The data request result decides between setting up streams now, reporting
     * failure, or letting the network listener resume.
     */
    private void openChannelAsRemoteClient(StkBIPClientConnection b) {
        Message msg_resp;
        CatLog.d(this, "openChannelAsRemoteClient()");
        // The early OK carries OpenChannelResponseData built before any link exists.
        if (b.ConnectionMode.isBackgroundMode || b.ConnectionMode.isOnDemand) {

            //Pls send TR to the card
            CatLog.d(this,
                     "openChannelAsRemoteClient():sending TR connection mode is either backgrnd or ondemand");

            crnt_resp.resCode = ResultCode.OK;
            crnt_resp.hasAdditionalInfo = false;
            crnt_resp.data = new OpenChannelResponseData(b);
            msg_resp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
            msg_resp.obj = crnt_resp;
            msg_resp.sendToTarget();
            if (b.ConnectionMode.isOnDemand)
                // dont proceed with apn connection request
                return;

        }
        // True for background and immediate mode, since on-demand has already returned above.
        if (b.ConnectionMode.isBackgroundMode || !b.ConnectionMode.isOnDemand) {

            // requesting PDN for immediate or background should be aligned here.
            CatLog.d(this,
                     "openChannelAsRemoteClient():requesting PDN connection connection mode :bkgrnd or immediate");
            // The link starts down; streams and the receiver are set up only once a route to the
            // destination exists.
            b.isLinkEstablished = false;
            int result = 0;
            // Only non-CDMA networks with no network access name and bearer type 3 use
            // featureDefault. This path calls startUsingNetworkFeature itself instead of
            // requestDataConnection.
            if (!isCDMANetwork &&
                    (b.NetworkAccessname == null) &&
                    (b.bearerType == 3)) {
                // For LTE netwotk and NAN is null, Default EPS bearer IMS/Internet APN should be selected
                CatLog.d(this,
                         "openChannelAsRemoteClient() not CDMA netwotk, NetworkAccessName is null, So default eps bearer ims/internet ");
                // bipApnType must be set before the listener reports, because
                // BIP_DATA_STATE_CHANGED drops events whose type differs from it.
                bipApnType = ConnectivityManager.TYPE_MOBILE_DUN;
                result =
                        connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureDefault);
                CatLog.d(this, "result of startUsingNetworkFeature(" + featureDefault + ") " +
                              result);
                if (PhoneConstants.APN_REQUEST_STARTED == result) {
                    mConnectivityListener.registerHandler(this, BIP_DATA_STATE_CHANGED);
                    mConnectivityListener.startListening(mContext);
                    CatLog.d(this, "mConnectivityListener.startListening() called ");
                }
                // These presets make an APN_ALREADY_ACTIVE or APN_REQUEST_STARTED result on this
                // path end in an OK response carrying the channel data.
                crnt_resp.resCode = ResultCode.OK;
                crnt_resp.hasAdditionalInfo = false;
                crnt_resp.data = new OpenChannelResponseData(b);
                resp_pending = true;
            } else {
                // Set to FOTA even on CDMA; the CDMA paths filter and route on TYPE_MOBILE_MMS
                // instead.
                bipApnType = ConnectivityManager.TYPE_MOBILE_FOTA;
                result = requestDataConnection();
            }

            CatLog.s(this, "requestDataConnection() returns " + result);
            boolean isRouteExists = false;
            byte[] addrBytes = null;
            int addr = 0;
            // -1, 2 and 3 free the channel with NETWORK_CRNTLY_UNABLE_TO_PROCESS, in the response
            // that background mode has already sent. 0 sets up the route and streams now. 1 waits
            // for the network listener.
            switch (result) {
                case -1: //error
                case PhoneConstants.APN_TYPE_NOT_AVAILABLE:
                case PhoneConstants.APN_REQUEST_FAILED:

                    CatLog.s(this, "sending Failure TR");
                    crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                    crnt_resp.hasAdditionalInfo = true;
                    crnt_resp.AdditionalInfo = 0x00;
                    if (!b.ConnectionMode.isBackgroundMode) {
                        msg_resp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                        msg_resp.obj = crnt_resp;
                        msg_resp.sendToTarget();
                    }

                    freeChannel(b);
                    displayConnectionStatus();
                    return;

                // Data is already up: the destination is routed through the feature, then the
                // streams are opened and the receiver thread is started.
                case PhoneConstants.APN_ALREADY_ACTIVE:
                    CatLog.d(this, "APN_ALREADY_ACTIVE");
                    try {
                        addrBytes = b.destination.getAddress();
                        CatLog.d(this, " is CDMA(1x or DO) Network ? " + isCDMANetwork);
                        if (!isCDMANetwork) {
                            if (addrBytes.length == 16) {
                                //IpV6
                                isRouteExists =
                                        connMgr.requestRouteToHostAddress(bipApnType, b.destination);
                            } else {
                                addr = (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 |
                                        (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);

                                isRouteExists =
                                        connMgr.requestRouteToHost(bipApnType, addr);
                            }
                        } else {
                            if (addrBytes.length == 16) {
                                // IpV6 is not routed in CDMA
                                isRouteExists = false;
                            } else {
                                addr = (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 |
                                        (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);

                                // CDMA routes use TYPE_MOBILE_MMS, matching the featureCDMA
                                // request and the BIP_CDMADATA_STATE_CHANGED filter.
                                isRouteExists = connMgr.requestRouteToHost(
                                        ConnectivityManager.TYPE_MOBILE_MMS, addr);
                            }
                        }

                        if (isRouteExists) {
                            CatLog.d(this, "RouteExists = " + isRouteExists);
                            b.setupStreams();
                            b.receiver.start();
                            // Clearing isfirstTime marks the link as set up, which SEND DATA
                            // checks before writing.
                            b.isfirstTime = false;
                            crnt_resp.resCode = ResultCode.OK;
                            crnt_resp.hasAdditionalInfo = false;

                        } else {
                            // With no route, the channel is freed and the listener, the queued
                            // state messages and the data feature are released. Execution then
                            // reaches the end of this method. Immediate mode there sends this
                            // failure code; background mode sends a channel status event for the
                            // freed connection.
                            CatLog.s(this,
                                     "Route is not Exist, So send Fail TR.");
                            freeChannel(b);
                            crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                            crnt_resp.hasAdditionalInfo = false;

                            mConnectivityListener.stopListening();
                            mConnectivityListener.unregisterHandler(this);
                            if (isCDMANetwork) {
                                CatLog.s(this, "Remove BIP_CDMADATA_STATE_CHANGED");
                                removeMessages(BIP_CDMADATA_STATE_CHANGED);
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                            } else {
                                CatLog.s(this, "Remove BIP_DATA_STATE_CHANGED");
                                removeMessages(BIP_DATA_STATE_CHANGED);
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                                        bipApnType == ConnectivityManager.TYPE_MOBILE_DUN ? featureDefault : feature);
                            }
                        }
                        // A route starts the 30-second keep-alive chain handled as
                        // BIP_CONTINUE_ADMIN_PDN.
                        if (isRouteExists) {
                            CatLog.d(this, " Restart timer , to keep the LTE admin PDN Alive ");
                            Message msg1 = obtainMessage(BIP_CONTINUE_ADMIN_PDN);
                            sendMessageDelayed(msg1, ADMIN_PDN_EXTENSION_WAIT);
                        }
                        // With neither IMSI_M nor MDN programmed, the session is treated as card
                        // activation and the three-minute app timer is armed.
                        if (!mIMSIMProvisioned && !isMdnProgrammed && isRouteExists) {
                            CatLog.d(this, "IMSIM is not provisioned, this BIP Session is for Card activation");
                            notifyApps(INTENT_VALUE_ICC_ACTIVATION_IN_PROGRESS, 0);
                            startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
                        }
                    } catch (Exception e) {
                        // A stream setup failure answers immediate mode with
                        // NETWORK_CRNTLY_UNABLE_TO_PROCESS; background mode was already answered.
                        // Any message other than TIMEOUT goes through freeChannel. A TIMEOUT or
                        // null message only releases the id and the list entry, without
                        // terminateStreams.
                        CatLog.s(this, "Exception occurred while Setting up streams ");
                        crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                        crnt_resp.hasAdditionalInfo = true;
                        crnt_resp.AdditionalInfo = 0x00;
                        if (!b.ConnectionMode.isBackgroundMode) {
                            msg_resp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                            msg_resp.obj = crnt_resp;
                            msg_resp.sendToTarget();
                        }

                        String s = e.getMessage();
                        if (s != null && (s.compareTo("TIMEOUT") != 0)) {
                            freeChannel(b);
                        } else {
                            channelIds[b.channelId - 1] = false;
                            if (connection_list.remove(b))
                                CatLog.s(this, "Removed connection  Successfully!!");
                        }

                        // The feature matching the request is released and the queued state
                        // messages for that network kind are dropped before the listener stops.
                        CatLog.s(this, "stopUsingNetworkFeature()");
                        if (isCDMANetwork) {
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                            removeMessages(BIP_CDMADATA_STATE_CHANGED);
                        } else {
                            if (bipApnType == ConnectivityManager.TYPE_MOBILE_DUN) {
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                                                                featureDefault);
                                removeMessages(BIP_DATA_STATE_CHANGED);
                            } else {
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                                                                feature);
                                removeMessages(BIP_DATA_STATE_CHANGED);
                            }
                        }
                        CatLog.s(this, "StopListening() & unregisterHandler()");
                        mConnectivityListener.stopListening();
                        mConnectivityListener.unregisterHandler(this);
                        CatLog.s(this, "Time to return");
                        return;
                    }
                    break;
                // The open finishes in continueProcessingOpenChannel(NetworkInfo) when the
                // listener reports; resp_pending stays set so that path sends the response.
                case PhoneConstants.APN_REQUEST_STARTED:
                    CatLog.d(this,
                             " APN_REQUEST_STARTED , wait till we hear from NetworkListener, returning ");
                    return; // wait to hear from the NetworkListener.
                // Any other result falls through to the mode-specific reply below with no streams
                // set up.
                default:
                    break;
            }

        }
        // Background mode reports the link through an EVENT_DOWNLOAD_CHANNEL_STATUS envelope,
        // because its Terminal Response has already gone. Immediate mode sends the Terminal
        // Response now with the channel data.
        if (b.ConnectionMode.isBackgroundMode) {
            CatLog.d(this, "Backgound mode sending channel status to Stk Service");
            sendChannelStatusEvent(b);
        } else if (!b.ConnectionMode.isOnDemand) {
            // neither background mode nor OnDemand
            CatLog.d(this, "Immediate mode Sending TR to Stk Service");
            Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
            crnt_resp.data = new OpenChannelResponseData(b);
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
        }
        displayConnectionStatus();

    }

    /**
     * This method is used to close a BIP Channel (closing a connection based on Channel ID)
     */
    public void handleCloseChannel(CloseChannelParams mCmdParams) {
        CatLog.d(this, "handleCloseChannel");
        // The command channel id runs from 0x21 to 0x27, and its low three bits give the BIP id;
        // for example, 0x23 & 0x07 = 3. Anything outside that range is refused with additional
        // info 3 before the lookup.
        int cid = (mCmdParams.mChannelId & 0x07);
        crnt_resp = new StkBIPResponseMessage();
        Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
        CatLog.d(this, "handleCloseChannel: Requested Chanel ID = " + cid);
        crnt_resp.mCmdDet = mCmdParams.cmdDet;
        // Preset to BIP_ERROR, so any path that does not overwrite it reports an error.
        crnt_resp.resCode = ResultCode.BIP_ERROR;
        crnt_resp.hasAdditionalInfo = true;
        displayConnectionStatus();
        if (mCmdParams.mChannelId < 0x21 || mCmdParams.mChannelId > 0x27) {
            CatLog.d(this, "handleCloseChannel: Invalid Channel Id! BIP's cid =" +
                          cid + " params.mChannelId" + mCmdParams.mChannelId);
            crnt_resp.AdditionalInfo = 3;
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            return;
        }
        StkBIPConnection b = getBIPConnection(cid);
        if (b == null) {
            CatLog.s(this,
                     "handleCloseChannel: No Channel Available! BIP cid =" +
                             cid + " params.mChannelId =" + mCmdParams.mChannelId);
            crnt_resp.AdditionalInfo = 3;
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            return;

        }
        if (b.uiccTerminalIface.isServer()) {
            CatLog.d(this, "handleCloseChannel: BIP Server connection found! ID : " +
                          b.channelId);
            StkBIPServerConnection bipserver = (StkBIPServerConnection) b;
            // Mode 0 closes and frees the server channel with OK. Mode 1 closes its streams and
            // starts a new listener on it. Any other mode answers with the BIP_ERROR preset above.
            switch (mCmdParams.mCloseChannelMode) {
                case TCP_IN_CLOSED_STATE:
                    CatLog.d(this, "handleCloseChannel: remove connection; TCP in CLOSED state!");

                    crnt_resp.resCode = ResultCode.OK;
                    crnt_resp.hasAdditionalInfo = false;
                    freeChannel(bipserver); //Brings down the TCP state to CLOSED & frees the list
                    CatLog.d(this, "handleCloseChannel: Channel Mode is 00!");
                    break;

                case TCP_IN_LISTEN_STATE:
                    //Put TCP in Listen
                    bipserver.terminateStreams();
                    CatLog.d(this, "handleCloseChannel: put TCP in LISTEN State!");
                    // The connection keeps its channel id and list entry; only a new listener
                    // thread is started on it.
                    bipserver.listener =
                            new Thread(new StkBIPServerListenThread(bipserver, mStkServicehandle));
                    bipserver.listener.start();
                    // the Terminal Response is sent when BIP_UICC_SERVER_RESTART_DONE is handled
                    Message msgToClass = Message.obtain(this, BIP_UICC_SERVER_RESTART_DONE);
                    msgToClass.obj = bipserver;
                    this.sendMessage(msgToClass);
                    CatLog.d(this, "handleCloseChannel: Channel Mode is 01!");
                    return;
                default:
                    break;

            }
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            CatLog.d(this,
                     "handleCloseChannel: Sending Close Channel Terminal Response to mStkService handle");

        } else {
            // Client channels are closed by closeClientConnection, which sends its own OK Terminal
            // Response.
            CatLog.d(this, "handleCloseChannel: UICC in CLIENT Mode");
            displayConnectionStatus();
            closeClientConnection((StkBIPClientConnection) b);
        }
    }

    /**
     * Closes a client connection and sends the Close Channel Terminal Response.
     */
    private void closeClientConnection(StkBIPClientConnection bipcon) {
        boolean isfirstTime = bipcon.isfirstTime;
        freeChannel(bipcon);
        displayConnectionStatus();
        // The close is always answered OK with no data, whatever the state of the link.
        crnt_resp.resCode = ResultCode.OK;
        crnt_resp.hasAdditionalInfo = false;
        crnt_resp.data = null;
        Message msg_resp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
        msg_resp.obj = crnt_resp;
        msg_resp.sendToTarget();
        CatLog.d(this, "[BIPJul4]Sent close Channel TR:");
        // Clearing the flag lets the next data-state event with no command pending be processed
        // again.
        if (isStateDisconnected) {
            isStateDisconnected = false;
        }
        // Armed only when IMSI_M is unprovisioned. If it expires with the MDN still blank,
        // activation failure is reported.
        startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
        // The listener and the queued state messages are kept while any other channel remains.
        if (connection_list.isEmpty()) {
            CatLog.d(this, "Unregist Listner and Handler");
            mConnectivityListener.stopListening();
            mConnectivityListener.unregisterHandler(this);
            if (isCDMANetwork) {
                removeMessages(BIP_CDMADATA_STATE_CHANGED);
            } else {
                removeMessages(BIP_DATA_STATE_CHANGED);
            }
        }
        CatLog.d(this, "remove BIP_CONTINUE_ADMIN_PDN");
        // The keep-alive stops even when other connections remain. It restarts only when a later
        // open or first send establishes a route.
        removeMessages(BIP_CONTINUE_ADMIN_PDN);
    }

    /**
     * This method is used to send the Send Data/Buffer received from UICC. This method
     * is an implementation of SEND DATA Command.
     */
    public void handleSendData(SendDataParams mCmdParams) {
        CatLog.d(this, "handleSendData");
        // Same id range and masking as CLOSE CHANNEL, with additional info 3 for an out-of-range
        // or unknown id.
        int cid = (mCmdParams.mChannelId & 0x07);

        Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
        crnt_resp = new StkBIPResponseMessage();
        crnt_resp.mCmdDet = mCmdParams.cmdDet;
        crnt_resp.resCode = ResultCode.BIP_ERROR;
        crnt_resp.hasAdditionalInfo = true;
        displayConnectionStatus();
        if (mCmdParams.mChannelId < 0x21 || mCmdParams.mChannelId > 0x27) {
            CatLog.s(this, "handleSendData: Invalid Channel ID");
            crnt_resp.AdditionalInfo = 3;
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            return;
        }
        StkBIPConnection b = getBIPConnection(cid);
        if (b == null) {
            CatLog.s(this, "handleSendData: No Channel available");
            crnt_resp.AdditionalInfo = 3;
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            return;
        } else if (b.uiccTerminalIface.isServer()) {
            CatLog.d(this, "handleSendData: UICC in SERVER mode");
            // Server mode fills crnt_resp synchronously, and the Terminal Response is sent here.
            sendDataServerMode((StkBIPServerConnection) b, mCmdParams.mChannelData,
                               mCmdParams.mSendImmediate);
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            CatLog.d(this,
                     "handleSendData: Sending Send Data Terminal Response to mStkService handle");
            return;
        } else {
            CatLog.d(this, "handleSendData: UICC in CLIENT mode");
            // Client mode sends its own Terminal Response, or none while an on-demand link is
            // still being set up.
            sendDataClientMode((StkBIPClientConnection) b, mCmdParams.mChannelData,
                               mCmdParams.mSendImmediate);
            return;

        }

    }

    /**
     * This method is used to Receive Data from the BIP Channel (connection). This method
     * is an implementation of RECEIVE DATA Command.
     */
    public void handleReceiveData(ReceiveDataParams mCmdParams) {
        CatLog.d(this, "handleReceiveData");
        // Same id range and masking as CLOSE CHANNEL, with additional info 3 for an out-of-range
        // or unknown id.
        int cid = (mCmdParams.mChannelId & 0x07);
        crnt_resp = new StkBIPResponseMessage();
        Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
        crnt_resp.mCmdDet = mCmdParams.cmdDet;
        crnt_resp.resCode = ResultCode.BIP_ERROR;
        crnt_resp.hasAdditionalInfo = true;
        CatLog.d(this, "handleReceiveData: Created partial Receive Data Terminal Response");
        if (mCmdParams.mChannelId < 0x21 || mCmdParams.mChannelId > 0x27) {
            CatLog.s(this, "handleReceiveData: Invalid Channel ID");
            crnt_resp.AdditionalInfo = 3;
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            return;
        }

        StkBIPConnection b = getBIPConnection(cid);
        if (b == null) {
            CatLog.s(this, "handleReceiveData: No Channel available");
            crnt_resp.AdditionalInfo = 3;
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            return;
        } else if (b.uiccTerminalIface.isServer()) {
            CatLog.d(this,
                     "handleReceiveData: BIP Connection Found. UICC in SERVER mode");
            // The length arrives as a byte; receiveDataServerMode reads it unsigned, from 0 to
            // 255.
            receiveDataServerMode((StkBIPServerConnection) b, mCmdParams.mChannelDataLength);
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            CatLog.d(this,
                     "handleReceiveData: Sending Receive Data Terminal Response to mStkService handle");
            return;
        } else {
            CatLog.d(this, "Receiving Data in Client mode");
            // Both modes only fill crnt_resp; this method sends the Terminal Response in every
            // case.
            receiveDataClientMode((StkBIPClientConnection) b,
                                  mCmdParams.mChannelDataLength);
            termResp.obj = crnt_resp;
            termResp.sendToTarget();
            CatLog.d(this,
                     "handleReceiveData: Sending Receive Data Terminal Response to mStkService handle");
            return;
        }
    }

    /**
     * This method is an implementation of Get Channel Status Command. This indicates
     * status of all the open channels excluding channel '0' and channel numbers above 7.
     */
    public void getChannelStatus(CommandParams mCmdParams) {
        crnt_resp = new StkBIPResponseMessage();
        crnt_resp.mCmdDet = mCmdParams.cmdDet;
        crnt_resp.resCode = ResultCode.OK;
        crnt_resp.hasAdditionalInfo = false;
        CatLog.d(this, "getChannelStatus");
        Iterator<StkBIPConnection> i1 = connection_list.iterator();
        // Built from an iterator over the live list and the shared channelIds array, then sent at
        // once as OK.
        crnt_resp.data = new GetChannelStatusResponse(i1, channelIds);
        CatLog.d(this, "Filled crnt_resp.data");
        Message msg = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
        msg.obj = crnt_resp;
        msg.sendToTarget();

    }

    private void cancelTimeOut() {
        // Removes any queued timer and clears its purpose, leaving no timeout pending.
        removeMessages(MSG_ID_TIMEOUT);
        mTimeoutDest = NOT_IN_USE;
    }

    void startTimeOut(int timeDest, int duration) {
        // Only one timer exists, so arming a new one cancels the previous; for example, an OTA
        // wait is replaced by an app wait. Nothing is armed while mIMSIMProvisioned is true, which
        // the constructor sets. Timers therefore only run after MSG_ID_IMSIM_DATA or an OTA
        // failure clears it.
        if (!mIMSIMProvisioned) {//start a timeout only if IMSIM is not provisioned
            CatLog.d(this, "startTimeOut mIMSIMProvisioned: " + mIMSIMProvisioned);
            cancelTimeOut();
            mTimeoutDest = timeDest;
            Message msg = obtainMessage(MSG_ID_TIMEOUT);
            sendMessageDelayed(msg, duration);
        }
    }

    /**
     * This method is used for IPC to handle various events.
     */
    @Override
    public void handleMessage(Message msg) {
        StkBIPConnection bipcon = null;
        AppInterface.CommandType cmd;
        CatLog.d(this, "handling Message : " + msg.what);

        switch (msg.what) {
            // Posted by handleOpenChannel for a new server channel and handled after that method
            // returns.
            case BIP_UICC_SERVER_STARTED: {
                CatLog.d(this, "handleMessage: BIP_UICC_SERVER_STARTED");
                StkBIPServerConnection bipserver = (StkBIPServerConnection) msg.obj;
                // A live listener thread gives link state 1, cause 0 and an OK response with the
                // channel data. A dead thread with a closed socket gives link state 0 and
                // BIP_ERROR. If neither holds, crnt_resp goes out as handleOpenChannel left it: OK
                // without channel data.
                if (bipserver.listener.isAlive()) {
                    CatLog.d(this, "handleMessage: BIP Server socket opened in LISTEN state");
                    bipserver.linkState = 1;
                    bipserver.linkStateCause = 0;
                    crnt_resp.resCode = ResultCode.OK;
                    crnt_resp.hasAdditionalInfo = true;
                    crnt_resp.AdditionalInfo = bipserver.linkStateCause;

                    crnt_resp.data = new OpenChannelResponseData(bipserver);
                    CatLog.d(this, "handleMessage: Filled Open Channel Terminal Response params");
                } else {
                    if (bipserver.socket.isClosed()) {
                        CatLog.d(this, "handleMessage: BIP Server socket closed");
                        bipserver.linkState = 0;
                        bipserver.linkStateCause = 0;
                        crnt_resp.resCode = ResultCode.BIP_ERROR;
                        crnt_resp.hasAdditionalInfo = true;
                        crnt_resp.AdditionalInfo = bipserver.linkStateCause;

                        crnt_resp.data = new OpenChannelResponseData(bipserver);
                        CatLog.d(this, "handleMessage: Filled Open Channel Terminal Response params");
                    }
                }
                Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                termResp.obj = crnt_resp;
                termResp.sendToTarget();
                CatLog.d(this, "handleMessage: Sending OPEN CHANNEL Terminal Response to mStkService handle");
                break;
            }
            // Same checks as for a new server, after CLOSE CHANNEL mode 1 restarted the listener,
            // but no channel data is attached.
            case BIP_UICC_SERVER_RESTART_DONE: {
                //restarted Listening for incoming connection.
                CatLog.d(this, "handleMessage: BIP_UICC_SERVER_RESTART_DONE");
                StkBIPServerConnection bipserver = (StkBIPServerConnection) msg.obj;
                if (bipserver.listener.isAlive()) {
                    CatLog.d(this, "handleMessage: BIP Server socket opened in LISTEN State");
                    bipserver.linkState = 1;
                    bipserver.linkStateCause = 0;
                    crnt_resp.resCode = ResultCode.OK;
                    crnt_resp.hasAdditionalInfo = true;
                    crnt_resp.AdditionalInfo = bipserver.linkStateCause;
                    CatLog.d(this, "handleMessage: Filled Terminal Response params");
                } else {
                    if (bipserver.socket.isClosed()) {
                        CatLog.d(this, "handleMessage: BIP Server socket closed");
                        bipserver.linkState = 0;
                        bipserver.linkStateCause = 0;
                        crnt_resp.resCode = ResultCode.BIP_ERROR;
                        crnt_resp.hasAdditionalInfo = true;
                        crnt_resp.AdditionalInfo = bipserver.linkStateCause;
                        CatLog.d(this, "handleMessage: Filled Terminal Response params");
                    }
                }
                Message termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                termResp.obj = crnt_resp;
                termResp.sendToTarget();
                CatLog.d(this,
                         "handleMessage: BIP_UICC_SERVER_RESTART_DONE: Sending Terminal Response to mStkService handle");
                break;
            }
            case BIP_DATA_STATE_CHANGED:
                CatLog.d(this, "BIP_DATA_STATE_CHANGED");
                // The listener holds the latest NetworkInfo; a null value means nothing is known,
                // so the event is dropped.
                nwInfo = mConnectivityListener.getNetworkInfo();
                if (nwInfo == null) {
                    CatLog.s(this, "Network Info is null," +
                            " May not have been unregistered from NWConnectivityListener  ");
                    break;
                }
                NetworkInfo.State connectionState = nwInfo.getState();
                NetworkInfo.DetailedState detailedState = nwInfo.getDetailedState();
                CatLog.s(this, "Data from Listner :: nwInfo.getType()  = " + nwInfo.getType() +
                             " ConnectionState = " + connectionState +
                             " , DetailedConnectionState = " + detailedState);

                // Only events for bipApnType count, e.g. TYPE_MOBILE_DUN after a featureDefault
                // request.
                if (nwInfo.getType() != bipApnType) {
                    CatLog.s(this, "4G Network :nwInfo.getType() = " + nwInfo.getType() + " is not bipApnType");
                    break; //no processing on getting broadcasts of other transport type like UMTS
                }
                // With a BIP command current at CatService, an OPEN CHANNEL is finished, and SEND
                // DATA or RECEIVE DATA updates the link state; other commands ignore the event.
                // With no command but isStateDisconnected already set, nothing is done.
                if ((mStkServicehandle.mBIPCurrntCmd != null) || isStateDisconnected) {
                    if (mStkServicehandle.mBIPCurrntCmd != null) {
                        cmd = mStkServicehandle.mBIPCurrntCmd.getCommandType();
                        CatLog.d(this, "Still processing " + cmd);
                        switch (cmd) {
                            case OPEN_CHANNEL:
                                continueProcessingOpenChannel(nwInfo);
                                break;
                            case SEND_DATA:
                                informUICCOfAdminDisconnect(nwInfo);
                                break;
                            case RECEIVE_DATA:
                                informUICCOfAdminDisconnect(nwInfo);
                                break;
                        }
                    }
                } else {
                    CatLog.s(this, "No BIP cmd is being processed, Check for any active BIP Connections  ");
                    // An unexpected drop of the data feature marks every client link down with
                    // cause 5. If channel status monitoring is on, one envelope is sent per
                    // client; server channels are left alone.
                    switch (connectionState) {
                        case DISCONNECTED:
                            isStateDisconnected = true;
                            //notify all connections about the state
                            Iterator<StkBIPConnection> i = connection_list.iterator();
                            while (i.hasNext()) {
                                bipcon = i.next();
                                if (bipcon.uiccTerminalIface.isRemoteClient()) {
                                    ((StkBIPClientConnection) bipcon).isLinkEstablished = false;
                                    bipcon.linkStateCause = 5;
                                    if (monitorChannelStatusEvent)
                                        sendChannelStatusEvent(bipcon);
                                }
                            }
                            break;
                    }
                }
                break;

            // CDMA counterpart of BIP_DATA_STATE_CHANGED, filtering on TYPE_MOBILE_MMS instead of
            // bipApnType.
            case BIP_CDMADATA_STATE_CHANGED:
                CatLog.d(this, "BIP_CDMADATA_STATE_CHANGED");
                nwInfo = mConnectivityListener.getNetworkInfo();
                if (nwInfo == null) {
                    CatLog.s(this, "Network Info is null," +
                                    " May not have been unregistered from NWConnectivityListener  ");
                    break;
                }
                NetworkInfo.State cdmaConState = nwInfo.getState();
                NetworkInfo.DetailedState cdma_detailedState = nwInfo.getDetailedState();
                CatLog.s(this, "CDMAData from Listner :: nwInfo.getType()  = " + nwInfo.getType() + " ConnectionState = " + cdmaConState + " , DetailedConnectionState = " + cdma_detailedState );
                if (nwInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS)  {
                    CatLog.s(this, "1x or EVDO Network :nwInfo.getType() = " + nwInfo.getType() + " is not TYPE_MOBILE_MMS");
                    break; //no processing on getting broadcasts of other transport type like UMTS
                }
                if ((mStkServicehandle.mBIPCurrntCmd != null) || isStateDisconnected) {
                    if (mStkServicehandle.mBIPCurrntCmd != null) {
                        cmd = mStkServicehandle.mBIPCurrntCmd.getCommandType();
                        CatLog.d(this, "Still processing the " + cmd);
                        switch (cmd) {
                            case OPEN_CHANNEL:
                                continueProcessingOpenChannel(nwInfo);
                                break;
                            case SEND_DATA:
                                informUICCOfAdminDisconnect(nwInfo);
                                break;
                            case RECEIVE_DATA:
                                informUICCOfAdminDisconnect(nwInfo);
                                break;
                        }
                    }
                } else {
                    CatLog.s(this, "No BIP cmd is being processed, Check for any active BIP Connections  ");
                    switch (cdmaConState) {
                        case DISCONNECTED:
                            isStateDisconnected = true;
                            //notify all connections about the state
                            Iterator<StkBIPConnection> i = connection_list.iterator();
                            while (i.hasNext()) {
                                bipcon = i.next();
                                if (bipcon.uiccTerminalIface.isRemoteClient()) {
                                    ((StkBIPClientConnection) bipcon).isLinkEstablished = false;
                                    bipcon.linkStateCause = 5;
                                    if (monitorChannelStatusEvent)
                                        sendChannelStatusEvent(bipcon);
                                }
                            }
                            break;
                    }
                }
                break;
            // Keep-alive: while any connection remains, the same feature is requested again every
            // 30 seconds.
            case BIP_CONTINUE_ADMIN_PDN:
                int res;
                if (!connection_list.isEmpty()) {
                    if (!isCDMANetwork) {
                        // Non-CDMA chooses featureDefault or feature from bipApnType, matching the
                        // original request.
                        res = connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                                bipApnType == ConnectivityManager.TYPE_MOBILE_DUN ? featureDefault : feature);
                    } else {
                        res = connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                    }
                    // APN_REQUEST_FAILED or APN_TYPE_NOT_AVAILABLE ends the chain and marks client
                    // links down with cause 5. Any other result, including -1 and
                    // APN_REQUEST_STARTED, schedules the next round.
                    if (PhoneConstants.APN_REQUEST_FAILED == res ||
                            PhoneConstants.APN_TYPE_NOT_AVAILABLE == res) {
                        CatLog.s(this, "Extending ADMIN PDN for BIP connectivity returned " + res + " instead of APN_ALREADY_ACTIVE");
                        // notify all connections about the state
                        Iterator<StkBIPConnection> i = connection_list.iterator();
                        while (i.hasNext()) {
                            bipcon = i.next();
                            if (bipcon.uiccTerminalIface.isRemoteClient()) {
                                ((StkBIPClientConnection) bipcon).isLinkEstablished = false;
                                bipcon.linkStateCause = 5;
                                if (monitorChannelStatusEvent)
                                    sendChannelStatusEvent(bipcon);
                            }
                        }

                    } else {
                        Message msg1 = obtainMessage(BIP_CONTINUE_ADMIN_PDN);
                        sendMessageDelayed(msg1, ADMIN_PDN_EXTENSION_WAIT);
                    }
                } else {
                    // An empty list ends the chain without rescheduling.
                    CatLog.d(this, "connection_list is Empty, will not reset the timer");
                }
                break;
            // The OTA status arrives as an AsyncResult whose result is an int array, with the
            // status in the first element; for example, 12 means success. A null result or an
            // exception is only logged.
            case BIP_CDMA_OTA_STATUS_CHANGE:
                int otaStatus;
                AsyncResult ar = (AsyncResult) msg.obj;
                if(ar != null && ar.exception == null) {
                    otaStatus =  ((int[]) ar.result)[0];
                } else {
                    CatLog.s(this, "BIP_CDMA_OTA_STATUS_CHANGE - exception occured");
                    break;
                }
                // Only an OPEN CHANNEL command in progress consumes the status.
                cmd = mStkServicehandle.mBIPCurrntCmd.getCommandType();
                CatLog.d(this, "Still processing " + cmd);
                switch (cmd) {
                    case OPEN_CHANNEL:
                        continueProcessingOpenChannel(otaStatus);
                        break;
                    default:
                        break;
                }
                break;
            // One timer serves several purposes, and mTimeoutDest tells which wait expired.
            case MSG_ID_TIMEOUT:
                CatLog.d(this, "MSG_ID_TIMEOUT !!!");
                switch(mTimeoutDest) {
                    case NOT_IN_USE:
                        CatLog.d(this, "NOT_IN_USE !!!");
                        break;

                    case WAITING_NOTIFY_APP:
                        // The MDN is read again, so a number programmed during the session avoids
                        // the failure report.
                        TelephonyManager tm = (TelephonyManager)(mContext.getSystemService(
                            Context.TELEPHONY_SERVICE));
                        if (tm.getLine1Number() != null &&
                            tm.getLine1Number().trim().length() != 0 &&
                            !tm.getLine1Number().trim().equalsIgnoreCase("0000000000")) {
                            isMdnProgrammed = true;
                        } else {
                            isMdnProgrammed = false;
                        }
                        if (!mIMSIMProvisioned && !isMdnProgrammed) {
                            CatLog.s(this, "WAITING_NOTIFY_APP !!!");
                            notifyApps(INTENT_VALUE_ICC_ACTIVATION_FAILED, 2);
                        }
                        CatLog.d(this, "WAITING_NOTIFY_APP_DONE !!!");
                        break;

                    // The OTA status never arrived. Failure is reported, OTA updates are dropped,
                    // and the pending open is answered with NETWORK_CRNTLY_UNABLE_TO_PROCESS
                    // before the channel is freed.
                    case WAITING_NOTIFY_OTA:
                        CatLog.s(this, "WAITING_NOTIFY_OTA !!!");
                        CatLog.s(this, " CDMA_OTA_PROVISION_STATUS_UNSUCCESSFUL");
                        bipcon = (StkBIPClientConnection) getBIPConnection(currentChannel);
                        if (bipcon == null) {
                            CatLog.s(this, "WAITING_NOTIFY_OTA: BipConnection is null, should not have come here");
                            // leave the timeout state untouched
                            return;
                        } else {
                            notifyApps(INTENT_VALUE_ICC_ACTIVATION_FAILED, 2);
                            CatLog.s(this, "Deregistering from OTASP status updates & sending failure TR");
                            mCmdIf.unregisterForCdmaOtaStatusChange(this);
                            crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                            crnt_resp.hasAdditionalInfo = true;
                            crnt_resp.AdditionalInfo = 0x00;
                            if (resp_pending) {
                                Message termResp1 = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                                termResp1.obj = crnt_resp;
                                termResp1.sendToTarget();
                                resp_pending = false;
                            }

                            CatLog.s(this, "Cleanup connection...");
                            freeChannel(bipcon);
                            displayConnectionStatus();

                            CatLog.s(this, "1. mIMSIMProvisioned to false");
                            // Persisting false makes later 1xRTT opens in this process dial OTASP
                            // again and lets timers be armed.
                            mIMSIMProvisioned = false;

                            SharedPreferences.Editor editor = prefForIMSIMProvisioned.edit();
                            editor.putBoolean("IMSIMProvisioned", mIMSIMProvisioned);
                            editor.commit();
                        }
                        break;

                    default:
                        break;
                }
                // Cleared after each handled purpose, so a timeout fires at most once; the early
                // return above skips this step.
                mTimeoutDest = NOT_IN_USE;
                removeMessages(MSG_ID_TIMEOUT);
                break;
            // IMSI_M read result: the top bit of payload byte index 7 being set counts as
            // provisioned. A null payload or an exception counts as unprovisioned, and the outcome
            // is persisted in every case.
            case MSG_ID_IMSIM_DATA:
                AsyncResult arr = (AsyncResult) msg.obj;
                IccIoResult result = (IccIoResult) arr.result;
                byte[] imsi = null;
                SharedPreferences.Editor editor = prefForIMSIMProvisioned.edit();
                if (arr.exception == null) {
                    imsi = result.payload;
                    if (imsi == null) {
                        CatLog.s(this, "IMSIM is null, set the mIMSIMProvisioned to false");
                        mIMSIMProvisioned = false;
                    } else {
                        if ((imsi[7] & 0x80) == 0x80)
                            mIMSIMProvisioned = true;
                        else
                            mIMSIMProvisioned = false;

                        CatLog.s(this, "MSG_ID_IMSIM_DATA - mIMSIMProvisioned: " + mIMSIMProvisioned);
                    }

                    editor.putBoolean("IMSIMProvisioned", mIMSIMProvisioned);
                    editor.commit();
                } else {
                    CatLog.s(this, "MSG_ID_IMSIM_DATA - exception occured");

                    mIMSIMProvisioned = false;
                    editor.putBoolean("IMSIMProvisioned", mIMSIMProvisioned);
                    editor.commit();
                }

                break;
            default:
                CatLog.d(this, "handleMessage: default");
                break;
        }
    }

    /**
     * This method is used to receive the data(bytes) from the UICC. This method is only for
     * Server mode of UICC/Device Identities
     */
    private void receiveDataServerMode(StkBIPServerConnection b, byte ChannelDataLength) {
        CatLog.d(this, "receiveDataServerMode");
        byte[ ] temp = null, availableData = null;
        // The length byte is read unsigned; for example, (byte) 0xC8 gives 200.
        int length = ChannelDataLength & 0xFF;
        int bytesAvailable;
        int bytesInRxBuffer = 0, dataLength = 0;
        // Preset for the partial and empty cases. With nothing stored, temp stays null and the
        // response carries zero bytes.
        crnt_resp.resCode = ResultCode.PRFRMD_WITH_MISSING_INFO;
        crnt_resp.hasAdditionalInfo = false;
        if (b.byteArrayWriter.size() != 0) {
            // data is already read and stored in below buffer.
            availableData = b.byteArrayWriter.toByteArray();
        }
        // If fewer unread bytes are stored than requested, all of them are returned, the buffer is
        // reset and the result stays PRFRMD_WITH_MISSING_INFO. Only a request the unread bytes can
        // cover gets OK.
        if (availableData != null) {
            if (availableData.length - b.lastReadPosition < length) {
                // Send the available data
                temp = new byte[availableData.length - b.lastReadPosition];
                System.arraycopy(availableData, b.lastReadPosition, temp, 0, temp.length);
                dataLength = temp.length;
                b.lastReadPosition = 0;
                b.byteArrayWriter.reset();
            } else {
                // Example: with 10 bytes stored, lastReadPosition 4 and a request of 5, bytes 4 to
                // 8 are returned, lastReadPosition becomes 9 and bytesInRxBuffer is 1. A request
                // of 8 instead takes the partial branch and returns the 6 unread bytes.
                crnt_resp.resCode = ResultCode.OK;
                bytesAvailable = (availableData.length - b.lastReadPosition);
                CatLog.d(this, "bytesAvailable = " + bytesAvailable
                              + "  availableData.length = " + availableData.length
                              + "  lastReadPosition = " + b.lastReadPosition);
                //Send the requested data
                if (length >= bytesAvailable) {
                    length = bytesAvailable;
                }
                CatLog.d(this, "length = " + length);
                temp = new byte[length];
                System.arraycopy(availableData, b.lastReadPosition, temp, 0, length);
                b.lastReadPosition += length;
                CatLog.d(this, "lastReadPosition = " + b.lastReadPosition);
                bytesInRxBuffer = b.byteArrayWriter.size() - b.lastReadPosition;
                dataLength = temp.length;
                // Reading the last stored byte resets the buffer and the position, so the next
                // data starts at 0.
                if (b.lastReadPosition >= availableData.length) {
                    //Reset the writer buffer
                    CatLog.d(this, "reset rxbuf buffer");
                    bytesInRxBuffer = 0;
                    b.lastReadPosition = 0;
                    b.byteArrayWriter.reset();
                }
            }
        }

        // bytesInRxBuffer stays 0 on the partial and empty paths.
        crnt_resp.data = new ReceiveDataResponse(temp, dataLength,
                                                 bytesInRxBuffer);
        CatLog.d(this,
                 "receiveDataServerMode: Filling Receive Data Terminal Response");
    }

    /**
     * This method is used to send the data(bytes) to the UICC. This method is only for
     * Server mode of UICC/Device Identities
     */
    private void sendDataServerMode(StkBIPServerConnection b,
                                    byte[ ] ChannelData, boolean SendImmediate) {
        CatLog.d(this, "sendDataServerMode");
        try {
            Socket s = b.socket;
            // Only a connected, open socket is written to. Otherwise the answer is BIP_ERROR with
            // additional info 0x02 and a buffer size of 0.
            if ((s.isConnected()) && (!s.isClosed())) {
                // Immediate mode sends everything stored so far plus this data in one write, then
                // empties the store; store mode only appends.
                if (SendImmediate) {
                    CatLog.d(this, "sendDataServerMode: send immediate");
                    b.storeSendData.write(ChannelData, 0, ChannelData.length);
                    byte[ ] immediateData = b.storeSendData.toByteArray();
                    b.writer.write(immediateData, 0, immediateData.length);
                    b.writer.flush();
                    CatLog.d(this, "sendDataServerMode: Wrote all data to socket " +
                                  immediateData.length);
                    b.storeSendData.reset();
                    CatLog.d(this, "sendDataServerMode: Resetting the Buffer");
                } else {
                    CatLog.d(this, "sendDataServerMode: Store Mode");
                    b.storeSendData.write(ChannelData, 0, ChannelData.length);
                    CatLog.d(this, "sendDataServerMode: Size of Tx buffer=" +
                                  b.storeSendData.size());
                }
                crnt_resp.resCode = ResultCode.OK;
                crnt_resp.hasAdditionalInfo = false;
                // 0xFF is reported as the free buffer space after any successful store or send.
                crnt_resp.data = new SendDataResponse(0xFF);
                CatLog.d(this, "sendDataServerMode: Filling SEND DATA Terminal Response");

            } else {
                crnt_resp.resCode = ResultCode.BIP_ERROR;
                crnt_resp.hasAdditionalInfo = true;
                crnt_resp.data = new SendDataResponse(0x00);
                crnt_resp.AdditionalInfo = 0x02; //link not valid
                CatLog.d(this, "sendDataServerMode: Socket Closed/Not Connected");
            }
        } catch (IOException e) {
            // An IO failure gives BIP_ERROR with additional info 0; since the store is reset only
            // after a successful write, previously stored bytes remain.
            crnt_resp.resCode = ResultCode.BIP_ERROR;
            crnt_resp.hasAdditionalInfo = true;
            crnt_resp.data = new SendDataResponse(0x00);
            crnt_resp.AdditionalInfo = 0x00;
            CatLog.d(this,
                     "sendDataServerMode: Java IO Exception: Filling SEND DATA Terminal Response with BIP_ERROR");
        }

    }

    /**
     * This method is used to receive the data(bytes) for the UICC. This method is only for
     * Client mode of UICC/Device Identities
     */
    private void receiveDataClientMode(StkBIPClientConnection d,
                                       int requestedLength) {
        int bytesRemaining = 0;
        int dataLength = 0;
        byte[ ] data = null;

        crnt_resp.resCode = ResultCode.PRFRMD_WITH_MISSING_INFO;
        crnt_resp.hasAdditionalInfo = false;
        // The length is taken as an unsigned byte and capped at 237 (0xED); for example, 255
        // becomes 237.
        requestedLength &= 0xFF;
        CatLog.d(this, "d.requestedLength = " + requestedLength + " Change to : 0xed");
        CatLog.s(this, "s.requestedLength = " + requestedLength + " Change to : 0xed");
        if (requestedLength > 237)
        {
            CatLog.d(this, "requestedLength = " + requestedLength + " Change to : 0xed");
            requestedLength = 237;
        }
        // Fewer bytes than requested keep PRFRMD_WITH_MISSING_INFO. A full count gives OK and
        // reports how many bytes remain in rxBuf after lastReadPosition.
        data = d.getRxData(0xFF & requestedLength);
        if (data != null) {
            if (data.length < (0xff & requestedLength)) {
                // Send the available data
                dataLength = data.length;

                CatLog.d(this, "d.dataLength = " + dataLength + " : data.length = " + data.length);
                CatLog.s(this, "s.dataLength = " + dataLength + " : data.length = " + data.length);

            } else {
                crnt_resp.resCode = ResultCode.OK;
                bytesRemaining = (d.rxBuf.size() - d.lastReadPosition);
                dataLength = requestedLength;

                CatLog.d(this, "d.dataLength = " + dataLength);
                CatLog.s(this, "s.dataLength = " + dataLength);
            }
        }
        // A null result sends no data, with length 0 and 0 bytes remaining.
        crnt_resp.data = new ReceiveDataResponse(data, dataLength,
                                                 bytesRemaining);
        // Re-arms the app timer whenever IMSI_M is unprovisioned.
        startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
    }

    /**
     * This method is used to send the data(bytes) from the UICC. This method is only for
     * Client mode of UICC/Device Identities.
     */
    private void sendDataClientMode(StkBIPClientConnection con,
                                    byte[ ] channelData, boolean sendDataImmediate) {
        int result;
        boolean isRouteExists = false;
        byte[ ] addrBytes = null;
        int addr = 0;
        Message termResp = null;
        // The first SEND DATA on an on-demand channel brings up the data feature; later sends go
        // straight to buffering.
        if (con.ConnectionMode.isOnDemand && con.isfirstTime) {
            CatLog.d(this, "ConnectionMode.isOnDemand && con.isfirstTime = true");
            // Always the FOTA type here, since this request goes through requestDataConnection.
            bipApnType = ConnectivityManager.TYPE_MOBILE_FOTA;
            result = requestDataConnection();

            CatLog.s(this, "requestDataConnection() returns " + result);
            switch (result) {
                case PhoneConstants.APN_ALREADY_ACTIVE:
                    CatLog.d(this, "APN_ALREADY_ACTIVE");
                    try {
                        addrBytes = con.destination.getAddress();
                        if (!isCDMANetwork) {
                            if (addrBytes.length == 16) {
                                //IpV6
                                isRouteExists = connMgr.requestRouteToHostAddress(
                                        ConnectivityManager.TYPE_MOBILE_FOTA, con.destination);
                            } else {
                                addr = (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 |
                                        (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);
                                isRouteExists = connMgr.requestRouteToHost(
                                        ConnectivityManager.TYPE_MOBILE_FOTA, addr);
                            }
                        } else {
                            if (addrBytes.length == 16) {
                                // IpV6 is not routed in CDMA
                                isRouteExists = false;
                            } else {
                                addr = (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 |
                                            (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);

                                isRouteExists = connMgr.requestRouteToHost(
                                            ConnectivityManager.TYPE_MOBILE_MMS, addr);
                            }
                        }

                        // A route opens the streams, starts the receiver and the keep-alive, then
                        // continues below to buffer and send this data.
                        if (isRouteExists) {
                            CatLog.d(this, "connMgr.requestRouteToHost returned true");
                            con.setupStreams();
                            con.receiver.start();
                            con.isfirstTime = false;
                            Message msg = obtainMessage(BIP_CONTINUE_ADMIN_PDN);
                            sendMessageDelayed(msg, ADMIN_PDN_EXTENSION_WAIT);
                        } else {
                            // With no route, a failure response with buffer size 0 is sent, then
                            // the channel, the listener and the feature are released.
                            CatLog.s(this, "Route is not Exist, So send Fail TR.");
                            freeChannel(con);
                            crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                            crnt_resp.hasAdditionalInfo = false;
                            crnt_resp.data = new SendDataResponse(0x00);
                            termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                            termResp.obj = crnt_resp;
                            termResp.sendToTarget();

                            mConnectivityListener.stopListening();
                            mConnectivityListener.unregisterHandler(this);
                            if (isCDMANetwork) {
                                CatLog.s(this, "Remove BIP_CDMADATA_STATE_CHANGED");
                                removeMessages(BIP_CDMADATA_STATE_CHANGED);

                                CatLog.s(this, "stopUsingNetworkFeature()");
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                            } else {
                                CatLog.s(this, "Remove BIP_DATA_STATE_CHANGED");
                                removeMessages(BIP_DATA_STATE_CHANGED);

                                CatLog.s(this, "stopUsingNetworkFeature()");
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, feature);
                            }
                            return;
                        }
                    }catch (Exception e) {
                        CatLog.s(this, "Exception occurred while Setting up streams");
                        crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                        crnt_resp.hasAdditionalInfo = true;
                        crnt_resp.AdditionalInfo = 0x00;
                        crnt_resp.data = new SendDataResponse(0x00);
                        termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                        termResp.obj = crnt_resp;
                        termResp.sendToTarget();

                        String s = e.getMessage();
                        if (s != null && (s.compareTo("TIMEOUT") != 0)) {
                            freeChannel(con);
                        } else {
                            channelIds[con.channelId - 1] = false;
                            if (connection_list.remove(con))
                                CatLog.d(this, "Removed connection  Successfully!!");
                        }

                        CatLog.s(this, "StopListening() & Unregister Handle");
                        mConnectivityListener.stopListening();
                        mConnectivityListener.unregisterHandler(this);
                        if (isCDMANetwork) {
                            CatLog.s(this, "Remove BIP_CDMADATA_STATE_CHANGED");
                            removeMessages(BIP_CDMADATA_STATE_CHANGED);

                            CatLog.s(this, "stopUsingNetworkFeature()");
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                        } else {
                            CatLog.s(this, "Remove BIP_DATA_STATE_CHANGED");
                            removeMessages(BIP_DATA_STATE_CHANGED);

                            CatLog.s(this, "stopUsingNetworkFeature()");
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, feature);
                        }
                        CatLog.s(this, "Time to return");
                        return;
                    }
                    break;
                // Leaves the switch with isfirstTime still true, so the check below returns
                // without a response; the CONNECTED event then re-runs handleSendData.
                case PhoneConstants.APN_REQUEST_STARTED:
                    CatLog.d(this,
                             "APN_REQUEST_STARTED , wait till we hear from NetworkListner");
                    break;

                // On failure the link is marked down with cause 0, the response goes out and the
                // channel is freed.
                case -1: //error
                case PhoneConstants.APN_TYPE_NOT_AVAILABLE:
                case PhoneConstants.APN_REQUEST_FAILED:
                    CatLog.s(this, "sending Failure TR");
                    crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                    crnt_resp.hasAdditionalInfo = true;
                    crnt_resp.AdditionalInfo = 0x00;
                    crnt_resp.data = new SendDataResponse(0x00);
                    con.isLinkEstablished = false;
                    con.linkStateCause = 0;
                    termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                    termResp.obj = crnt_resp;
                    termResp.sendToTarget();

                    // remove the channel id and the connection
                    freeChannel(con);
                    return;
            }
        }
        // An on-demand channel only reaches here after its first SEND DATA has set up the link.
        // While that is still pending, the method returns without building a response; the
        // CONNECTED event runs this SEND DATA again.
        if (!con.isfirstTime) {
            CatLog.s(this, "con.isfirstTime = false");
        } else {
            return;
        }
        // Preset to failure with the full buffer size; the checks and sends below overwrite it on
        // success.
        crnt_resp.resCode = ResultCode.BIP_ERROR;
        crnt_resp.hasAdditionalInfo = true;
        crnt_resp.data = new SendDataResponse(con.bufferSize);
        // A dead TCP socket frees the channel, while a dead UDP socket below only answers with
        // 0x02 and keeps the channel.
        if (con.uiccTerminalIface.isTCPRemoteClient()) {
            Socket s = (Socket) con.socket;
            if ((!s.isConnected()) || (s.isClosed())) {
                CatLog.s(this, "TCP Remote Client Socket is Closed or Not Connected");
                crnt_resp.AdditionalInfo = 0x02; //link not valid
                termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                termResp.obj = crnt_resp;
                termResp.sendToTarget();

                freeChannel(con);
                displayConnectionStatus();
                return;
            } else {
                CatLog.s(this, "TCP Remote Client Socket is neither Closed nor Not Connected");
            }
        }
        if (con.uiccTerminalIface.isUDPRemoteClient()) {
            DatagramSocket s = (DatagramSocket) con.socket;
            if ((!s.isConnected()) || (s.isClosed())) {
                CatLog.s(this, "UDP Remote Client, Socket is Closed or Not Connected");
                crnt_resp.AdditionalInfo = 0x02; //link not valid
                termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                termResp.obj = crnt_resp;
                termResp.sendToTarget();
                return;
            } else {
                CatLog.s(this, "UDP Remote Client, Socket is neither Closed nor Not Connected");
            }
        }
        try {
            CatLog.d(this, "storing bytes: " + IccUtils.bytesToHexString(channelData));
            CatLog.d(this, "txIndex : " + con.txIndex
                          + " channeldatalength =  " + channelData.length);
            // Data is appended to txBuf first in both modes, and txIndex tracks the stored byte
            // count.
            con.txBuf.write(channelData, 0, channelData.length);
            con.txIndex += channelData.length;
        } catch (NullPointerException e) {
            CatLog.s(this, "Nul pointer Exception while writing to tx buf ");
        } catch (IndexOutOfBoundsException e) {
            CatLog.s(this, "IndexOutOfBounds Exception while writing to tx buf ");
        }

        // Immediate mode sends all of txBuf, this command's data plus anything stored before, as
        // one datagram or one stream write.
        if (sendDataImmediate) {
            if (con.uiccTerminalIface.isUDPRemoteClient()) {
                DatagramSocket ds = (DatagramSocket) con.socket;
                DatagramPacket pkt = new DatagramPacket(con.txBuf.toByteArray(), 0,
                                                        con.txBuf.size(), con.destination,
                                                        con.uiccTerminalIface.portNumber);
                try {
                    ds.send(pkt);
                    CatLog.d(this, "Packet Ready sent");
                    crnt_resp.resCode = ResultCode.OK;
                    crnt_resp.hasAdditionalInfo = false;
                    con.txBuf.reset();
                    con.txIndex = 0;
                    // After the reset txBuf is empty, so the reported space equals bufferSize.
                    int emptySpace = con.bufferSize - con.txBuf.size();
                    crnt_resp.data = new SendDataResponse(emptySpace);
                    startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
                } catch (IOException i) {
                    // On an IO failure the buffer is emptied and the response stays BIP_ERROR with
                    // 0x02; other exceptions report 0.
                    CatLog.s(this,
                             "IOException while sending UDP packet : " + i.getMessage());
                    crnt_resp.AdditionalInfo = 0x02; //link not valid
                    con.txBuf.reset();
                    con.txIndex = 0;
                } catch (Exception e) {
                    CatLog.s(this, "Exception while sending UDP packet : " + e.getMessage());
                    crnt_resp.AdditionalInfo = 0x00;
                    con.txBuf.reset();
                    con.txIndex = 0;
                }
            }
            if (con.uiccTerminalIface.isTCPRemoteClient()) {
                try {
                    con.out.write(con.txBuf.toByteArray(), 0, con.txBuf.size());
                    String s = IccUtils.bytesToHexString(con.txBuf.toByteArray());
                    CatLog.d(this, "Data written to TCP sockt " + s);
                    crnt_resp.resCode = ResultCode.OK;
                    crnt_resp.hasAdditionalInfo = false;
                    con.txBuf.reset();
                    con.txIndex = 0;
                    int emptySpace = con.bufferSize - con.txBuf.size();
                    crnt_resp.data = new SendDataResponse(emptySpace);
                    startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
                } catch (IOException i) {
                    CatLog.s(this,
                             "IOException while sending TCP packet : " + i.getMessage());
                    crnt_resp.AdditionalInfo = 0x02; //link not valid
                    con.txBuf.reset();
                    con.txIndex = 0;
                } catch (Exception e) {
                    CatLog.s(this, "Exception while sending TCP packet : " + e.getMessage());
                    crnt_resp.AdditionalInfo = 0x00;
                    con.txBuf.reset();
                    con.txIndex = 0;
                }
            }

        } else {
            // Store mode reports the space left; for example, bufferSize 1000 with 300 bytes
            // stored gives 700.
            CatLog.d(this, "Data Stored. Send Response");
            crnt_resp.resCode = ResultCode.OK;
            crnt_resp.hasAdditionalInfo = false;
            int emptySpace = con.bufferSize - con.txBuf.size();
            crnt_resp.data = new SendDataResponse(emptySpace);
            startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
        }
        termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
        termResp.obj = crnt_resp;
        termResp.sendToTarget();

    }

    /**
     * Builds a Channel Status TLV (tag with bit 0x80, length 2, status byte and cause) and posts
     * it inside an EVENT_DOWNLOAD_CHANNEL_STATUS envelope to CatService. Static, so it relies on
     * mStkServicehandle set by the constructor.
     */
    public static void sendChannelStatusEvent(StkBIPConnection b) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int tag = ComprehensionTlvTag.CHANNEL_STATUS.value();
        tag |= 0x80; // comprehension required
        buf.write(tag);
        buf.write(2);
        byte s;
        // Status byte: the channel id sits in bits 0 to 2, and a server adds linkState in bits 6
        // and 7, e.g. id 1 listening gives 0x41. An established client sets bit 7, e.g. id 2 gives
        // 0x82.
        s = (byte) (b.channelId & 0x07);
        if (b.uiccTerminalIface.isServer()) {
            s = (byte) (((StkBIPServerConnection) b).linkState << 6 | s);
        } else {
            //Client mode
            if (((StkBIPClientConnection) b).isLinkEstablished) {
                s = (byte) (s | (1 << 7));
            }

        }
        buf.write(s);
        // The cause byte is linkStateCause: 5 after the link-loss paths in this class, 0 for a
        // server whose listener is running.
        buf.write(b.linkStateCause);
        StkEnvelopeMessage env =
                new StkEnvelopeMessage(STKEventList.EVENT_DOWNLOAD_CHANNEL_STATUS.value(),
                                       CatService.DEV_ID_TERMINAL,
                                       CatService.DEV_ID_UICC,
                                       buf.toByteArray());
        Message msg = mStkServicehandle.obtainMessage(MSG_ID_ENVELOPE);
        CatLog.d("StkBIPManager",
                 "sendChannelStatusEvent: Send EVENT_DOWNLOAD_CHANNEL_STATUS Envelope Message to mStkService handle");
        msg.obj = env;
        msg.sendToTarget();

    }

    /**
     * Sends the same Channel Status TLV with cause 0, followed by a one-byte Channel Data Length
     * TLV, in an EVENT_DOWNLOAD_DATA_AVAILABLE envelope.
     */
    public static void sendDataAvailableEvent(StkBIPConnection b) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int tag = ComprehensionTlvTag.CHANNEL_STATUS.value();
        tag |= 0x80; // comprehension required
        buf.write(tag);
        buf.write(2);
        byte s;
        s = (byte) (b.channelId & 0x07);
        if (b.uiccTerminalIface.isServer()) {
            s = (byte) (((StkBIPServerConnection) b).linkState << 6 | s);
        } else {
            //Client mode
            if (((StkBIPClientConnection) b).isLinkEstablished) {
                s = (byte) (s | (1 << 7));
            }

        }
        buf.write(s);
        buf.write(0);
        tag = ComprehensionTlvTag.CHANNEL_DATA_LENGTH.value();
        tag |= 0x80; // comprehension required
        buf.write(tag);
        buf.write(1);
        int dataLength;
        // Servers always report 0xFF. Clients report the rxBuf size capped at 255; for example,
        // 300 gives 0xFF and 40 gives 40.
        if (b.uiccTerminalIface.isServer()) {
            dataLength = 0xFF;
        } else {
            int bytesAvailable = ((StkBIPClientConnection) b).rxBuf.size();
            if (bytesAvailable > 0xFF)
                dataLength = 0xFF;
            else
                dataLength = bytesAvailable;
        }
        buf.write(dataLength);

        StkEnvelopeMessage env =
                new StkEnvelopeMessage(STKEventList.EVENT_DOWNLOAD_DATA_AVAILABLE.value(),
                                       CatService.DEV_ID_TERMINAL,
                                       CatService.DEV_ID_UICC,
                                       buf.toByteArray());
        Message msg = mStkServicehandle.obtainMessage(MSG_ID_ENVELOPE);
        CatLog.d("StkBIPManager",
                 "sendDataAvailableEvent: Send EVENT_DOWNLOAD_DATA_AVAILABLE Envelope Message to mStkService handle");
        msg.obj = env;
        msg.sendToTarget();
    }

    /**
     * Resumes a CDMA OPEN CHANNEL after an OTASP status, for the connection found at
     * currentChannel.
     */
    private void continueProcessingOpenChannel(int otaStatus) {
        Message termResp = null;
        SharedPreferences.Editor editor = prefForIMSIMProvisioned.edit();
        StkBIPClientConnection bipcon = (StkBIPClientConnection) getBIPConnection(currentChannel);
        if (bipcon == null) {
            CatLog.s(this, "continueProcessingOpenChannel() BipConnection is null, should not have come here");
        } else {
            CatLog.s(this, "Ota Status = " + otaStatus);
            switch(otaStatus) {
                case CDMA_OTASP_BIP_SUCCESSFUL:
                    {
                        CatLog.d(this, "CDMA_OTA_PROVISION_STATUS_SUCCESSFUL");

                        CatLog.d(this, "Deregistering from OTASP status updates");
                        mCmdIf.unregisterForCdmaOtaStatusChange(this);

                        CatLog.s(this, "Setting up data call");
                        // Opens the data connection now. The app timer is armed before
                        // mIMSIMProvisioned is set true, because startTimeOut does nothing once it
                        // is true.
                        openChannelAsRemoteClient(bipcon);
                        cancelTimeOut();
                        startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);

                        CatLog.s(this, "2. mIMSIMProvisioned set to true");
                        mIMSIMProvisioned = true;

                        editor.putBoolean("IMSIMProvisioned", mIMSIMProvisioned);
                        editor.commit();
                        break;
                    }

                // OTASP failed: the failure response is sent if still owed, the channel is freed
                // and the unprovisioned state is persisted.
                case CDMA_OTASP_BIP_UNSUCCESSFUL:
                    CatLog.d(this, " CDMA_OTA_PROVISION_STATUS_UNSUCCESSFUL");
                    cancelTimeOut();
                    notifyApps(INTENT_VALUE_ICC_ACTIVATION_FAILED, 2);
                    CatLog.d(this, "Deregistering from OTASP status updates & sending failure TR");
                    mCmdIf.unregisterForCdmaOtaStatusChange(this);
                    crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                    crnt_resp.hasAdditionalInfo = true;
                    crnt_resp.AdditionalInfo = 0x00;
                    if (resp_pending) {
                        termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                        termResp.obj = crnt_resp;
                        termResp.sendToTarget();
                        resp_pending = false;
                    }
                    CatLog.s(this, "Cleanup connection...");
                    freeChannel(bipcon);
                    displayConnectionStatus();

                    mIMSIMProvisioned = false;
                    editor.putBoolean("IMSIMProvisioned", mIMSIMProvisioned);
                    editor.commit();
                    break;
                // Any other status keeps waiting and restarts the three-minute OTA timer.
                default:
                    CatLog.d(this, "default case");
                    startTimeOut(WAITING_NOTIFY_OTA, WAITING_NOTIFY_OTA_TIMEOUT);
            }
            CatLog.d(this, "continueProcessingOpenChannel() Exit:  Ota Status = " + otaStatus);
        }
    }

    /**
     * Finishes an OPEN CHANNEL that was waiting on NetworkConnectivityListener, using the
     * connection found at currentChannel.
     */
    private void continueProcessingOpenChannel(NetworkInfo nwInfo) {
        Message termResp = null;
        StkBIPClientConnection bipcon = (StkBIPClientConnection) getBIPConnection(currentChannel);
        if (bipcon == null) {
            CatLog.s(this, "continueProcessingOpenChannel() BipConnection is null, should not have come here");
        } else {
            CatLog.d(this, "continueProcessingOpenChannel() " + nwInfo.getState());
            switch(nwInfo.getState()) {
            // The data connection failed: a failure response is sent if still owed, and the
            // channel is freed.
            case DISCONNECTED:
                CatLog.s(this, "Sending Failure TR...");
                crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                crnt_resp.hasAdditionalInfo = true;
                crnt_resp.AdditionalInfo = 0x00;
                if (resp_pending) {
                    termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                    termResp.obj = crnt_resp;
                    termResp.sendToTarget();
                    resp_pending = false;
                }
                freeChannel(bipcon);
                displayConnectionStatus();

                if (connection_list.isEmpty()) {
                    // this was the only connection, so the listener is shut down.
                    mConnectivityListener.stopListening();
                    mConnectivityListener.unregisterHandler(this);
                    removeMessages(BIP_DATA_STATE_CHANGED);
                }
                break;
            // Connected: the route and streams are set up as in the APN_ALREADY_ACTIVE case of
            // openChannelAsRemoteClient.
            case CONNECTED:
                byte[ ] addrBytes = bipcon.destination.getAddress();
                boolean isRouteExists = false;
                if (!isCDMANetwork) {
                    if (addrBytes.length == 16) {
                        isRouteExists =
                                connMgr.requestRouteToHostAddress(bipApnType,
                                                                  bipcon.destination);
                    } else {
                        int addr =
                            (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 |
                            (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);
                        isRouteExists = connMgr.requestRouteToHost(bipApnType, addr);
                    }
                } else {
                    if (addrBytes.length == 16) {
                        // IpV6 is not routed in CDMA
                        isRouteExists = false;
                    } else {
                        int addr =
                            (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16 |
                            (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);

                            isRouteExists = connMgr.requestRouteToHost(
                                    ConnectivityManager.TYPE_MOBILE_MMS, addr);
                    }
                }
                try {
                    if (isRouteExists) {
                        CatLog.d(this, "connMgr.requestRouteToHost returned true");
                        bipcon.setupStreams();
                        bipcon.receiver.start();
                        bipcon.isfirstTime = false;
                        crnt_resp.resCode = ResultCode.OK;
                        crnt_resp.hasAdditionalInfo = false;
                        Message msg = obtainMessage(BIP_CONTINUE_ADMIN_PDN);
                        sendMessageDelayed(msg, ADMIN_PDN_EXTENSION_WAIT);
                    } else {
                        // With no route the channel is freed, but the block below still sends this
                        // failure code with the channel data when the response is owed.
                        CatLog.s(this, "connMgr.requestRouteToHost returned false");
                        freeChannel(bipcon);
                        crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                        crnt_resp.hasAdditionalInfo = false;

                        mConnectivityListener.stopListening();
                        mConnectivityListener.unregisterHandler(this);
                        if (isCDMANetwork) {
                            CatLog.s(this, "Remove BIP_CDMADATA_STATE_CHANGED");
                            removeMessages(BIP_CDMADATA_STATE_CHANGED);
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                        } else {
                            CatLog.s(this, "Remove BIP_DATA_STATE_CHANGED");
                            removeMessages(BIP_DATA_STATE_CHANGED);
                            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                                    bipApnType == ConnectivityManager.TYPE_MOBILE_DUN ? featureDefault : feature);
                        }
                    }
                    if (!mIMSIMProvisioned && !isMdnProgrammed && isRouteExists) {
                        CatLog.d(this, "IMSIM is not provisioned, this BIP Session is for Card activation");
                        notifyApps(INTENT_VALUE_ICC_ACTIVATION_IN_PROGRESS, 0);
                        startTimeOut(WAITING_NOTIFY_APP, WAITING_NOTIFY_APP_TIMEOUT);
                    }
                } catch(Exception e) {
                    // A stream failure sends the failure response and clears resp_pending, so the
                    // final block does not send a second one.
                    CatLog.s(this, "HandleMessage: Exception occurred while Setting up streams");
                        e.printStackTrace();
                        if (resp_pending) {
                            crnt_resp.resCode = ResultCode.NETWORK_CRNTLY_UNABLE_TO_PROCESS;
                            crnt_resp.hasAdditionalInfo = true;
                            crnt_resp.AdditionalInfo = 0x00;
                            termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                            termResp.obj = crnt_resp;
                            termResp.sendToTarget();

                            String s = e.getMessage();
                            if (s != null && (s.compareTo("TIMEOUT") != 0)) {
                                freeChannel(bipcon);
                            } else {
                                channelIds[bipcon.channelId - 1] = false;
                                if (connection_list.remove(bipcon))
                                    CatLog.s(this, "Removed connection  Successfully!!");
                            }

                            CatLog.s(this, "stopUsingNetworkFeature()");
                            if (isCDMANetwork) {
                                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureCDMA);
                                removeMessages(BIP_CDMADATA_STATE_CHANGED);
                            } else {
                                if (bipApnType == ConnectivityManager.TYPE_MOBILE_DUN) {
                                    connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, featureDefault);
                                    removeMessages(BIP_DATA_STATE_CHANGED);
                                } else {
                                    connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, feature);
                                    removeMessages(BIP_DATA_STATE_CHANGED);
                                }
                            }
                            CatLog.s(this, "Stoplistening(),  Unregistring handler");
                            mConnectivityListener.stopListening();
                            mConnectivityListener.unregisterHandler(this);
                            CatLog.s(this, "Time to return");
                            resp_pending = false;
                        }
                }
                // Sends the OK or no-route response with channel data, but only when nothing above
                // has answered already.
                if (resp_pending) {
                    termResp = mStkServicehandle.obtainMessage(MSG_ID_RESPONSE);
                    crnt_resp.data = new OpenChannelResponseData(bipcon);
                    termResp.obj = crnt_resp;
                    termResp.sendToTarget();
                    resp_pending = false;
                }
                break;
            // Still connecting: the next state event is awaited, and states not listed here are
            // ignored.
            case CONNECTING:
                CatLog.d(this, "Still Connecting...");
                break;
            }
        }

    }

    /**
     * Writes the activation status and its state code to the log; callers pass 0 for in progress,
     * 1 for complete and 2 for failed.
     */
    private void notifyApps(String iccActivationStatus, int state) {
        CatLog.d(this, "isMdnProgrammed : "  + isMdnProgrammed + ", mIMSIMProvisioned :" + mIMSIMProvisioned);
        CatLog.s(this, "ActivationStatus : "  + iccActivationStatus + ", State :" + state);
    }

    private void informUICCOfAdminDisconnect(NetworkInfo nwInfo) {
        // Looks up the most recently opened client channel, the only one the on-demand check below
        // considers.
        StkBIPClientConnection bipclient = (StkBIPClientConnection) getBIPConnection(currentChannel);
        // An on-demand channel before its first send is skipped. Its link is set up by SEND DATA,
        // which waits for CONNECTED to go on and reports failures in its own response.
        if (bipclient != null && bipclient.ConnectionMode.isOnDemand && bipclient.isfirstTime) {
            CatLog.d(this, "informUICCOfAdminDisconnect: No Need SEND DATA TR will do the Job!");
            // Once the feature is connected, the waiting SEND DATA is re-run so it can set up the
            // link and answer.
            if (nwInfo.getState() == NetworkInfo.State.CONNECTED
                    && mStkServicehandle.mBIPCurrntCmd instanceof SendDataParams)
                handleSendData((SendDataParams) mStkServicehandle.mBIPCurrntCmd);
        } else {
            // For any other channel, a disconnect marks every client link down with cause 5 and
            // sends status events when monitoring is on; other states change nothing.
            switch (nwInfo.getState()) {
                case DISCONNECTED:
                    CatLog.d(this, "informUICCOfAdminDisconnect if any Active client connections are there.");
                    Iterator<StkBIPConnection> i1 = connection_list.iterator();
                    while (i1.hasNext()) {
                        StkBIPConnection b = i1.next();
                        if (b.uiccTerminalIface.isRemoteClient()) {
                            ((StkBIPClientConnection) b).isLinkEstablished = false;
                            b.linkStateCause = 5;
                            if (monitorChannelStatusEvent)
                                sendChannelStatusEvent(b);
                        }
                    }
                    break;
            }
        }
    }
}
