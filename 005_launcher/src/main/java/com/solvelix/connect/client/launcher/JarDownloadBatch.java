/*
 * Plain holder that groups a list of items with a Runnable and the JnlpLoader it was created with;
 * it has no behaviour of its own.
 */
package com.solvelix.connect.client.launcher;

import java.util.List;

/**
 * An internal object representing a download batch.
 */

final class JarDownloadBatch {

    List items;
    Runnable onComplete;

    private JnlpLoader loader;

    public JarDownloadBatch(final JnlpLoader loader, final List items, final Runnable onComplete) {

        this.loader = loader;
        this.items = items;
        this.onComplete = onComplete;
    }
}
