/*
 * Recording request; recordTime is a primitive long, so it defaults to zero when unset.
 */
package com.torvidor.control.dto;

import lombok.Data;

@Data
public class RecordRequest {

    long recordTime;

}
