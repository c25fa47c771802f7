// Stand-in for the Solvelix Connect host: the Administrator program. main takes the server address and
// shows the login window (a plugin's, see LoginPanelProvider); after a login, new Solvelix(client) opens
// the main window.
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.core.ClientException;

import javax.swing.SwingUtilities;

public class Solvelix {

    static final String VERSION = "1.0.0";

    public Solvelix(Client client) {
        Frame frame = new Frame();
        frame.solvelixClient = client;
        PlatformUI.SOLVELIX_FRAME = frame;
        try {
            frame.users = client.getAllUsers();
        } catch (ClientException e) {
            frame.alertThrowable(frame, e);
        }
        frame.loadPlugins();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        String server = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        // The plugins are found through the context class loader: on the event thread too, it is the one that
        // started the Administrator (the launcher's loader of the downloaded jars, when it shares its JVM).
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        SwingUtilities.invokeLater(() -> {
            Thread.currentThread().setContextClassLoader(loader);
            LoginPanelProvider.showLogin(server, VERSION);
        });
    }
}
