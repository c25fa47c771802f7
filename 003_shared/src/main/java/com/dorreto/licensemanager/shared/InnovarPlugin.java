/*
 * Defines the name of each Innovar plugin as a string constant and gathers them in ALL. Product
 * plugin lists refer to these same strings. The class cannot be instantiated.
 */
package com.dorreto.licensemanager.shared;

import java.util.List;

public final class InnovarPlugin {

    public static final String SSL_SETTINGS = "SSL Settings";
    public static final String OPEN_AI = "Innovar Healthcare OpenAI Plugin";
    public static final String ROLE_BASED = "Role-Based Access Control";
    public static final String OIDC = "OIDC Authentication";
    public static final String COGNITO_AUTH = "Cognito Authenticator";
    public static final String SIEM = "SIEM Plugin";
    public static final String CLAUDE_AI = "BridgeLink AI Assistant";
    public static final String CHANNEL_COORDINATOR = "Channel Coordinator";

    /**
     * Holds all eight names in declaration order; List.of makes it immutable, so add or remove
     * calls throw UnsupportedOperationException.
     */
    public static final List<String> ALL = List.of(
            SSL_SETTINGS, OPEN_AI, ROLE_BASED, OIDC, COGNITO_AUTH, SIEM, CLAUDE_AI, CHANNEL_COORDINATOR);

    private InnovarPlugin() { }
}
