/*
 * Detects a second instance by binding a loopback server socket on a fixed port, and the first
 * process to bind is the main one. That process runs a thread that waits for a connection on the
 * socket and calls the termination callback when one arrives. isMainProcess triggers the one-time
 * bind. close, also run from a shutdown hook, closes the socket and waits for the thread to end.
 */
package ru.zalnera.utmagent.tray;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleInstanceChecker implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(SingleInstanceChecker.class);

    private final int port;
    private final Runnable needTerminationRunnable;
    private boolean initialized;
    private volatile ServerSocket socket;
    private final Thread acceptThread;


    public SingleInstanceChecker(int port, Runnable onNeedTermination) {
        this.port = port;

        this.needTerminationRunnable = onNeedTermination;

        this.acceptThread = new Thread(this::waitForTermination);
    }

    private void waitForTermination() {
        // The socket field is reread on each pass. Once close sets it to null, the loop ends after
        // the pending accept fails on the closed socket and the 100 ms sleep passes.
        for (ServerSocket currentSocket = socket; (null != currentSocket) && currentSocket.isBound(); currentSocket = socket) {
            try (Socket accepted = currentSocket.accept()) {
                if (null != accepted) {
                    needTerminationRunnable.run();
                    return;
                }
            } catch (IOException e) {
                log.warn("Failed to accept connection", e);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.info("Thread is interrupted, breaking", e);
            }
        }
    }

    /**
     * initialized is set in finally, so the bind is tried only once, and a failed bind leaves
     * socket null with no thread started. InetAddress.getByName(null) yields the loopback address,
     * and backlog 0 means the default.
     */
    private synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }

        try {
            this.socket = new ServerSocket(this.port, 0, InetAddress.getByName(null));

            Runtime.getRuntime().addShutdownHook(new Thread(this::close));
        } catch (UnknownHostException e) {
            log.error("Failed to initialize check for single instance");
        } catch (BindException e) {
            log.info("Process already started because can not bind to port {}", port, e);
        } catch (IOException e) {
            log.error("Failed to check for single process. Will not do anything", e);
        } finally {
            this.initialized = true;
        }

        if ((null != socket) && socket.isBound()) {
            this.acceptThread.start();
        }
    }

    public boolean isMainProcess() {
        ensureInitialized();

        return null != socket;
    }

    /**
     * A second call, such as the shutdown hook running after onExit, finds socket null and the
     * thread finished, so it does nothing. The join waits for the accept loop to notice the
     * cleared field.
     */
    @Override
    public synchronized void close() {
        if (null != socket) {
            try {
                if (socket.isBound()) {
                    socket.close();
                }
            } catch (IOException ex) {
                log.warn("Failed to close socket while shutting down", ex);
            } finally {
                this.socket = null;
            }
        }

        if (this.acceptThread.isAlive()) {
            try {
                this.acceptThread.join();
            } catch (InterruptedException e) {
                log.warn("Failed for accept thread to finish", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
