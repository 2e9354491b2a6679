package com.torvidor.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
public class Client implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(Client.class);

    private Socket socket;
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;
    CmdController controller;
    int localPort;
    boolean isConnected = false;

    /**
     * Commands sent before the reader thread connects are logged and dropped, not queued.
     */
    public void send(String cmd) throws IOException {
        if (isConnected) {
            dataOutputStream.write(cmd.getBytes());
            dataOutputStream.flush();
            log.info(cmd);
        } else {
            log.info("not connected");
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The fields are assigned before thread.start, so run sees them; the constructor returns
     * before the connect attempt finishes.
     */
    public Client(int localPort, CmdController controller) {
        this.controller = controller;
        this.localPort = localPort;
        Thread thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        try {
            socket = new Socket("127.0.0.1", localPort);
        } catch (IOException e) {
            log.info("failed to create socket");
            return;
        }

        log.info("connected");
        isConnected = true;

        try {
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            System.out.println("failed to create streams");
        }

        while (true) {
            try {
                byte[] data = new byte[1024];
                int readLength = dataInputStream.read(data);
                // The whole 1024-byte buffer is decoded; for an 18-byte reply the remaining 1006
                // zero bytes become NUL characters, which trim removes because it strips every
                // char at or below U+0020.
                String strData = new String(data, StandardCharsets.UTF_8);
                log.info("int received: " + strData);
                controller.setPathRecordFileInDevice(strData.trim());
                controller.pullOutfile();

                // The EOF test follows the controller calls, so on close the controller receives
                // an empty path before the loop ends.
                if (readLength == -1) {
                    isConnected = false;
                    log.info("not connected. please check if app server is open");
                    break;
                }
            } catch (IOException e) {
                log.info("failed to read data");
                isConnected = false;
                break;
            }
        }

    }

}
