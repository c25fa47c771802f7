// Stand-in for the Solvelix Connect host: opens an address in the desktop's web browser. Where the desktop
// cannot open one, the address is shown for the user to open by hand.
package com.solvelix.connect.client.ui;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class BareBonesBrowserLaunch {

    public static void openURL(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            JTextField address = new JTextField(url, 40);
            address.setEditable(false);
            JOptionPane.showMessageDialog(null, new Object[] { "No web browser could be opened (" + e.getMessage() + "). Open this address:", address },
                    "Open in Browser", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
