package com.solvelix.connect.client.launcher;

import java.io.File;
import java.util.List;

/**
 * Interface to handle file open events.
 */
public interface FileOpenHandler {
    /**
     * Receives file paths as plain strings from the single-file callback.
     */
    void openFiles(String[] files);

    /**
     * Receives File objects from the multi-file callback.
     */
    void openFiles(List<File> files);
}
