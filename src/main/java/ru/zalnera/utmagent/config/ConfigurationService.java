package ru.zalnera.utmagent.config;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ConfigurationService {
    private final Configuration configuration;

    /**
     * Reads config.json from the working directory. Throws when the file is missing or unreadable.
     */
    public ConfigurationService(ObjectMapper objectMapper) throws IOException {
        this.configuration = objectMapper.readValue(new File("config.json"), Configuration.class);
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
