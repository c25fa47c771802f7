package com.solvelix.connect.client.launcher;

import java.util.List;

/**
 * An internal object representing a download batch.
 */

final class JarDownloadBatch {

    List items;
    Runnable onComplete;

    private JnlpLoader launcher;

    public JarDownloadBatch(final JnlpLoader launcher, final List items, final Runnable onComplete) {

        this.launcher = launcher;
        this.items = items;
        this.onComplete = onComplete;
    }
}
