// Stand-in for the Solvelix Connect host: the Administrator's dialog.
package com.solvelix.connect.client.ui;

import javax.swing.JDialog;

public class SolvelixDialog extends JDialog {

    public SolvelixDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }
}
