/*
 * Exposes HTTP endpoints that prepare an adb TCP port forward to the device and open or close the
 * socket connection managed by SocketService. connect reads the adb forward list and creates the
 * forward only when the list is empty. It keeps the first token of that list as serialNo and then
 * has SocketService open the socket and send the handshake. disconnect delegates to
 * SocketService.close. Both endpoints test SocketService.isConnected, which turns true only after
 * the receiver thread sees the device's handshake reply, not when createSocketAndConnect returns.
 */
package com.torvidor.control;

import static com.torvidor.control.Headers.BDJ_USER_HEADER;

import com.torvidor.control.dto.ConnectResponse;
import com.torvidor.control.dto.DisconnectResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value = "/v1/connection/adb", produces = "application/json")
public class AdbConnectionController {

    private static final Logger log = LoggerFactory.getLogger(AdbConnectionController.class);

    /**
     * The forward maps local tcp 1234 to device tcp 12345; SocketService connects on its own
     * localPort field, also 1234, so the two values must stay equal.
     */
    int localPort = 1234;
    int remotePort = 12345;
    String serialNo;
    Client client;

    @Autowired
    CmdController cmdController;

    @Autowired
    AdbService adbService;

    @Autowired
    SocketService socketService;


    @GetMapping("/readiness")
    public ResponseEntity<String> readiness() {
        return ResponseEntity.ok("readiness");
    }


    @GetMapping("/connect")
    public ResponseEntity<ConnectResponse> connect(@RequestHeader(value = BDJ_USER_HEADER, required = false) String userId) {

        if (!socketService.isConnected()) {
            try {
                String list = adbService.getForwardList().trim();

                // adb prints nothing for "forward --list" when no forward exists, so the forward
                // is added and the list is read again to learn the serial.
                if (list.isEmpty()) {
                    adbService.forward(localPort, remotePort);
                    list = adbService.getForwardList().trim();
                }

                // Each list line reads "serial tcp:local tcp:remote"; the first space-separated
                // token is the serial of the first listed forward.
                String[] s = list.split(" ");
                if (s.length > 0) {
                    serialNo = s[0];
                }
                log.info(list);
                socketService.createSocketAndConnect();

            } catch (IOException e) {
                // Failures from the adb process or from the socket connect both surface as 503.
                log.info(e.getMessage());
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "connection fail");
            }

        } else {
            log.info("already connected");
        }

        ConnectResponse res = ConnectResponse.builder().description("connected").build();

        return ResponseEntity.ok(res);
    }

    @GetMapping("disconnect")
    public ResponseEntity<DisconnectResponse> disconnect(@RequestHeader(value = BDJ_USER_HEADER, required = false) String userId) {

        DisconnectResponse res;

        // Checks the handshake flag, so a socket that is open but never answered the handshake
        // reports as already disconnected.
        if (!socketService.isConnected()) {
            res = DisconnectResponse.builder().description("it is already disconnected").build();
        } else {
            try {
                socketService.close();
            } catch (IOException e) {
                log.info(e.getMessage());
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Socket has an issue");
            }
            res = DisconnectResponse.builder().description("disconnected").build();
        }

        return ResponseEntity.ok(res);
    }
}
