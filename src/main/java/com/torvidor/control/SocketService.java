/*
 * Owns the socket to the local forwarded port, writes commands to it and reacts to device replies.
 * createSocketAndConnect opens the streams, starts a Receiver on the input and sends the
 * handshake. Each message Receiver queues triggers handle, which works in two stages: before the
 * handshake it only waits for "hi", and afterwards it treats "file:<path>" replies as finished
 * recordings and "end" as disconnection. A file reply is pulled with adb into the down folder and
 * filed under the UUID set by the last send(cmd, uuid).
 */
package com.torvidor.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SocketService {

    private static final Logger log = LoggerFactory.getLogger(SocketService.class);

    static final String LOCALHOST = "127.0.0.1";
    /**
     * Working directory "/srv/app" gives "/srv/app/down", where adb pull writes recordings.
     */
    static final String targetFolder = Paths.get(".").toAbsolutePath().normalize() + "/down";
    /**
     * Written inside handle and read by request threads without the lock, which volatile makes
     * visible.
     */
    volatile boolean isConnected = false;
    int localPort = 1234;
    String host = LOCALHOST;

    public static String HAND_SHAKE_MSG = "hi";
    public static String END_MSG = "end";

    Socket socket;
    DataInputStream dataInputStream;
    DataOutputStream dataOutputStream;

    Receiver receiver;

    Consumer<CmdController> consumer;

    String currentRecordUUID;

    @Autowired
    MsgHandler msgHandler;

    @Autowired
    AdbService adbService;

    /**
     * Receiver starts before the handshake is written so that the "hi" reply reaches handle
     * through the queue; isConnected stays false until then.
     */
    void createSocketAndConnect() throws IOException {
        socket = new Socket(host, localPort);
        dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        receiver = new Receiver(this, dataInputStream);
        receiver.start();
        send(HAND_SHAKE_MSG + "\n");
    }

    void send(String cmd) throws IOException {
        if(dataOutputStream != null) {
            dataOutputStream.write(cmd.getBytes());
            dataOutputStream.flush();
            log.info("send() - cmd: {}", cmd);
        } else {
            log.info("send() - not connected");
        }
    }

    /**
     * The UUID is stored before the write so that a reply arriving at once is already filed under
     * it.
     */
    void send(String cmd, String uuid) throws IOException {
        log.info("send()- uuid: {}", uuid);
        currentRecordUUID = uuid;
        if(dataOutputStream != null) {
            dataOutputStream.write(cmd.getBytes());
            dataOutputStream.flush();
            log.info("send() - cmd: {}", cmd);
        } else {
            log.info("send() - not connected");
        }
    }

    /**
     * Synchronized because both the Receiver thread and close on a request thread call it; each
     * call consumes one queued message.
     */
    public synchronized void handle() throws IOException {
        if (!isConnected) {
            if (msgHandler.isInitMsg()) {
                isConnected = true;
                log.info("Connected");
            }
        } else  {
            String msg = msgHandler.getMsg();
            // Any message containing "file" qualifies, but only exactly two colon-separated parts
            // are used: "file:/sdcard/rec1.mp4" yields "/sdcard/rec1.mp4", and a path containing a
            // colon is ignored.
            if(msg.contains("file")) {
                String[] split = msg.split(":");
                log.info("split length: {}", split.length);
                if(split.length == 2) {
                    String recordFilePath = split[1];
                    String uuid = currentRecordUUID;
                    // With no pending /record the UUID is null, which HashMap accepts as a key.
                    CmdController.recordSourceFileMap.put(uuid, recordFilePath);

                    // The pull runs while the lock is held, so queued messages wait until adb
                    // finishes.
                    adbService.pullFile(recordFilePath, targetFolder);

                    String fileName = getFileName(recordFilePath);

                    String localPath = targetFolder + "/" + fileName;

                    // The target entry, which marks the recording ready, is added only when the
                    // pulled file is really present.
                    if(fileName != null && isExistFileLocal(localPath)) {
                        CmdController.recordTargetFileMap.put(uuid, localPath);
                    }
                    log.info("uuid: {}, recordFilePath: {}, localPath:{}", uuid, recordFilePath, localPath);
                    // Cleared so that a later file reply is not filed under this recording, unless
                    // a newer /record has set its own UUID during the pull.
                    if (uuid == currentRecordUUID) {
                        currentRecordUUID = null;
                    }
                }
            }
            else if(msg.equals(END_MSG)) {
                isConnected = false;
                log.info("Disconnected");
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns the last "/" segment: "/sdcard/rec1.mp4" gives "rec1.mp4", and "/a/b/" gives "b"
     * because split drops trailing empty parts.
     */
    String getFileName(String path) {
        String fileName = null;
        if(path != null) {
            String[] split = path.split("/");
            if(split.length > 0) {
                fileName = split[split.length - 1];
            }
        }
        log.info("getFileName()- path:{}, filename: {} ", path, fileName);
        return fileName;
    }


    boolean isExistFileLocal(String path) {
        boolean isExist = new File(path).isFile();
        log.info("isExistFileLocal()- path:{}, isExist:{} ", path, isExist);

        return isExist;
    }

    /**
     * END_MSG is pushed first so handle clears isConnected; closing the socket then makes the
     * Receiver's blocked read fail and end its loop. receiver is set only by
     * createSocketAndConnect.
     */
    public void close() throws IOException {
        receiver.pushEndMsg();
        socket.close();

    }
}
