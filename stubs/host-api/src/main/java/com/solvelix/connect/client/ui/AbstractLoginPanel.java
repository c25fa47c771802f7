// Stand-in for the Solvelix Connect host: the Administrator's login window, as a plugin replaces it.
package com.solvelix.connect.client.ui;

import javax.swing.JFrame;

public abstract class AbstractLoginPanel extends JFrame {

    /** Shows the window for this server; the user name and password are "" for an empty form. */
    public abstract void initialize(String serverUrl, String clientVersion, String username, String password);

    public abstract void setStatus(String message);
}
