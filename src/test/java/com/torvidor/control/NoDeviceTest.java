/*
 * Checks the answers the endpoints give when no stub is listening and nothing is connected.
 * Readiness returns its literal text. Connect, play and record each fail with 503. An unknown uuid
 * reads as not ready, and its path lookup is a bad request. Disconnect reports that it is already
 * disconnected.
 */
package com.torvidor.control;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs as they answer with no device connected and no device stand-in running.
 */
@SpringBootTest
@AutoConfigureMockMvc
class NoDeviceTest {

    @Autowired
    MockMvc mvc;

    @Test
    void readiness() throws Exception {
        mvc.perform(get("/v1/connection/adb/readiness")).andExpect(content().string("readiness"));
    }

    @Test
    void connectFailsWithoutDevice() throws Exception {
        mvc.perform(get("/v1/connection/adb/connect")).andExpect(status().isServiceUnavailable());
    }

    @Test
    void playAndRecordNeedConnection() throws Exception {
        // Play is sent with a user header and record with no header or body, and both still get
        // 503 when no connection exists.
        mvc.perform(post("/v1/cmd/play").header(Headers.BDJ_USER_HEADER, "u1")).andExpect(status().isServiceUnavailable());
        mvc.perform(post("/v1/cmd/record")).andExpect(status().isServiceUnavailable());
    }

    @Test
    void unknownUuid() throws Exception {
        // For an unknown uuid, the readiness query answers false rather than an error, while the
        // path lookup below returns 400.
        mvc.perform(get("/v1/cmd/isReadyRecordFile/unknown")).andExpect(content().json("{\"isReady\":false}", true));
        mvc.perform(get("/v1/cmd/getRecordFilePath/unknown")).andExpect(status().isBadRequest());
    }

    @Test
    void disconnectWhenDisconnected() throws Exception {
        mvc.perform(get("/v1/connection/adb/disconnect"))
                .andExpect(content().json("{\"description\":\"it is already disconnected\"}", true));
    }
}
