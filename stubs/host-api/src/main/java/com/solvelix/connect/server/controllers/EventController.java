// Stand-in for the Solvelix Connect host: the server's event log, one line an event in events.log in the
// data folder, and in the server's log.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.model.ServerEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventController {

    private final Logger logger = LogManager.getLogger(this.getClass());
    private final File eventsFile = new File(HostData.folder("."), "events.log");

    public synchronized void dispatchEvent(ServerEvent event) {
        String line = Instant.now() + " " + event.getLevel() + " " + event.getOutcome() + " [" + event.getServerId() + "] "
                + event.getName() + " " + event.getAttributes() + System.lineSeparator();
        logger.info(line.trim());
        try {
            Files.writeString(eventsFile.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
