/*
 * Playback request whose boxed Long fields stay null when unset, plus a nested SyncSignal.
 */
package com.torvidor.control.dto;

import lombok.Data;

@Data
public class PlayRequest {

    String name;
    Long bufferBeforePlay;
    Long playTime;
    Long bufferAfterPlay;
    SyncSignal syncSignal;

}
