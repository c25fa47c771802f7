// Stand-in for the Solvelix Connect host: the base of a connector's settings panel in the channel editor.
package com.solvelix.connect.client.ui.panels.connectors;

import com.solvelix.connect.client.ui.ConnectorTypeDecoration;
import com.solvelix.connect.donkey.model.channel.ConnectorProperties;

import javax.swing.JPanel;

public abstract class ConnectorSettingsPanel extends JPanel {

    public abstract String getConnectorName();

    public abstract ConnectorProperties getProperties();

    public abstract void setProperties(ConnectorProperties properties);

    public abstract ConnectorProperties getDefaults();

    /**
     * Whether the properties may be saved; with highlight the panel marks the fields at fault.
     */
    public abstract boolean checkProperties(ConnectorProperties properties, boolean highlight);

    public abstract void resetInvalidProperties();

    public void doLocalDecoration(ConnectorTypeDecoration decoration) {
    }

    /**
     * Called when a field of the shared listener panel changes (ListenerSettingsPanel.FIELD_*).
     */
    public void updatedField(String field) {
    }

    /**
     * This panel's properties with the settings the host's shared panels hold. The stand-in has
     * no shared listener panel, so these are the panel's own properties with their listener
     * defaults.
     */
    public ConnectorProperties getFilledProperties() {
        return getProperties();
    }
}
