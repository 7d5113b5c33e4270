package com.android.bip.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A channel on which the card is the client of a remote server, over TCP or UDP.
 */
public class StkBIPClientConnection extends StkBIPConnection {
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int RECEIVE_CHUNK = 1500;

    String NetworkAccessname;
    BearerMode ConnectionMode;
    InetAddress destination;
    /**
     * True until the link has been set up once.
     */
    boolean isfirstTime = true;
    volatile boolean isLinkEstablished = false;
    /**
     * A Socket for TCP, a DatagramSocket for UDP.
     */
    volatile Closeable socket;
    OutputStream out;
    /**
     * Received bytes; the receiver thread and the manager both use it, under its own lock.
     */
    final ByteArrayOutputStream rxBuf = new ByteArrayOutputStream();
    final ByteArrayOutputStream txBuf = new ByteArrayOutputStream();
    int lastReadPosition = 0;
    int txIndex = 0;
    Thread receiver;

    public StkBIPClientConnection(int bearerType, int bufferSize, TransportLevel uiccTerminalIface,
                                  String networkAccessName, BearerMode connectionMode,
                                  InetAddress destination) {
        super(bearerType, bufferSize, uiccTerminalIface);
        this.NetworkAccessname = networkAccessName;
        this.ConnectionMode = connectionMode;
        this.destination = destination;
    }

    /**
     * Connects to the destination and creates, without starting, the receiver thread. A TCP
     * connect that times out throws an IOException with the message "TIMEOUT".
     */
    void setupStreams() throws IOException {
        int port = uiccTerminalIface.portNumber;
        if (uiccTerminalIface.isTCPRemoteClient()) {
            Socket s = new Socket();
            socket = s;
            try {
                s.connect(new InetSocketAddress(destination, port), CONNECT_TIMEOUT);
            } catch (SocketTimeoutException e) {
                throw new IOException("TIMEOUT");
            }
            out = s.getOutputStream();
            InputStream in = s.getInputStream();
            receiver = new Thread(() -> receive(in, null), "BIP client receiver " + channelId);
        } else {
            DatagramSocket ds = new DatagramSocket();
            socket = ds;
            ds.connect(destination, port);
            receiver = new Thread(() -> receive(null, ds), "BIP client receiver " + channelId);
        }
        isLinkEstablished = true;
    }

    /**
     * Appends what arrives to rxBuf and reports it, until the link ends. A link that ends without
     * terminateStreams is reported down with cause 5.
     */
    private void receive(InputStream in, DatagramSocket ds) {
        byte[] chunk = new byte[RECEIVE_CHUNK];
        try {
            while (true) {
                int n;
                if (in != null) {
                    n = in.read(chunk);
                    if (n < 0) {
                        break;
                    }
                } else {
                    DatagramPacket packet = new DatagramPacket(chunk, chunk.length);
                    ds.receive(packet);
                    n = packet.getLength();
                }
                synchronized (rxBuf) {
                    rxBuf.write(chunk, 0, n);
                }
                StkBIPManager.sendDataAvailableEvent(this);
            }
        } catch (IOException e) {
            CatLog.d(this, "receiver: " + e.getMessage());
        }
        boolean closedHere = (in != null) ? ((Socket) socket).isClosed() : ds.isClosed();
        if (!closedHere) {
            isLinkEstablished = false;
            linkStateCause = 5;
            StkBIPManager.sendChannelStatusEvent(this);
            close(socket);
        }
    }

    /**
     * @return up to n unread bytes, or null when none are unread; once all is read, rxBuf is
     *         emptied
     */
    byte[] getRxData(int n) {
        synchronized (rxBuf) {
            int size = rxBuf.size();
            if (size <= lastReadPosition) {
                return null;
            }
            int length = Math.min(n, size - lastReadPosition);
            byte[] data = Arrays.copyOfRange(rxBuf.toByteArray(), lastReadPosition,
                                             lastReadPosition + length);
            lastReadPosition += length;
            if (lastReadPosition >= size) {
                rxBuf.reset();
                lastReadPosition = 0;
            }
            return data;
        }
    }

    /**
     * Closes the socket, which ends the receiver.
     */
    void terminateStreams() {
        close(socket);
    }
}
