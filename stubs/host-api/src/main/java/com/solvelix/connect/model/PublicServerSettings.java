// Stand-in for the Solvelix Connect host: the server settings that the login window reads.
package com.solvelix.connect.model;

import java.awt.Color;

public class PublicServerSettings {

    private Boolean loginNotificationEnabled;
    private String loginNotificationMessage;
    private String environmentName;
    private String serverName;
    private Color defaultAdministratorBackgroundColor;

    public Boolean getLoginNotificationEnabled() { return loginNotificationEnabled; }
    public void setLoginNotificationEnabled(Boolean loginNotificationEnabled) { this.loginNotificationEnabled = loginNotificationEnabled; }
    public String getLoginNotificationMessage() { return loginNotificationMessage; }
    public void setLoginNotificationMessage(String loginNotificationMessage) { this.loginNotificationMessage = loginNotificationMessage; }
    public String getEnvironmentName() { return environmentName; }
    public void setEnvironmentName(String environmentName) { this.environmentName = environmentName; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public Color getDefaultAdministratorBackgroundColor() { return defaultAdministratorBackgroundColor; }
    public void setDefaultAdministratorBackgroundColor(Color defaultAdministratorBackgroundColor) { this.defaultAdministratorBackgroundColor = defaultAdministratorBackgroundColor; }
}
