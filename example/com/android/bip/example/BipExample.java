/*
 * Runs one BIP session against a real loopback TCP echo server and prints what the toolkit service
 * sends to the card. A CatService is built over a SimulatedRil, whose lists of terminal responses
 * and envelopes are the only output. Each step feeds one proactive command, then drives the main
 * looper until a new terminal response appears. The printed counters make each response or
 * envelope show exactly once, under the step during which it arrived. The echo server runs on its
 * own thread, so its blocking socket calls do not hold up the main looper.
 */
package com.android.bip.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.bip.core.BearerDescription;
import com.android.bip.core.BearerMode;
import com.android.bip.core.CatService;
import com.android.bip.core.CloseChannelMode;
import com.android.bip.core.CloseChannelParams;
import com.android.bip.core.CommandDetails;
import com.android.bip.core.CommandParams;
import com.android.bip.core.OpenChannelParams;
import com.android.bip.core.ReceiveDataParams;
import com.android.bip.core.SendDataParams;
import com.android.bip.core.TransportLevel;
import com.android.bip.stubs.SimulatedRil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The host's part only: a loopback TCP echo server as the remote end, then the card's OPEN
 * CHANNEL (TCP client, immediate), SEND DATA, RECEIVE DATA, GET CHANNEL STATUS and CLOSE CHANNEL,
 * printing every terminal response and envelope the service sends to the card.
 * Run with: mvn -q test -Dtest=BipExample
 */
@RunWith(RobolectricTestRunner.class)
public class BipExample {
    private final SimulatedRil ril = new SimulatedRil();
    /**
     * How many entries of each SimulatedRil list have been printed already; print() advances them.
     */
    private int printed = 0;
    private int printedEnvelopes = 0;

    @Test
    public void run() throws Exception {
        // Port 0 picks a free port, the backlog is one, and binding to loopback keeps the server
        // local to this machine.
        ServerSocket echoServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> echo(echoServer));
        echo.start();

        Application application = RuntimeEnvironment.getApplication();
        CatService catService = new CatService(application, ril);

        byte[] hello = "hello, card".getBytes(StandardCharsets.US_ASCII);
        step("OPEN CHANNEL", catService, new OpenChannelParams(
                new CommandDetails(1, 0x40, 0x01), new BearerMode(false, false),
                new BearerDescription(3, null), 1024, "internet",
                new TransportLevel(2, echoServer.getLocalPort()),
                InetAddress.getLoopbackAddress()));
        step("SEND DATA", catService,
                new SendDataParams(new CommandDetails(2, 0x43, 0x01), 0x21, hello, true));
        // Waits before RECEIVE DATA, up to about 5 seconds, for an envelope not yet printed;
        // unlike step it does not fail when none comes.
        waitForEnvelope();
        step("RECEIVE DATA", catService, new ReceiveDataParams(
                new CommandDetails(3, 0x42, 0x00), 0x21, (byte) hello.length));
        step("GET CHANNEL STATUS", catService,
                new CommandParams(new CommandDetails(4, 0x44, 0x00)));
        step("CLOSE CHANNEL", catService, new CloseChannelParams(
                new CommandDetails(5, 0x41, 0x00), 0x21, CloseChannelMode.TCP_IN_CLOSED_STATE));

        // Closing the server releases an echo thread still blocked in accept; the join gives up
        // after 5 seconds either way.
        echoServer.close();
        echo.join(5000);
    }

    private void step(String name, CatService catService, CommandParams cmd) throws Exception {
        System.out.println(name);
        catService.handleProactiveCommand(cmd);
        // Counted after the call: CatService sends terminal responses from handleMessage, so a
        // response posted as a message is not yet in the list when the call returns.
        int responses = ril.terminalResponses.size();
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds,
        // stopping as soon as the count grows.
        for (int i = 0; i < 500 && ril.terminalResponses.size() == responses; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print();
        // Printing comes first so the output gathered so far still shows when the step fails.
        if (ril.terminalResponses.size() == responses) {
            throw new AssertionError("no terminal response to " + name);
        }
    }

    private void waitForEnvelope() throws Exception {
        for (int i = 0; i < 500 && ril.envelopes.size() == printedEnvelopes; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print();
    }

    private void print() {
        for (; printed < ril.terminalResponses.size(); printed++) {
            System.out.println("  terminal response: " + ril.terminalResponses.get(printed));
        }
        for (; printedEnvelopes < ril.envelopes.size(); printedEnvelopes++) {
            System.out.println("  envelope:          " + ril.envelopes.get(printedEnvelopes));
        }
    }

    /**
     * Serves a single client, writing back each chunk as it is read until end of stream; any
     * exception, such as the server closing, just ends the thread.
     */
    private static void echo(ServerSocket server) {
        try (Socket client = server.accept()) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // the example is over
        }
    }
}
