/*
 * Runs an external command and returns its standard output as lines, logging the command, its
 * output and its error output.
 */
package ru.zalnera.utmagent.tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class External {
    private static final Logger LOG = LoggerFactory.getLogger(External.class);

    public static String[] loadCmdOutput(String[] cmd) throws IOException {
        LOG.info("Executing {}", String.join(" ", cmd));
        Process process = Runtime.getRuntime().exec(cmd);
        // Closing stdin at once gives the command end-of-file if it tries to read input.
        process.getOutputStream().close();

        // Both pipes are read before the exit is awaited, stderr on its own thread, so a command
        // that writes more than a pipe holds can't block.
        FutureTask<String[]> errorsTask = new FutureTask<>(() -> outputToLines(process.getErrorStream()));
        new Thread(errorsTask).start();
        String[] toReturn = outputToLines(process.getInputStream());
        String[] errors;

        // An IOException raised while reading stderr on the helper thread arrives wrapped in
        // ExecutionException and is rethrown as an IOException with the original cause. An
        // interrupt restores the thread's flag before failing unchecked.
        try {
            process.waitFor();
            errors = errorsTask.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }

        LOG.info("Result: {}", String.join("\n", toReturn));
        LOG.info("Errors: {}", String.join("\n", errors));

        return toReturn;
    }

    /**
     * Reads the stream to its end with the platform default charset and closes it. Line
     * terminators are dropped, and an empty stream gives an empty array.
     */
    private static String[] outputToLines(final InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            List<String> result = new ArrayList<>();

            while (null != (line = reader.readLine())) {
                result.add(line);
            }
            return result.toArray(new String[0]);
        }
    }
}
