// Stand-in for the Solvelix Connect host: makes and keeps the Administrator's login window. The host loads
// a plugin's login window by the class name com.solvelix.connect.client.ui.CustomLoginPanelProviderImpl
// when it is on the class path; else it shows the plain LoginWindow.
package com.solvelix.connect.client.ui;

import javax.swing.JFrame;

public class LoginPanelProvider {

    static final String CUSTOM_PROVIDER = "com.solvelix.connect.client.ui.CustomLoginPanelProviderImpl";

    private static JFrame instance;

    /** The login window that is shown, or null before the first. */
    public static synchronized JFrame getInstance() {
        return instance;
    }

    static synchronized void showLogin(String serverUrl, String clientVersion) {
        CustomLoginPanelProvider provider;
        try {
            provider = (CustomLoginPanelProvider) Class.forName(CUSTOM_PROVIDER).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            instance = new LoginWindow(serverUrl);
            instance.setVisible(true);
            return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the login window " + CUSTOM_PROVIDER, e);
        }
        AbstractLoginPanel panel = provider.getFactory().get();
        instance = panel;
        panel.initialize(serverUrl, clientVersion, "", "");
    }
}
