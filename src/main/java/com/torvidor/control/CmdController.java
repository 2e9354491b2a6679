/*
 * Serves device-command endpoints that check SocketService.isConnected and write text commands to
 * the device socket. /record creates a UUID, which SocketService keeps as the current recording.
 * When the device replies with a file path, SocketService.handle pulls that file and fills the two
 * static maps. The isReadyRecordFile and getRecordFilePath endpoints then look up those maps by
 * UUID.
 */
package com.torvidor.control;

import static com.torvidor.control.Headers.BDJ_USER_HEADER;

import com.torvidor.control.dto.IsReadyRecordFileResponse;
import com.torvidor.control.dto.PlayRequest;
import com.torvidor.control.dto.PlayResponse;
import com.torvidor.control.dto.RecordRequest;
import com.torvidor.control.dto.RecordResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value = "/v1/cmd", produces = "application/json")
public class CmdController {

    private static final Logger log = LoggerFactory.getLogger(CmdController.class);
    static final String MSG_NOT_CONNECTED = "No connection. Please run '/connect'";

    /**
     * Both maps are written by SocketService.handle on the receiver thread and read by request
     * threads here.
     */
    public static Map<String, String> recordSourceFileMap = new HashMap<>(); // [uuid, file path in device]
    public static Map<String, String> recordTargetFileMap = new HashMap<>(); // [uuid, file path in backend server]

    /**
     * Sent as-is when /record has no body, giving "record!2000\n".
     */
    long defaultRecordTime = 2000;

    Client client;

    String pathRecordFileInDevice;

    ObjectMapper mapper = new ObjectMapper();

    String curRecordUUID;

    @Autowired
    SocketService socketService;

    public void setClient(Client client) {
        this.client = client;
    }

    @PostMapping(value = "/play")
    public ResponseEntity<PlayResponse> play(@RequestHeader(value = BDJ_USER_HEADER, required = false) String userId, @RequestBody(required = false) PlayRequest request) {
        // Requires the handshake to have completed, not just an open socket.
        if (socketService != null && socketService.isConnected()) {
            try {
                socketService.send("play\n");

            } catch (IOException e) {
                // Wrapped write failures leave the endpoint as unchecked exceptions instead of a
                // 503.
                throw new RuntimeException(e);
            }

            PlayResponse res = PlayResponse.builder().description("play-test").build();
            return ResponseEntity.ok(res);
        } else {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, MSG_NOT_CONNECTED);
        }
    }

    @PostMapping(value = "/record")
    public ResponseEntity<RecordResponse> record(@RequestHeader(value = BDJ_USER_HEADER, required = false) String userId, @RequestBody(required = false) RecordRequest request) {
        // The UUID is created before the connection check, so a 503 response discards it.
        String uuid = UUID.randomUUID().toString();
        curRecordUUID = uuid;
        RecordResponse res = RecordResponse.builder().uuid(uuid).description("record-test").build();

        if (socketService != null && socketService.isConnected()) {
            try {
                String recordTime;
                if (request == null) {
                    recordTime = String.valueOf(defaultRecordTime);
                } else {
                    recordTime = String.valueOf(request.getRecordTime());
                }
                // For a recordTime of 5000 the wire message is "record!5000\n", newline-terminated
                // like the other commands.
                String sendData = "record!" + recordTime + "\n";
                // Passing the UUID makes SocketService store it as the current recording; only one
                // is tracked, so a second /record before the first reply files that reply under
                // the newer UUID.
                socketService.send(sendData, uuid);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return ResponseEntity.ok(res);
        } else {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, MSG_NOT_CONNECTED);
        }

    }

    @GetMapping("/isReadyRecordFile/{uuid}")
    public ResponseEntity<IsReadyRecordFileResponse> isReadyRecordFile(@RequestHeader(value = BDJ_USER_HEADER, required = false) String userId, @PathVariable("uuid") String uuid) {
        IsReadyRecordFileResponse res;
        // True only once the pulled file exists locally, since SocketService adds the target entry
        // only after that check.
        if (recordTargetFileMap.get(uuid) == null) {
            res = IsReadyRecordFileResponse.builder().isReady(false).build();
        } else {
            res = IsReadyRecordFileResponse.builder().isReady(true).build();

        }
        return ResponseEntity.ok(res);
    }

    @GetMapping("/getRecordFilePath/{uuid}")
    public ResponseEntity<GetRecordFilePath> getRecordFilePath(@RequestHeader(value = BDJ_USER_HEADER, required = false) String userId, @PathVariable("uuid") String uuid) {

        String localPath = recordTargetFileMap.get(uuid);

        // An unknown UUID and a recording whose file is not yet pulled both give 400.
        if (localPath == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
        }

        GetRecordFilePath res = GetRecordFilePath.builder().uuid(uuid).path(localPath).build();

        return ResponseEntity.ok(res);
    }


    void pullOutfile() {

    }

    /**
     * Called from the Client reader thread.
     */
    void setPathRecordFileInDevice(String path) {
        pathRecordFileInDevice = path;
    }

}
