// Stand-in for the Solvelix Connect host: the Administrator's button.
package com.solvelix.connect.client.ui.components;

import javax.swing.JButton;

public class SolvelixButton extends JButton {

    public SolvelixButton(String text) {
        super(text);
    }
}
