// Stand-in for the Solvelix Connect host: the welcome shown at a user's first login; cancelling it cancels
// the login. (The host's registration form is not rebuilt.)
package com.solvelix.connect.client.ui;

import com.solvelix.connect.model.User;

import javax.swing.JOptionPane;

public class FirstLoginDialog {

    private final boolean result;

    public FirstLoginDialog(User user) {
        result = JOptionPane.showConfirmDialog(PlatformUI.SOLVELIX_FRAME, "Welcome to the Administrator, " + user.getUsername() + ".",
                "First Login", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    public boolean getResult() {
        return result;
    }
}
