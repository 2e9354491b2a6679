package com.torvidor.control;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * Client's read thread when the app's port fails: it must not report a connection it lacks.
 */
class ClientTest {

    @Test
    void staysDisconnectedWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
        }
        Client client = new Client(port, new CmdController());
        Thread.sleep(500);
        assertFalse(client.isConnected());
    }

    @Test
    void disconnectsWhenTheReadFails() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Client client = new Client(server.getLocalPort(), new CmdController());
            Socket peer = server.accept();
            DeviceTest.await(client::isConnected);
            // Closing with a zero linger resets the connection, so the client's read throws.
            peer.setSoLinger(true, 0);
            peer.close();
            DeviceTest.await(() -> !client.isConnected());
        }
    }
}
