package com.solvelix.connect.client.launcher;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved connection: one row of the connection table and one object in data/connections.json.
 * The property names are those the table columns and the JSON file use.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public final class Connection {
    private String id;
    private String name;
    private String address;
    private String javaHome;
    private String heapSize;
    private String icon;
    private boolean showJavaConsole;
    private boolean sslProtocolsCustom;
    private String sslProtocols;
    private boolean sslCipherSuitesCustom;
    private String sslCipherSuites;
    private boolean useLegacyDHSettings;
}
