/*
 * Deletes, when run, each cache file whose relative location is still in pendingFiles, looking the
 * File up in fileMap and logging each deletion through the loader. JnlpLoader attaches it to its
 * last download batch, by which time every location still named by a descriptor has been removed
 * from pendingFiles.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Internal processing task to delete local files that do not exist in the JNLP file.
 */

final class StaleFileRemover implements Runnable {

    private Set pendingFiles;
    private Map fileMap;

    private JnlpLoader loader;

    StaleFileRemover(final JnlpLoader loader, final Set pendingFiles, final Map fileMap) {

        this.loader = loader;
        this.pendingFiles = pendingFiles;
        this.fileMap = fileMap;
    }

    @Override
    public final void run() {
        for (String location : (Set<String>) pendingFiles) {
            loader.log.info("File " + location + " does not exist in JNLP. Deleting...");
            FileUtils.deleteQuietly((File) fileMap.remove(location));
        }
    }
}
