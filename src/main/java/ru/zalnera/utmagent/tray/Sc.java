/*
 * Queries, starts and stops a service through integrate.bat commands. queryServiceState parses the
 * service_get output via External and maps any command or parse failure to UNKNOWN. Start and stop
 * launch the script without waiting for it.
 */
package ru.zalnera.utmagent.tray;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sc {
    private static final Logger log = LoggerFactory.getLogger(Sc.class);

    /**
     * UNKNOWN covers both a failed command and output that isServiceRunning does not recognise.
     */
    public enum ServiceState {
        RUNNING,
        STOPPED,
        UNKNOWN
    }

    private final String serviceName;

    public Sc(String serviceName) {
        this.serviceName = serviceName;
    }

    public ServiceState queryServiceState() {
        log.info("Querying service state");
        try {
            if (isServiceRunning()) {
                return ServiceState.RUNNING;
            } else {
                return ServiceState.STOPPED;
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to detect state for service {}", serviceName, e);
            return ServiceState.UNKNOWN;
        }
    }

    public void startService() {
        try {
            // The process is not awaited. It shares this program's console, so no pipe is left
            // open for it. Only a failed launch is logged.
            new ProcessBuilder("integrate.bat", "service_start").inheritIO().start();
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to start service", e);
        }
    }

    /**
     * Launched the same way as startService: it is not awaited, shares the console, and only a
     * failed launch is logged.
     */
    public void stopService() {
        try {
            new ProcessBuilder("integrate.bat", "service_stop").inheritIO().start();
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to stop service", e);
        }
    }

    /**
     * Only lines containing a colon are read. A line starting with state takes the first token
     * after the first colon as a number: 4 returns true, 1 returns false, and anything else
     * throws; for example "state : 4 running" yields "4". Other lines are split on spaces after
     * the colon and match the words running or stopped. If no line decides, it throws.
     */
    private boolean isServiceRunning() throws IOException {
        for (String line: External.loadCmdOutput(new String[]{"integrate.bat", "service_get"})) {
            line = line.trim().toLowerCase();
            int separatorPos = line.indexOf(':');

            if (separatorPos < 0) {
                continue;
            }

            if (line.startsWith("state")) {
                String stateCode = line.split(":")[1].trim().split(" ")[0].split("\t")[0].trim();
                int stateCodeInt = Integer.parseInt(stateCode);

                if (stateCodeInt == 4) {
                    return true;
                } else if (stateCodeInt == 1) {
                    return false;
                }
                throw new RuntimeException("Service in intermediate state " + stateCodeInt);
            }

            Set<String> values = Stream.of(line.substring(separatorPos + 1).trim().split(" ")).collect(Collectors.toSet());

            if (values.contains("running")) {
                return true;
            } else if (values.contains("stopped")) {
                return false;
            }
        }

        throw new RuntimeException("Service state is unknown");
    }
}
