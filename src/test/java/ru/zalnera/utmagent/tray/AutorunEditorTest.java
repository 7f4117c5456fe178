package ru.zalnera.utmagent.tray;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Runs against stubs/integrate.bat, which Surefire puts first on PATH.
 */
class AutorunEditorTest {
    @Test
    void switchAutostartTogglesTheEntry() throws Exception {
        Files.deleteIfExists(Paths.get(System.getenv("INTEGRATE_STUB_DIR"), "autorun"));
        AutorunEditor editor = new AutorunEditor(Main.TRAY_APP_NAME);
        assertFalse(editor.isRegsiteredAutostart());

        editor.switchAutostart();
        assertTrue(editor.isRegsiteredAutostart());

        editor.switchAutostart();
        assertFalse(editor.isRegsiteredAutostart());
    }
}
