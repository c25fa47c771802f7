package com.solvelix.connect.client.launcher;

import java.net.URI;
import java.util.List;

/**
 * Internal model representing an extension node from the jnlp file.
 */

final class ExtensionEntry {

    String name;
    URI location;

    List dependencies;

    private JnlpLoader loader;

    ExtensionEntry(final JnlpLoader loader, final String name, final URI location, final List dependencies) {

        this.loader = loader;
        this.name = name;
        this.location = location;
        this.dependencies = dependencies;
    }
}
