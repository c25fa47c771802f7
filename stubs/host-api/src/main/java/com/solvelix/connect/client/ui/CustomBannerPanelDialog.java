// Stand-in for the Solvelix Connect host: the login notification that the user must accept.
package com.solvelix.connect.client.ui;

import java.awt.Window;

import javax.swing.JOptionPane;

public class CustomBannerPanelDialog {

    private final boolean accepted;

    public CustomBannerPanelDialog(Window owner, String title, String message) {
        accepted = JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
