/*
 * Sync settings nested inside PlayRequest; its boxed fields stay null unless set.
 */
package com.torvidor.control.dto;

import lombok.Data;

@Data
public class SyncSignal {

    Long repetition;
    Long interval;
    String syncType;

}
