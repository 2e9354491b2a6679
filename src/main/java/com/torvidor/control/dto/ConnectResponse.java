/*
 * Lombok-built value holding one description string, with builder and accessors.
 */
package com.torvidor.control.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ConnectResponse {

    String description;

}
