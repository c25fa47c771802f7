// Stand-in for the Solvelix Connect host: an event that the server records in its event log.
package com.solvelix.connect.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerEvent {

    public enum Level {
        INFORMATION
    }

    public enum Outcome {
        SUCCESS
    }

    private final String serverId;
    private final String name;
    private final Level level;
    private final Outcome outcome;
    private final Map<String, String> attributes;

    public ServerEvent(String serverId, String name, Level level, Outcome outcome, Map<String, String> attributes) {
        this.serverId = serverId;
        this.name = name;
        this.level = level;
        this.outcome = outcome;
        this.attributes = attributes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(attributes);
    }

    public String getServerId() { return serverId; }
    public String getName() { return name; }
    public Level getLevel() { return level; }
    public Outcome getOutcome() { return outcome; }
    public Map<String, String> getAttributes() { return attributes; }
}
