/*
 * Lombok-built value pairing a uuid with a path, via builder.
 */
package com.torvidor.control;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class GetRecordFilePath {

    String uuid;
    String path;

}
