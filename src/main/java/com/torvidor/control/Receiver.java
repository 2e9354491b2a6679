package com.torvidor.control;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the socket. Each chunk is queued and then handled at once on this thread.
 */
public class Receiver extends Thread {

    private static final Logger log = LoggerFactory.getLogger(Receiver.class);

    DataInputStream dataInputStream;
    SocketService socketService;
    boolean running = true;

    Receiver(SocketService socketService, DataInputStream dataInputStream) {
        this.socketService = socketService;
        this.dataInputStream = dataInputStream;
    }

    @Override
    public void run() {
        while (running) {
            try {
                byte[] data = new byte[1024];
                int readLength = dataInputStream.read(data);
                if (readLength != -1) {
                    String strData = new String(data, StandardCharsets.UTF_8);
                    log.info("int received: " + strData);
                    // put comes before handle, since handle polls exactly one message for each
                    // call.
                    MsgHandler.msgQue.put(strData);
                    socketService.handle();
                } else {
                    log.info("not connected. please check if app server is open");
                    break;
                }
            } catch (IOException e) {
                // A read failure clears running and queues END_MSG. The loop then exits and
                // pushEndMsg runs again after it, so END_MSG can be queued twice.
                pushEndMsg();
                log.info("failed to read data");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        pushEndMsg();
    }

    /**
     * Also called from SocketService.close on the request thread. Clearing running stops the loop
     * after the current read.
     */
    void pushEndMsg() {
        try {
            running = false;
            MsgHandler.msgQue.put(SocketService.END_MSG);
            socketService.handle();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }
}
