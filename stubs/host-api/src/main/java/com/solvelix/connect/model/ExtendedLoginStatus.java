// Stand-in for the Solvelix Connect host: a login answer that names the client plugin of a second factor.
package com.solvelix.connect.model;

public class ExtendedLoginStatus extends LoginStatus {

    private String clientPluginClass;

    public String getClientPluginClass() {
        return clientPluginClass;
    }
}
