/*
 * Starts the stubs/device process once before all tests and waits until something accepts
 * connections on the adb server port, 5037. It then drives the connect, disconnect, play and
 * record endpoints through MockMvc. Each test calls connect first and waits until SocketService
 * reports a connection. The per-class lifecycle lets the setup and teardown be instance methods
 * that use the autowired fields. Afterwards the connection is closed if open, and the process is
 * stopped.
 */
package com.torvidor.control;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs that go through adb and the device, with stubs/device standing in for both.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    SocketService socketService;

    Process device;

    @BeforeAll
    void startDevice() throws Exception {
        // Output and errors are merged into target/device.log, so the target directory must
        // already exist.
        device = new ProcessBuilder("stubs/device").redirectErrorStream(true)
                .redirectOutput(new File("target/device.log")).start();
        // The probe socket is closed at once, and any failure counts as not yet listening, so this
        // returns once the stub has bound the port.
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", 5037)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    void stopDevice() throws Exception {
        // Closes the service's connection before the stub goes away, so it does not outlive the
        // tests.
        if (socketService.isConnected()) {
            socketService.close();
        }
        device.destroy();
        // Waiting for exit makes sure the port is released before anything else runs.
        device.waitFor();
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 s in all, then checks once more so
     * that a condition that never holds fails the test. A condition already true returns without
     * any sleep. ClientTest reuses this helper.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    void connect() throws Exception {
        // The strict JSON match fails on any extra field in the reply.
        mvc.perform(get("/v1/connection/adb/connect")).andExpect(content().json("{\"description\":\"connected\"}", true));
        // The socket may connect after the HTTP reply arrives, so this waits for it.
        await(socketService::isConnected);
    }

    @Test
    void connectAndDisconnect() throws Exception {
        connect();
        mvc.perform(get("/v1/connection/adb/disconnect")).andExpect(content().json("{\"description\":\"disconnected\"}", true));
    }

    @Test
    void play() throws Exception {
        connect();
        mvc.perform(post("/v1/cmd/play")).andExpect(content().json("{\"description\":\"play-test\"}", true));
    }

    @Test
    void recordIsPulledIntoDown() throws Exception {
        connect();
        String body = mvc.perform(post("/v1/cmd/record").contentType(MediaType.APPLICATION_JSON).content("{\"recordTime\":100}"))
                .andReturn().getResponse().getContentAsString();
        String uuid = new ObjectMapper().readTree(body).get("uuid").asText();
        // Polls the readiness endpoint until its body contains true, and treats any exception as
        // not ready yet.
        await(() -> {
            try {
                return mvc.perform(get("/v1/cmd/isReadyRecordFile/" + uuid)).andReturn().getResponse()
                        .getContentAsString().contains("true");
            } catch (Exception e) {
                return false;
            }
        });
        String path = new ObjectMapper().readTree(mvc.perform(get("/v1/cmd/getRecordFilePath/" + uuid))
                .andReturn().getResponse().getContentAsString()).get("path").asText();
        // The path must be absolute, lie under the working directory's down folder and name a
        // regular file.
        assertTrue(path.startsWith(new File("down").getAbsolutePath() + "/") && new File(path).isFile(), path);
    }
}
