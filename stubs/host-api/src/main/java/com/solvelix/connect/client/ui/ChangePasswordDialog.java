// Stand-in for the Solvelix Connect host: the prompt to change a password that is about to expire. This
// stand-in only shows the server's message; its server has no password change.
package com.solvelix.connect.client.ui;

import com.solvelix.connect.model.User;

import javax.swing.JOptionPane;

public class ChangePasswordDialog {

    public ChangePasswordDialog(User user, String message) {
        JOptionPane.showMessageDialog(PlatformUI.SOLVELIX_FRAME, message, "Change Password - " + user.getUsername(), JOptionPane.WARNING_MESSAGE);
    }
}
