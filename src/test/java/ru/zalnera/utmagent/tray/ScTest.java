/*
 * Tests queryServiceState, startService and stopService against a stub that keeps its state in a
 * file under INTEGRATE_STUB_DIR. Before each test that file is deleted. The tests then either
 * drive start and stop or write the file directly.
 */
package ru.zalnera.utmagent.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against stubs/integrate.bat, which Surefire puts first on PATH.
 */
class ScTest {
    private final Path state = Paths.get(System.getenv("INTEGRATE_STUB_DIR"), "state");
    private final Sc sc = new Sc(Main.SERVICE_NAME);

    @BeforeEach
    void newService() throws Exception {
        // Creates the stub directory if needed. With the state file absent, the first test expects
        // STOPPED.
        Files.createDirectories(state.getParent());
        Files.deleteIfExists(state);
    }

    /**
     * startService and stopService don't wait for the script.
     */
    private void awaitState(Sc.ServiceState expected) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 seconds. The final assertEquals then reports the
        // state actually seen.
        for (int i = 0; (i < 50) && (expected != sc.queryServiceState()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, sc.queryServiceState());
    }

    @Test
    void startAndStopFollowTheService() throws Exception {
        assertEquals(Sc.ServiceState.STOPPED, sc.queryServiceState());

        sc.startService();
        awaitState(Sc.ServiceState.RUNNING);

        sc.stopService();
        awaitState(Sc.ServiceState.STOPPED);
    }

    @Test
    void intermediateStateIsUnknown() throws Exception {
        // The test expects this value in the state file to read back as UNKNOWN.
        Files.write(state, "2\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(Sc.ServiceState.UNKNOWN, sc.queryServiceState());
    }
}
