package com.torvidor.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
            waitFor(client, true);
            assertTrue(client.isConnected());
            // Closing with a zero linger resets the connection, so the client's read throws.
            peer.setSoLinger(true, 0);
            peer.close();
            waitFor(client, false);
            assertFalse(client.isConnected());
        }
    }

    static void waitFor(Client client, boolean connected) throws InterruptedException {
        for (int i = 0; i < 50 && client.isConnected() != connected; i++) {
            Thread.sleep(100);
        }
    }
}
