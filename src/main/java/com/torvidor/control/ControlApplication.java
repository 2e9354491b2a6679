/*
 * Starts the Spring Boot application, which scans this package and wires the controllers and
 * services.
 */
package com.torvidor.control;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ControlApplication {



    public static void main(String[] args) {
        SpringApplication.run(ControlApplication.class, args);
    }



}
