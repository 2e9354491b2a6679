/*
 * Response payload holding a boxed isReady flag, which may stay null; Lombok generates builder and
 * accessors.
 */
package com.torvidor.control.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class IsReadyRecordFileResponse {

    Boolean isReady;

}
