package ru.zalnera.utmagent.tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class External {
    private static final Logger LOG = LoggerFactory.getLogger(External.class);

    /**
     * Runs the command and waits for it to exit, then returns its stdout lines. Stderr is only
     * logged. A command with no output gives an empty array.
     */
    public static String[] loadCmdOutput(String[] cmd) throws IOException {
        LOG.info("Executing {}", String.join(" ", cmd));
        Process process = Runtime.getRuntime().exec(cmd);

        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        String[] toReturn = outputToLines(process.getInputStream());
        LOG.info("Result: {}", String.join("\n", toReturn));

        String[] errors = outputToLines(process.getErrorStream());
        LOG.info("Errors: {}", String.join("\n", errors));

        return toReturn;
    }

    private static String[] outputToLines(final InputStream in) throws IOException {
        // Decodes with the platform default charset. Line terminators are dropped.
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(in));
        String line;
        List<String> result = new ArrayList<>();

        while (null != (line = stdInput.readLine())) {
            result.add(line);
        }
        return result.toArray(new String[0]);
    }
}
