/*
 * Before each test this builds a fresh CatService over a SimulatedRil, with the connectivity
 * shadow and the static flags of CatService and StkBIPManager reset, plus one loopback TCP server
 * to act as the remote end of the card's first client channel. Subclasses build proactive commands
 * with the static factories, pass them to the service through command, and read back the hex
 * terminal responses and envelopes that the RIL recorded. awaitNew polls those lists while running
 * the main looper, because answers can be posted from socket threads. After each test, every
 * channel still in the manager's list is torn down and every socket or server in opened is closed.
 */
package com.android.bip.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.bip.stubs.ShadowLegacyConnectivityManager;
import com.android.bip.stubs.SimulatedRil;
import com.android.internal.telephony.uicc.IccUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A CatService on a SimulatedRil, as the host creates it, and the card's commands.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BipTestBase {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * This is the connectivity type whose DISCONNECTED broadcast the tests use to take client
     * links down.
     */
    static final int FOTA = ConnectivityManager.TYPE_MOBILE_FOTA;

    SimulatedRil ril;
    CatService cat;
    /** The remote server of the card's first client channel; each needs a port of its own. */
    ServerSocket remote;
    /** Sockets and threads a test opened, closed after it. */
    final List<AutoCloseable> opened = new ArrayList<AutoCloseable>();

    @Before
    public void createService() throws IOException {
        // Clears the shadow's state between tests, including the refused flag that
        // ClientChannelTest sets to make feature requests fail.
        ShadowLegacyConnectivityManager.reset();
        // These statics outlive a test instance, so a REFRESH or a lost link in one test would
        // otherwise change how the next test behaves.
        CatService.hasRefreshOccurred = false;
        StkBIPManager.isStateDisconnected = false;
        ril = new SimulatedRil();
        cat = new CatService(RuntimeEnvironment.getApplication(), ril);
        remote = remoteServer();
    }

    @After
    public void closeChannels() throws Exception {
        // Server and client connections each have their own terminateStreams, so the list is
        // walked by type, and any entry that is not a server connection is cast to a client one.
        // Closing a channel's sockets lets a thread blocked in accept or read on them return.
        for (StkBIPConnection b : cat.mBIPManager.connection_list) {
            if (b instanceof StkBIPServerConnection) {
                ((StkBIPServerConnection) b).terminateStreams();
            } else {
                ((StkBIPClientConnection) b).terminateStreams();
            }
        }
        for (AutoCloseable c : opened) {
            c.close();
        }
    }

    static CommandDetails det(int type, int qualifier) {
        // The command number is always 1, so every expected response starts 810301, followed by
        // the type and qualifier given here.
        return new CommandDetails(1, type, qualifier);
    }

    static OpenChannelParams openServer(int bearer, int bufferSize, int port) {
        // The card acts as server on port, with transport level 3, no access name and no remote
        // address, using the given bearer and buffer size.
        return new OpenChannelParams(det(0x40, 0x01), new BearerMode(false, false),
                new BearerDescription(bearer, null), bufferSize, null,
                new TransportLevel(3, port), null);
    }

    /**
     * OPEN CHANNEL, card as client, bearer 2 (parameters 01 02), buffer 1024.
     */
    static OpenChannelParams openClient(int protocol, int port, BearerMode mode) {
        return new OpenChannelParams(det(0x40, 0x01), mode,
                new BearerDescription(2, new byte[] {1, 2}), 1024, "bip.example",
                new TransportLevel(protocol, port), LOOPBACK);
    }

    static BearerMode immediate() {
        // Neither flag is set; ClientChannelTest uses (true, false) for on-demand and (false,
        // true) for background.
        return new BearerMode(false, false);
    }

    static SendDataParams sendData(int channelId, String hex, boolean immediate) {
        // The immediate flag sets both the qualifier, 1 or 0, and the params' own flag, so the
        // expected responses start 8103014301 or 8103014300.
        return new SendDataParams(det(0x43, immediate ? 1 : 0), channelId, bytes(hex), immediate);
    }

    static ReceiveDataParams receiveData(int channelId, int length) {
        // The length is narrowed to a byte, so 0xFF asks for 255.
        return new ReceiveDataParams(det(0x42, 0), channelId, (byte) length);
    }

    static CloseChannelParams closeChannel(int channelId, CloseChannelMode mode) {
        return new CloseChannelParams(det(0x41, 0), channelId, mode);
    }

    static CommandParams channelStatus() {
        return new CommandParams(det(0x44, 0));
    }

    static byte[] bytes(String hex) {
        return IccUtils.hexStringToBytes(hex);
    }

    static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock, so
        // delayed tasks such as timeouts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves the looper clock forward and runs the delayed tasks that fall due within it, which
        // is how the 30- and 180-second timers are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Hands the command to the service and returns the terminal response it answers with.
     */
    String command(CommandParams cmd) throws InterruptedException {
        // The count is taken before the command is handled, so a response that is already in the
        // list is not mistaken for this one.
        int before = ril.terminalResponses.size();
        cat.handleProactiveCommand(cmd);
        return awaitResponse(before);
    }

    /**
     * The next terminal response after the first `before` ones.
     */
    String awaitResponse(int before) throws InterruptedException {
        return awaitNew(ril.terminalResponses, before);
    }

    /**
     * The next envelope after the first `before` ones.
     */
    String awaitEnvelope(int before) throws InterruptedException {
        return awaitNew(ril.envelopes, before);
    }

    private static String awaitNew(List<String> sent, int before) throws InterruptedException {
        // Up to 500 rounds of 10 ms gives about five seconds. Each round first runs the main
        // looper so that messages posted from channel threads are handled, then returns the entry
        // at index before, which is the first one added after the count was taken.
        for (int i = 0; i < 500; i++) {
            idle();
            if (sent.size() > before) {
                return sent.get(before);
            }
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so null never reaches a caller.
        fail("nothing sent to the card");
        return null;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed again, leaving a number
        // that a server channel can bind or that a client channel finds nothing listening on.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    /**
     * A loopback TCP server, as the remote end of a client channel.
     */
    ServerSocket remoteServer() throws IOException {
        // A backlog of 8 and a 5-second accept timeout mean a channel that never connects fails
        // the test instead of blocking it.
        ServerSocket server = new ServerSocket(0, 8, LOOPBACK);
        server.setSoTimeout(5000);
        opened.add(server);
        return server;
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A local client of a server channel, once the channel listens.
     */
    Socket connect(int port) throws Exception {
        // Retries for about two seconds, because a server channel binds on its own thread, which
        // may run after the OPEN CHANNEL response has been sent.
        for (int i = 0; i < 200; i++) {
            try {
                Socket s = new Socket(LOOPBACK, port);
                opened.add(s);
                return s;
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /**
     * A CONNECTIVITY_ACTION broadcast as the phone sends it.
     */
    static void broadcastNetwork(int type, NetworkInfo.State state) {
        queueNetworkEvent(type, state);
        idle();
    }

    /**
     * Sends the broadcast and lets the listener hear it; its message to the manager stays queued.
     */
    static void queueNetworkEvent(int type, NetworkInfo.State state) {
        // Any state other than CONNECTED maps to the DISCONNECTED detailed state.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs exactly one main-looper task, the broadcast delivery. Whatever the receiver posts
        // waits for the next idle, which lets a test place a command behind it.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    static void assertContains(String part, String whole) {
        assertTrue(whole + " holds no " + part, whole.contains(part));
    }
}
