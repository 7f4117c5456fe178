/*
 * Holds the configured HTTP service port, read through its getter.
 */
package ru.zalnera.utmagent.config;

public class Configuration {
    private int httpServicePort;

    public int getHttpServicePort() {
        return httpServicePort;
    }
}
