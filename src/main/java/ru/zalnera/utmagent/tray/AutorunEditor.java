/*
 * Reports and toggles whether the tray application is registered for autostart by running
 * integrate.bat with autorun_get, autorun_delete or autorun_set through External.
 */
package ru.zalnera.utmagent.tray;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutorunEditor {
    private static final Logger log = LoggerFactory.getLogger(AutorunEditor.class);

    private final String serviceName;

    public AutorunEditor(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * True when some output line, compared case-insensitively, starts with the name and the text
     * after the name starts with reg_. For example, "RecsAgentTray  REG_SZ  x" lowered and cut
     * after the name leaves "reg_sz  x", which matches.
     */
    public boolean isRegisteredAutostart() throws IOException {
        for (String line: External.loadCmdOutput(new String[] {"integrate.bat", "autorun_get"})) {
            if ((null == line) || line.isEmpty()) {
                continue;
            }

            line = line.trim().toLowerCase();

            if (!line.startsWith(serviceName.toLowerCase())) {
                continue;
            }

            if (line.substring(serviceName.length()).trim().toLowerCase().startsWith("reg_")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flips the current registration. The script's output is not checked, and a failed query or
     * command is only logged.
     */
    public void switchAutostart() {
        try {
            if (isRegisteredAutostart()) {
                External.loadCmdOutput(new String[] {"integrate.bat", "autorun_delete"});
            } else {
                External.loadCmdOutput(new String[] {"integrate.bat", "autorun_set"});
            }
        } catch (IOException e) {
            log.warn("Failed to register application for autostart", e);
        }
    }
}
