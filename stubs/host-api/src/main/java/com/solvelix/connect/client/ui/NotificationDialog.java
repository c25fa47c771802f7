// Stand-in for the Solvelix Connect host: the list of the maker's notifications (there are none without
// the maker's service).
package com.solvelix.connect.client.ui;

import javax.swing.JOptionPane;

public class NotificationDialog {

    public NotificationDialog() {
        JOptionPane.showMessageDialog(PlatformUI.SOLVELIX_FRAME, "There are new notifications.", "Notifications", JOptionPane.INFORMATION_MESSAGE);
    }
}
