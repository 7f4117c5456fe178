/*
 * Runs the tray in child processes from a temporary working directory and checks the port it
 * holds. A config.json written there sets httpServicePort, and the test expects the tray to listen
 * on that port plus 100 on loopback. One test starts two instances and expects the second to end
 * while the first keeps the port. A connection then ends the first with exit code 0. The other
 * test starts with no config.json and expects the log to report the failure.
 */
package ru.zalnera.utmagent.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the tray as the program runs it, in a child JVM on this test's classpath. Needs a display
 * with a system tray.
 */
class MainTest {
    @TempDir
    Path dir;

    /**
     * Uses the JVM and classpath running the test. The working directory is the temp dir, so
     * config.json is read from there. Output and errors both go to the named log file.
     */
    private Process startTray(String log) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve(log).toFile())
                .start();
    }

    /**
     * Probes by binding, because any connection to the port closes the tray.
     */
    private static boolean isHeld(int port) {
        // getByName(null) gives the loopback address. A successful bind means the port is free.
        // Any IOException counts as held.
        try (ServerSocket probe = new ServerSocket(port, 0, InetAddress.getByName(null))) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    void oneInstanceHoldsThePortAndAConnectionClosesIt() throws Exception {
        int port;
        // Picks a free ephemeral port, closes it, and retries while port + 100 is taken. For
        // example, free port 50000 is written to the config, and 50100 is watched.
        do {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        } while (isHeld(port + 100));
        Files.write(dir.resolve("config.json"),
                ("{\"httpServicePort\": " + port + "}").getBytes(StandardCharsets.UTF_8));

        Process first = startTray("first.log");
        try {
            // Polls up to 300 times at 100 ms, about 30 seconds, and fails early if the first
            // instance has died.
            for (int i = 0; (i < 300) && !isHeld(port + 100); i++) {
                assertTrue(first.isAlive(), "the first instance ended early");
                Thread.sleep(100);
            }
            assertTrue(isHeld(port + 100), "the first instance did not take the port");

            Process second = startTray("second.log");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second instance did not end");
            assertTrue(first.isAlive());
            assertTrue(isHeld(port + 100));

            new Socket(InetAddress.getByName(null), port + 100).close();
            assertTrue(first.waitFor(30, TimeUnit.SECONDS), "the first instance did not exit");
            assertEquals(0, first.exitValue());
            assertFalse(isHeld(port + 100));
        } finally {
            // Runs even after a failed assertion, so no tray process is left behind.
            first.destroyForcibly();
        }
    }

    @Test
    void startWithoutConfigurationEnds() throws Exception {
        Process tray = startTray("tray.log");
        try {
            assertTrue(tray.waitFor(30, TimeUnit.SECONDS), "the tray did not end");
        } finally {
            tray.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(dir.resolve("tray.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Failed to start tray application"), log);
    }
}
