// Stand-in for the Solvelix Connect host: the Administrator's shared state.
package com.solvelix.connect.client.ui;

public class PlatformUI {
    public static Frame SOLVELIX_FRAME;
    public static String SERVER_URL;
    public static String[] HTTPS_PROTOCOLS;
    public static String[] HTTPS_CIPHER_SUITES;
}
