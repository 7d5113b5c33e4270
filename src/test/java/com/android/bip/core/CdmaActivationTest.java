/*
 * Tests the CDMA activation path: IMSI_M payloads stored as a provisioned flag, the OTASP call an
 * OPEN CHANNEL places on 1xRTT while IMSI_M is unprovisioned, the OTA statuses and 180-second
 * timeout that decide that open, and the ACTIVATION log lines after a SIM reload or an
 * unprovisioned data exchange. Network type and line number come from the TelephonyManager shadow,
 * and outcomes are read from the RIL's lists, shared preferences and CatLog output.
 */
package com.android.bip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.TelephonyIntents;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.IOException;
import java.util.Collections;

public class CdmaActivationTest extends BipTestBase {
    /**
     * Every failed open in these tests must answer with exactly this terminal response.
     */
    private static final String FAILED = "81030140018202828183022100";
    private static final String NOT_PROVISIONED = "0000000000000000";

    private static ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
    }

    private boolean storedProvisioned() {
        // With a default of false, a flag that was never written reads as not provisioned.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.android.bip.core", Context.MODE_PRIVATE)
                .getBoolean("IMSIMProvisioned", false);
    }

    private void imsiM(String payload) {
        ril.notifyImsiMData(payload == null ? null : bytes(payload), null);
        idle();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(CatLog.TAG).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** OPEN CHANNEL on 1xRTT without IMSI_M: the OTASP call goes out and nothing answers yet. */
    private void openAwaitingOta() {
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
        imsiM(NOT_PROVISIONED);
        cat.handleProactiveCommand(openClient(2, remote.getLocalPort(), immediate()));
        idle();
    }

    @Test
    public void imsiMDataIsStored() {
        // Payloads ending 80 and FF are stored as provisioned and one ending 7F is not, so a
        // stored true is overwritten by a later unprovisioned read.
        imsiM("0000000000000080");
        assertTrue(storedProvisioned());
        imsiM("00000000000000FF");
        assertTrue(storedProvisioned());
        imsiM("000000000000007F");
        assertFalse(storedProvisioned());

        imsiM("0000000000000080");
        // A null payload also turns a stored true back to false.
        imsiM(null);
        assertFalse(storedProvisioned());

        imsiM("0000000000000080");
        // A failed read with no payload clears the flag in the same way.
        ril.notifyImsiMData(null, new IOException("read failed"));
        idle();
        assertFalse(storedProvisioned());
    }

    @Test
    public void otaspSuccessContinuesTheOpen() throws Exception {
        openAwaitingOta();
        // Exactly one call is placed, and the open sends no terminal response until an OTA status
        // arrives.
        assertEquals(Collections.singletonList("*22899"), ril.dialled);
        assertTrue(logged("ACTIVATION IN PROGRESS"));
        assertTrue(ril.terminalResponses.isEmpty());

        int before = ril.terminalResponses.size();
        // Status 12 finishes the open with the same success response an EVDO open gives and stores
        // the provisioned flag. It also leaves enableMMS active, so asking for it again returns 0.
        ril.notifyOtaStatus(12);
        assertEquals("810301400182028281830100B8028100B503020102B9020400",
                awaitResponse(before));
        assertTrue(storedProvisioned());
        assertEquals(0, connectivity()
                .startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS"));
    }

    @Test
    public void otaspFailureFreesTheChannel() throws Exception {
        openAwaitingOta();
        // Status 13 sends the failure response and frees the channel, so the channel status holds
        // only the all-zero object again.
        ril.notifyOtaStatus(13);
        idle();
        assertEquals(Collections.singletonList(FAILED), ril.terminalResponses);
        assertFalse(storedProvisioned());
        assertTrue(command(channelStatus()).endsWith("B8020000"));
    }

    @Test
    public void otaStatusTimesOutAfter180Seconds() throws Exception {
        openAwaitingOta();
        // After 100 s, status 5 restarts the 180-second wait. A further 100 s (200 in all) sends
        // nothing, and only 80 more, making 180 since the restart, produces the failure.
        idleFor(100);
        // another status restarts the wait
        ril.notifyOtaStatus(5);
        idleFor(100);
        assertTrue(ril.terminalResponses.isEmpty());
        idleFor(80);
        assertEquals(Collections.singletonList(FAILED), ril.terminalResponses);
        assertTrue(command(channelStatus()).endsWith("B8020000"));
    }

    @Test
    public void failingDialFailsTheOpen() throws Exception {
        // A failing dial makes the open fail at once, inside openAwaitingOta's idle, with no OTA
        // status needed.
        ril.dialFails = true;
        openAwaitingOta();
        assertEquals(Collections.singletonList(FAILED), ril.terminalResponses);
    }

    @Test
    public void evdoSkipsTheOtaspCall() throws Exception {
        // On EVDO_A the same unprovisioned IMSI_M gives an immediate success and no call.
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        imsiM(NOT_PROVISIONED);
        assertEquals("810301400182028281830100B8028100B503020102B9020400",
                command(openClient(2, remote.getLocalPort(), immediate())));
        assertTrue(ril.dialled.isEmpty());
    }

    @Test
    public void lostCdmaNetworkMarksEveryClientLinkDown() throws Exception {
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        command(new SetEventListParams(det(0x05, 0), new int[] {0x0A}));
        command(openServer(2, 1024, freePort()));
        command(openClient(2, remote.getLocalPort(), immediate()));
        // An MMS disconnect on EVDO_A produces one envelope, for the client channel only; the
        // server channel opened before it is not reported.
        broadcastNetwork(ConnectivityManager.TYPE_MOBILE_MMS, NetworkInfo.State.DISCONNECTED);
        assertEquals(Collections.singletonList("D60B99010A82028281B8020205"), ril.envelopes);
    }

    private static void simLoaded() {
        Intent intent = new Intent(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        intent.putExtra(IccCardConstants.INTENT_KEY_ICC_STATE,
                IccCardConstants.INTENT_VALUE_ICC_LOADED);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void simLoadedAfterRefreshReportsTheActivation() throws Exception {
        command(openClient(2, remote.getLocalPort(), immediate()));
        // Without a REFRESH before them, LOADED broadcasts log nothing about activation, even when
        // repeated.
        simLoaded();
        simLoaded();
        assertFalse(logged("ACTIVATION"));

        command(new CommandParams(det(0x01, 0)));
        // After a REFRESH, the next LOADED logs ACTIVATION COMPLETE.
        simLoaded();
        assertTrue(logged("ACTIVATION COMPLETE"));
        assertEquals(1, connectivity()
                .startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableFOTA"));

        imsiM(NOT_PROVISIONED);
        // Once IMSI_M is stored as not provisioned, the next LOADED logs ACTIVATION FAILED
        // instead.
        simLoaded();
        assertTrue(logged("ACTIVATION FAILED"));
    }

    /** Data moves on a channel while neither IMSI_M nor a line number is programmed. */
    private void moveDataUnprovisioned() throws Exception {
        imsiM(NOT_PROVISIONED);
        command(openClient(2, remote.getLocalPort(), immediate()));
        command(sendData(0x21, "01", true));
    }

    @Test
    public void activationFailsWhenNothingIsProgrammedIn180Seconds() throws Exception {
        moveDataUnprovisioned();
        // Nothing is logged at 179 s after the data moved, and the failure appears once the clock
        // reaches 180.
        idleFor(179);
        assertFalse(logged("ACTIVATION FAILED"));
        idleFor(1);
        assertTrue(logged("ACTIVATION FAILED"));
    }

    @Test
    public void programmedLineNumberIsNoFailure() throws Exception {
        moveDataUnprovisioned();
        // A line number set before the 180 s are up prevents the failure, even though IMSI_M still
        // reads as unprovisioned.
        telephony().setLine1Number("5551234567");
        idleFor(180);
        assertFalse(logged("ACTIVATION FAILED"));
    }
}
