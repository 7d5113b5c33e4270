/*
 * Tests client channels, where the card reaches a remote server, over real loopback sockets: TCP
 * and UDP opens, SEND DATA buffering, RECEIVE DATA chunking, the immediate, background and
 * on-demand bearer modes, refused network features or connections, closing, network loss and the
 * 30-second feature renewal. The test thread plays the remote end through accept or a
 * DatagramSocket while the service works on its own threads, and the results are compared as hex
 * terminal responses and envelopes.
 */
package com.android.bip.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.bip.stubs.ShadowLegacyConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ClientChannelTest extends BipTestBase {
    private static final String OPENED = "810301400182028281830100";
    /**
     * Every successful open echoes these: bearer 2 with parameters 01 02, and a buffer of 0x0400 =
     * 1024, as openClient sets.
     */
    private static final String BEARER_AND_BUFFER = "B503020102B9020400";

    private Socket accept(ServerSocket server) throws Exception {
        // A 5-second read timeout makes a peer that receives nothing fail the test rather than
        // hang; registering the socket in opened closes it afterwards.
        Socket s = server.accept();
        s.setSoTimeout(5000);
        opened.add(s);
        return s;
    }

    private String openTcp(ServerSocket server, BearerMode mode) throws Exception {
        return command(openClient(2, server.getLocalPort(), mode));
    }

    @Test
    public void tcpOpenWaitsForTheConnectionThenConnects() throws Exception {
        // The connection completes into the server's backlog, so the response can arrive before
        // the test calls accept. The first channel gets id 1, and the second, opened once the
        // feature is up, gets id 2.
        assertEquals(OPENED + "B8028100" + BEARER_AND_BUFFER, openTcp(remote, immediate()));
        accept(remote);
        // the feature is active now: the second open connects at once
        ServerSocket second = remoteServer();
        assertEquals(OPENED + "B8028200" + BEARER_AND_BUFFER, openTcp(second, immediate()));
        accept(second);
    }

    @Test
    public void udpOpenSendsAndReceives() throws Exception {
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        udp.setSoTimeout(5000);
        opened.add(udp);
        assertEquals(OPENED + "B8028100" + BEARER_AND_BUFFER,
                command(openClient(1, udp.getLocalPort(), immediate())));

        // An immediate send answers FF as the free space, since 1024 minus the 2 bytes sent is
        // more than 255.
        assertTrue(command(sendData(0x21, "0A0B", true)).endsWith("830100B701FF"));
        DatagramPacket packet = new DatagramPacket(new byte[16], 16);
        udp.receive(packet);
        assertArrayEquals(bytes("0A0B"), Arrays.copyOf(packet.getData(), packet.getLength()));

        udp.send(new DatagramPacket(bytes("0C"), 1, packet.getSocketAddress()));
        // The datagram raises a data-available envelope whose last byte is the count, 1; RECEIVE
        // DATA of 1 then returns 0C with 00 left.
        assertEquals("D60E99010982028281B8028100B70101", awaitEnvelope(0));
        assertTrue(command(receiveData(0x21, 1)).endsWith("830100B6010CB70100"));
    }

    @Test
    public void sendDataStoresThenSendsAll() throws Exception {
        command(new OpenChannelParams(det(0x40, 1), immediate(), new BearerDescription(2, null),
                100, "bip.example", new TransportLevel(2, remote.getLocalPort()), LOOPBACK));
        Socket peer = accept(remote);

        // The buffer is 100 bytes: storing 3 leaves 0x61 = 97 free, and the immediate send flushes
        // all 4 bytes, leaving 0x64 = 100.
        assertEquals("810301430082028281830100B70161", command(sendData(0x21, "010203", false)));
        assertEquals("810301430182028281830100B70164", command(sendData(0x21, "04", true)));
        byte[] got = new byte[4];
        InputStream in = peer.getInputStream();
        // A TCP read may return fewer bytes than asked, so reading continues until all 4 have
        // arrived.
        for (int n = 0; n < 4; ) {
            n += in.read(got, n, 4 - n);
        }
        assertArrayEquals(bytes("01020304"), got);
    }

    @Test
    public void receiveDataReturnsWhatTheServerSent() throws Exception {
        openTcp(remote, immediate());
        Socket peer = accept(remote);
        peer.getOutputStream().write(bytes("0102030405"));
        assertEquals("D60E99010982028281B8028100B70105", awaitEnvelope(0));

        // Of the 5 bytes, 2 are returned and 3 are left.
        assertEquals("810301420082028281830100B6020102B70103", command(receiveData(0x21, 2)));
        // more than there is: what there is, and 02
        assertEquals("810301420082028281830102B603030405B70100", command(receiveData(0x21, 9)));

        peer.getOutputStream().write(new byte[240]);
        StkBIPClientConnection channel =
                (StkBIPClientConnection) cat.mBIPManager.connection_list.get(0);
        // Waits until the reader thread has buffered all 240 bytes, so the cut below is measured
        // against a full buffer.
        for (int i = 0; i < 500 && channel.rxBuf.size() < 240; i++) {
            Thread.sleep(10);
        }
        // a request over 237 bytes is cut to 237
        String tr = command(receiveData(0x21, 0xFF));
        assertTrue(tr, tr.startsWith("810301420082028281830100B681ED"));
        assertTrue(tr, tr.endsWith("B70103"));
        // The expected size is 12 bytes of command details, identities and result, then B6 81 ED
        // (0xED = 237), the 237 data bytes, and B70103 for the 240 − 237 = 3 bytes left.
        assertEquals((12 + 3 + 237 + 3) * 2, tr.length());
    }

    @Test
    public void backgroundAndOnDemandAnswerAtOnce() throws Exception {
        openTcp(remote, immediate());
        accept(remote);

        ServerSocket background = remoteServer();
        // Background mode answers at once, before any connection exists, and reports the link
        // coming up later through an envelope.
        assertEquals(OPENED + "B8020200" + BEARER_AND_BUFFER,
                openTcp(background, new BearerMode(false, true)));
        accept(background);
        assertEquals("D60B99010A82028281B8028200", awaitEnvelope(0));

        ServerSocket onDemand = remoteServer();
        // On-demand mode also answers at once; the connection is made only by the first SEND DATA,
        // after which the server receives the byte.
        assertEquals(OPENED + "B8020300" + BEARER_AND_BUFFER,
                openTcp(onDemand, new BearerMode(true, false)));
        assertTrue(command(sendData(0x23, "55", true)).endsWith("830100B701FF"));
        assertEquals(0x55, accept(onDemand).getInputStream().read());
    }

    @Test
    public void bearerThreeWithoutAccessNameUsesDun() throws Exception {
        // Bearer 3 is echoed with no parameters (B50103).
        assertEquals(OPENED + "B8028100B50103B9020400", command(new OpenChannelParams(
                det(0x40, 1), immediate(), new BearerDescription(3, null), 1024, null,
                new TransportLevel(2, remote.getLocalPort()), LOOPBACK)));
        // the renewal asks for DUN again, and for nothing else
        idleFor(30);
        ConnectivityManager cm = connectivity();
        // 0 means DUN is already active from the renewal, while FOTA is not.
        assertEquals(0, cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableDUN"));
        assertEquals(1, cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableFOTA"));
    }

    @Test
    public void refusedFeatureOrConnectionFreesTheChannel() throws Exception {
        ShadowLegacyConnectivityManager.refused = true;
        // A refused feature fails the open and leaves no channel behind.
        assertEquals("81030140018202828183022100", openTcp(remote, immediate()));
        assertTrue(command(channelStatus()).endsWith("B8020000"));

        ShadowLegacyConnectivityManager.refused = false;
        // With nothing listening on the port, the connection is refused, with the same response
        // and the channel freed.
        assertEquals("81030140018202828183022100",
                command(openClient(2, freePort(), immediate())));
        assertTrue(command(channelStatus()).endsWith("B8020000"));

        // background mode has answered already: one response, telling the failure
        BearerMode background = new BearerMode(false, true);
        ShadowLegacyConnectivityManager.refused = true;
        int before = ril.terminalResponses.size();
        cat.handleProactiveCommand(openClient(2, remote.getLocalPort(), background));
        idle();
        // The background open sends only one response, and that one carries the failure.
        assertEquals(before + 1, ril.terminalResponses.size());
        assertContains("83022100", ril.terminalResponses.get(before));

        ShadowLegacyConnectivityManager.refused = false;
        openTcp(remote, immediate());
        cat.handleProactiveCommand(openClient(2, freePort(), background));
        idle();
        // The immediate open adds one response, and the background open whose connection is
        // refused adds only one more.
        assertEquals(before + 3, ril.terminalResponses.size());
    }

    @Test
    public void onDemandFirstSendWaitsForTheConnection() throws Exception {
        assertEquals(OPENED + "B8020100" + BEARER_AND_BUFFER,
                openTcp(remote, new BearerMode(true, false)));
        assertEquals("810301430182028281830100B701FF", command(sendData(0x21, "55", true)));
        assertEquals(0x55, accept(remote).getInputStream().read());
    }

    @Test
    public void closeStopsListeningWithTheLastChannel() throws Exception {
        openTcp(remote, immediate());
        openTcp(remoteServer(), immediate());
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // The connectivity receiver stays registered while any client channel is open and is
        // removed with the last one.
        assertEquals("810301410082028281830100",
                command(closeChannel(0x21, CloseChannelMode.TCP_IN_CLOSED_STATE)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
        assertEquals("810301410082028281830100",
                command(closeChannel(0x22, CloseChannelMode.TCP_IN_CLOSED_STATE)));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
    }

    @Test
    public void lostNetworkMarksEveryClientLinkDown() throws Exception {
        command(new SetEventListParams(det(0x05, 0), new int[] {0x0A}));
        command(openServer(2, 1024, freePort()));
        openTcp(remote, immediate());
        openTcp(remoteServer(), immediate());

        broadcastNetwork(FOTA, NetworkInfo.State.DISCONNECTED);
        // One envelope is sent per client channel, 2 and 3; the server channel 1 gets none.
        assertEquals(Arrays.asList("D60B99010A82028281B8020205", "D6DE826E053FFFCB8B4E94E155"),
                ril.envelopes);
    }

    @Test
    public void lostNetworkDuringSendDataAfterTheLastOpenedChannelClosed() throws Exception {
        command(new SetEventListParams(det(0x05, 0), new int[] {0x0A}));
        command(openServer(2, 1024, freePort()));
        openTcp(remote, immediate());
        accept(remote);
        openTcp(remoteServer(), immediate());
        // With channel 3 closed, the queued loss is handled behind the SEND DATA, which still
        // succeeds, and only channel 2 is reported.
        command(closeChannel(0x23, CloseChannelMode.TCP_IN_CLOSED_STATE));

        // the network event is queued just before the card's SEND DATA
        queueNetworkEvent(FOTA, NetworkInfo.State.DISCONNECTED);
        assertTrue(command(sendData(0x22, "01", true)).endsWith("830100B701FF"));
        assertEquals(Arrays.asList("D60B99010A82028281B8020205"), ril.envelopes);
    }

    @Test
    public void serverClosingTheConnectionIsReported() throws Exception {
        openTcp(remote, immediate());
        // The server closing its end is reported as a link-down envelope for channel 1.
        accept(remote).close();
        assertEquals("D60B99010A82028281B8020105", awaitEnvelope(0));
    }

    @Test
    public void featureIsRenewedEvery30Seconds() throws Exception {
        command(openServer(2, 1024, freePort()));
        openTcp(remote, immediate());
        // The renewal at 30 s keeps the client link up; once the feature is refused at the next
        // renewal, the client channel's status shows its link down while the server channel's is
        // unchanged.
        idleFor(30);
        assertEquals("810301440082028281830100B8024100B8028200", command(channelStatus()));

        ShadowLegacyConnectivityManager.refused = true;
        idleFor(30);
        assertEquals("810301440082028281830100B8024100B8020205", command(channelStatus()));
    }
}
