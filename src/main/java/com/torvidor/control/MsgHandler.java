/*
 * Holds one static queue of device messages that Receiver appends to and SocketService.handle
 * drains. Each accessor removes the head with pollFirst and trims it, so every call consumes
 * exactly one message and expects at least one to be present.
 */
package com.torvidor.control;

import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MsgHandler {

    private static final Logger log = LoggerFactory.getLogger(MsgHandler.class);

    /**
     * Static so Receiver can enqueue without a reference to this bean.
     */
    public static LinkedBlockingDeque<String> msgQue = new LinkedBlockingDeque<>();

    boolean isInitMsg() {
        log.info("isEndMsg() entry msgQue's length : {}", msgQue.size());
        // pollFirst returns null on an empty queue, which makes trim throw; handle is only invoked
        // right after a put.
        String msg = msgQue.pollFirst().trim();
        // The head is consumed even when it is not the handshake, so a message arriving before the
        // handshake is lost.
        boolean isInit = SocketService.HAND_SHAKE_MSG.equals(msg);
        log.info("isEndMsg() exit msgQue's length: {}, msg: {}, isInit: {} ", msgQue.size(), msg, isInit);
        return isInit;
    }

    boolean isEndMsg() {
        log.info("isEndMsg() - entry msgQue's length: {}", msgQue.size());
        String msg = msgQue.pollFirst().trim();
        boolean isEnd = SocketService.END_MSG.equals(msg);
        log.info("isEndMsg() exit msgQue's length: {}, msg: {}, isEnd: {} ", msgQue.size(), msg, isEnd);
        return isEnd;
    }

    String getMsg() {
        log.info("isEndMsg() - entry msgQue's length: {}", msgQue.size());
        String msg = msgQue.pollFirst().trim();
        log.info("isEndMsg() exit msgQue's length: {}, msg: {}", msgQue.size(), msg);
        return msg;
    }


}
