/*
 * Runs a bundled adb executable as a child process and returns what it prints on standard output.
 * init picks the executable once at startup from the OS name, and every command method builds an
 * argument array and passes it to doAdbCmd.
 */
package com.torvidor.control;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AdbService {

    private static final Logger log = LoggerFactory.getLogger(AdbService.class);

    String resourcesPath = "./src/main/resources";
    String adbPath;

    /**
     * The path is relative to the process working directory, so the binary is found only when the
     * app starts from the project root; any OS name without "mac" gets the Windows executable.
     */
    @PostConstruct
    void init() {
        String os = getOperatingSystem();
        log.info(os);

        if (os.toLowerCase().contains("mac")) {
            adbPath = resourcesPath + "/mac/adb";
        } else {
            adbPath = resourcesPath + "/win/adb.exe";
        }
        log.info("adbPath: {}", adbPath);
    }

    String getSerialNo() throws IOException {
        return doAdbCmd(adbPath, "get-serialno");
    }

    String forward(int localPort, int remotePort) throws IOException {
        return doAdbCmd(adbPath, "forward", "tcp:" + localPort, "tcp:" + remotePort);
    }

    String getForwardList() throws IOException {
        return doAdbCmd(adbPath, "forward", "--list");
    }

    String pullFile(String source, String target) throws IOException {
        log.info("adbCmd:{}, cmd: {}, source:{}, target:{}", adbPath, "pull", source, target);
        return doAdbCmd(adbPath, "pull", source, target);
    }

    /**
     * readAllBytes blocks until adb closes its standard output; only that output is returned,
     * decoded with the platform charset, while error output and the exit status are not read.
     */
    String doAdbCmd(String... arg) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(arg);
        Process process = pb.start();
        String result = new String(process.getInputStream().readAllBytes());
        process.getInputStream().close();
        process.getErrorStream().close();
        process.getOutputStream().close();
        log.info(result);
        return result;
    }

    String getOperatingSystem() {
        String os = System.getProperty("os.name");
        System.out.println("Using System Property: " + os);
        return os;
    }


}
