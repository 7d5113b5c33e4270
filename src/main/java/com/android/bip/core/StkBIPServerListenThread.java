package com.android.bip.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the loopback address at the channel's port, takes one client and reads from it until
 * it goes. Events go through StkBIPManager's static senders, which post to the CatService.
 */
public class StkBIPServerListenThread implements Runnable {
    private static final int RECEIVE_CHUNK = 1500;

    private final StkBIPServerConnection mConnection;
    private final ServerSocket mServer;

    public StkBIPServerListenThread(StkBIPConnection connection, CatService catService) {
        mConnection = (StkBIPServerConnection) connection;
        // The listening socket is made here, on the caller's thread, so that terminateStreams
        // closes it even when it runs before this thread binds it.
        ServerSocket server = null;
        try {
            server = new ServerSocket();
        } catch (IOException e) {
            CatLog.s(this, "no listening socket: " + e.getMessage());
        }
        mServer = server;
        mConnection.serverSocket = server;
    }

    @Override
    public void run() {
        StkBIPServerConnection c = mConnection;
        ServerSocket server = mServer;
        try {
            if (server == null) {
                throw new IOException("no listening socket");
            }
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                                              c.uiccTerminalIface.portNumber));
        } catch (IOException e) {
            CatLog.s(this, "cannot listen on port " + c.uiccTerminalIface.portNumber + ": "
                    + e.getMessage());
            StkBIPConnection.close(server);
            StkBIPConnection.close(c.socket);
            return;
        }
        try {
            Socket client = server.accept();
            c.socket = client;
            if (server.isClosed()) {
                // terminateStreams ran while the client was being taken
                client.close();
            }
            c.writer = client.getOutputStream();
            c.linkState = 2;
            StkBIPManager.sendChannelStatusEvent(c);
            InputStream in = client.getInputStream();
            byte[] chunk = new byte[RECEIVE_CHUNK];
            int n;
            while ((n = in.read(chunk)) >= 0) {
                c.byteArrayWriter.write(chunk, 0, n);
                StkBIPManager.sendDataAvailableEvent(c);
            }
        } catch (IOException e) {
            CatLog.d(this, "listener: " + e.getMessage());
        }
        // A socket closed here was closed by terminateStreams; otherwise the client went.
        if (!c.socket.isClosed()) {
            c.linkState = 0;
            StkBIPManager.sendChannelStatusEvent(c);
            StkBIPConnection.close(c.socket);
        }
    }
}
