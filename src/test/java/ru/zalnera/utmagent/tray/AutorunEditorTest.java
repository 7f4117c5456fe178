/*
 * Tests AutorunEditor, built with the tray application's name, against a stub whose files sit in
 * the directory named by INTEGRATE_STUB_DIR. Before each test the stub's autorun and others files
 * are deleted. Each test then toggles the entry with switchAutostart and checks
 * isRegisteredAutostart.
 */
package ru.zalnera.utmagent.tray;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against stubs/integrate.bat, which Surefire puts first on PATH.
 */
class AutorunEditorTest {
    private final Path dir = Paths.get(System.getenv("INTEGRATE_STUB_DIR"));
    private final AutorunEditor editor = new AutorunEditor(Main.TRAY_APP_NAME);

    @BeforeEach
    void emptyRunKey() throws Exception {
        Files.deleteIfExists(dir.resolve("autorun"));
        Files.deleteIfExists(dir.resolve("others"));
    }

    @Test
    void switchAutostartTogglesTheEntry() throws Exception {
        assertFalse(editor.isRegisteredAutostart());

        editor.switchAutostart();
        assertTrue(editor.isRegisteredAutostart());

        editor.switchAutostart();
        assertFalse(editor.isRegisteredAutostart());
    }

    /**
     * The Run key can list more programs than a pipe holds.
     */
    @Test
    void aLongRunKeyIsReadToTheEnd() throws Exception {
        List<String> others = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            // Each of the 2000 lines has a program name, the REG_SZ type and a path.
            others.add("    Program" + i + "    REG_SZ    C:\\Program Files\\Program" + i + "\\start.exe");
        }
        Files.createDirectories(dir);
        Files.write(dir.resolve("others"), others);

        // assertTimeoutPreemptively runs the block on another thread and abandons it after 30
        // seconds. A read that blocks on a full pipe then fails the test instead of hanging the
        // build.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            editor.switchAutostart();
            assertTrue(editor.isRegisteredAutostart());
        });
    }
}
