// Stand-in for the Solvelix Connect host: the listener (address and port) panel that source connectors share.
package com.solvelix.connect.client.ui.panels.connectors;

import javax.swing.JPanel;

public class ListenerSettingsPanel extends JPanel {
    public static final String FIELD_PORT = "port";
}
