// Stand-in for the Solvelix Connect host: the Administrator's shared state.
package com.solvelix.connect.client.ui;

import java.awt.Color;

public class PlatformUI {
    public static Frame SOLVELIX_FRAME;
    public static String SERVER_URL;
    public static String[] HTTPS_PROTOCOLS;
    public static String[] HTTPS_CIPHER_SUITES;
    public static String CLIENT_VERSION;
    public static String SERVER_ID;
    public static String SERVER_VERSION;
    public static String SERVER_NAME;
    public static String SERVER_DATABASE;
    public static String ENVIRONMENT_NAME;
    public static String USER_NAME;
    public static String[] SERVER_HTTPS_SUPPORTED_PROTOCOLS;
    public static String[] SERVER_HTTPS_ENABLED_CLIENT_PROTOCOLS;
    public static String[] SERVER_HTTPS_ENABLED_SERVER_PROTOCOLS;
    public static String[] SERVER_HTTPS_SUPPORTED_CIPHER_SUITES;
    public static String[] SERVER_HTTPS_ENABLED_CIPHER_SUITES;
    public static Color DEFAULT_BACKGROUND_COLOR;
}
