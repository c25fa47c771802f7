// Stand-in for the Solvelix Connect host: the listening port a source connector shares with the host's listener panel.
package com.solvelix.connect.donkey.model.channel;

public class ListenerConnectorProperties {
    private String port;

    public ListenerConnectorProperties(String defaultPort) {
        this.port = defaultPort;
    }

    public String getPort() {
        return port;
    }
}
