/*
 * Tests server-mode BIP channels from start to end. Each test sends proactive commands built by
 * helpers inherited from BipTestBase and compares the hex terminal responses with the expected
 * strings. When a loopback client connects, sends or leaves, the test checks the numbered event
 * envelope that follows. Channel ids start at 0x21 for the first channel opened in a test.
 */
package com.android.bip.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerChannelTest extends BipTestBase {
    /**
     * The result element that successful responses carry after the command and device details.
     */
    private static final String OK = "830100";

    @Test
    public void openListensOnTheLocalPort() throws Exception {
        assertEquals("810301400182028281830200" + "00B8024100B9020578",
                command(openServer(11, 0x578, freePort())));
    }

    @Test
    public void clientConnectsSendsAndLeaves() throws Exception {
        int port = freePort();
        command(openServer(2, 1024, port));
        Socket client = connect(port);
        // Accepting a client raises the first envelope. Leaving raises the third.
        assertEquals("D60B99010A82028281B8028100", awaitEnvelope(0));

        client.getOutputStream().write(bytes("0102030405"));
        assertEquals("D60E99010982028281B8028100B701FF", awaitEnvelope(1));

        // Five bytes are waiting. A read of 2 returns 0102 with OK, a read of 9 returns only the
        // three remaining bytes with a result other than OK, and a read of 1 then returns no data.
        assertEquals("810301420082028281" + OK + "B6020102B70103", command(receiveData(0x21, 2)));
        // a request the unread bytes do not cover gets those bytes only
        assertEquals("810301420082028281830102B603030405B70100", command(receiveData(0x21, 9)));
        // read to the end: the buffer is empty
        assertEquals("810301420082028281830102B600B70100", command(receiveData(0x21, 1)));

        client.close();
        assertEquals("D60B99010A82028281B8020100", awaitEnvelope(2));
    }

    @Test
    public void sendDataStoresThenWritesAllInOneGo() throws Exception {
        int port = freePort();
        command(openServer(8, 1024, port));
        // With no client connected yet, the send is refused with a result other than OK.
        assertEquals("810301430082028281" + "83023A02B70100", command(sendData(0x21, "AA", false)));

        Socket client = connect(port);
        awaitEnvelope(0);
        // The first send is only stored. The second, flagged true, writes both sends to the client
        // in one go.
        assertEquals("810301430082028281" + OK + "B701FF", command(sendData(0x21, "0102", false)));
        assertEquals("810301430182028281" + OK + "B701FF", command(sendData(0x21, "03", true)));

        byte[] got = new byte[3];
        InputStream in = client.getInputStream();
        client.setSoTimeout(5000);
        // A socket read may return fewer bytes than asked, so the loop reads until all 3 have
        // arrived. The 5 second timeout stops a missing write from hanging the test.
        for (int n = 0; n < 3; ) {
            n += in.read(got, n, 3 - n);
        }
        assertArrayEquals(bytes("010203"), got);
    }

    @Test
    public void closeFreesTheChannelOrListensAgain() throws Exception {
        int port = freePort();
        command(openServer(3, 1024, port));
        connect(port).close();
        assertEquals("81030141008202828183020000",
                command(closeChannel(0x21, CloseChannelMode.TCP_IN_LISTEN_STATE)));
        // the channel stays, listening again
        assertEquals("810301440082028281" + OK + "B8024100", command(channelStatus()));
        connect(port);

        assertEquals("810301410082028281" + OK,
                command(closeChannel(0x21, CloseChannelMode.TCP_IN_CLOSED_STATE)));
        assertEquals("810301440082028281" + OK + "B8020000", command(channelStatus()));
        // Binding the same port again throws unless the closed channel has released it.
        new ServerSocket(port, 1, LOOPBACK).close();
    }

    @Test
    public void openIsRefused() throws Exception {
        int port = freePort();
        assertEquals("810301400182028281830130", command(openServer(5, 1024, port)));

        command(openServer(2, 1024, port));
        // A second open on a port that is already listening gets an error instead of a new
        // channel.
        assertEquals("81030140018202828183023A10", command(openServer(2, 1024, port)));

        // With the channel from the earlier open, these six make seven open channels, so the
        // eighth open is refused.
        for (int i = 2; i <= 7; i++) {
            command(openServer(2, 1024, freePort()));
        }
        assertEquals("810301400182028281830130", command(openServer(2, 1024, freePort())));
    }

    @Test
    public void unknownChannelIdsAreRefused() throws Exception {
        command(openServer(2, 1024, freePort()));
        // Only 0x21 exists, so ids on either side of it and above it all get the same error
        // ending.
        for (int id : new int[] {0x20, 0x28, 0x22}) {
            assertTrue(command(closeChannel(id, CloseChannelMode.TCP_IN_CLOSED_STATE))
                    .endsWith("83023A03"));
            assertTrue(command(sendData(id, "01", true)).endsWith("83023A03"));
            assertTrue(command(receiveData(id, 1)).endsWith("83023A03"));
        }
    }

    @Test
    public void portThatCannotBeBoundIsABipError() throws Exception {
        ServerSocket taken = remoteServer();
        // The port is already held by another socket, so the bind fails. The test sends the
        // command directly and joins the first connection's listener thread for up to five seconds
        // before it reads the terminal response.
        cat.handleProactiveCommand(openServer(2, 1024, taken.getLocalPort()));
        ((StkBIPServerConnection) cat.mBIPManager.connection_list.get(0)).listener.join(5000);
        assertTrue(awaitResponse(0).startsWith("81030140018202828183023A"));
    }
}
