// Stand-in for the Solvelix Connect host: the server id, made once and kept in the data folder.
package com.solvelix.connect.server.controllers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class ConfigurationController {

    public synchronized String getServerId() {
        File file = new File(HostData.folder("."), "server.id");
        try {
            if (!file.exists()) {
                Files.writeString(file.toPath(), UUID.randomUUID().toString(), StandardCharsets.UTF_8);
            }
            return Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
