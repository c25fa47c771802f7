// Stand-in for the Solvelix Connect host: the data folder where the host keeps its state.
package com.solvelix.connect.server.controllers;

import java.io.File;

final class HostData {

    private HostData() {
    }

    /** The folder named by the setting solvelix.dataDir, "appdata" by default. */
    static File folder(String child) {
        File folder = new File(System.getProperty("solvelix.dataDir", "appdata"), child);
        folder.mkdirs();
        return folder;
    }
}
