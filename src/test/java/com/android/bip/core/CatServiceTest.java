/*
 * Tests CatService's own handling: the IMSI_M data it stores and the SIM state receiver it
 * registers, GET CHANNEL STATUS, REFRESH, SET UP EVENT LIST deciding whether a link loss is sent
 * to the card, and the hex encoding of a response and an envelope posted straight to its handler.
 */
package com.android.bip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;

import com.android.internal.telephony.TelephonyIntents;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class CatServiceTest extends BipTestBase {

    @Test
    public void startRegistersForImsiMDataAndSimState() {
        // An all-zero IMSI_M payload must be stored as not provisioned; reading with a default of
        // true makes the assertion fail if nothing was stored at all.
        ril.notifyImsiMData(bytes("0000000000000000"), null);
        idle();
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.android.bip.core", 0)
                .getBoolean("IMSIMProvisioned", true));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(TelephonyIntents.ACTION_SIM_STATE_CHANGED)));
    }

    @Test
    public void getChannelStatusAnswersEachOpenChannel() throws Exception {
        // With no channel, the response still carries one all-zero status object; with two server
        // channels open, it carries one B8 object per channel, in open order.
        assertEquals("810301440082028281830100B8020000", command(channelStatus()));

        command(openServer(2, 1024, freePort()));
        command(openServer(3, 1024, freePort()));
        assertEquals("810301440082028281830100B8024100B8024200", command(channelStatus()));
    }

    @Test
    public void refreshAnswersOkAndIsRemembered() throws Exception {
        assertEquals("810301010082028281830100", command(new CommandParams(det(0x01, 0))));
        assertTrue(CatService.hasRefreshOccurred);
    }

    @Test
    public void channelStatusEventIsSentOnlyWhenSetUp() throws Exception {
        command(openClient(2, remote.getLocalPort(), immediate()));

        // not in the event list: the network loss reaches no card
        assertEquals("810301050082028281830100",
                command(new SetEventListParams(det(0x05, 0), new int[] {0x09})));
        // Only event 0x09 is listed, so the link loss happens but no envelope reaches the RIL.
        broadcastNetwork(FOTA, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, ril.envelopes.size());

        // The first loss leaves the manager's static flag set; it is cleared so that the second
        // broadcast is handled as a fresh loss.
        StkBIPManager.isStateDisconnected = false;
        command(new SetEventListParams(det(0x05, 0), new int[] {0x09, 0x0A}));
        broadcastNetwork(FOTA, NetworkInfo.State.DISCONNECTED);
        assertEquals(Arrays.asList("D60B99010A82028281B8020105"), ril.envelopes);
    }

    @Test
    public void responsesAndEnvelopesAreEncoded() {
        StkBIPResponseMessage resp = new StkBIPResponseMessage();
        resp.mCmdDet = new CommandDetails(7, 0x42, 0x00);
        resp.resCode = ResultCode.PRFRMD_WITH_MISSING_INFO;
        resp.hasAdditionalInfo = true;
        resp.AdditionalInfo = 0x05;
        // This is a 200-byte payload with 300 bytes still left, so both the long length form and
        // the remaining-length cap are exercised.
        byte[] data = new byte[200];
        data[0] = 0x11;
        resp.data = new ReceiveDataResponse(data, 200, 300);
        cat.obtainMessage(CatService.MSG_ID_RESPONSE, resp).sendToTarget();

        byte[] info = new byte[130];
        cat.obtainMessage(CatService.MSG_ID_ENVELOPE, new StkEnvelopeMessage(0x09, 0x82, 0x81, info))
                .sendToTarget();
        idle();

        String tr = ril.terminalResponses.get(0);
        assertTrue(tr, tr.startsWith("81030742008202828183020205B681C811"));
        assertTrue(tr, tr.endsWith("00B701FF"));
        // The hex length is twice the byte count: 5 for command details, 4 for device identities,
        // 4 for a result with its additional byte, 3 for B6 81 C8 (200 needs the two-byte length
        // form), the 200 data bytes, and 3 for the remaining length, where 300 does not fit a byte
        // and is sent as FF.
        assertEquals((5 + 4 + 4 + 3 + 200 + 3) * 2, tr.length());
        String env = ril.envelopes.get(0);
        assertTrue(env, env.startsWith("D6818999010982028281"));
        // The body length is 0x89 = 137, made of 3 for the event list, 4 for device identities and
        // the 130 info bytes; the D6 81 89 header adds 3, for 140 bytes in all.
        assertEquals((3 + 137) * 2, env.length());
    }
}
