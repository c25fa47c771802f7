// Stand-in for the Solvelix Connect host: the Administrator's radio button.
package com.solvelix.connect.client.ui.components;

import javax.swing.JRadioButton;

public class SolvelixRadioButton extends JRadioButton {

    public SolvelixRadioButton(String text) {
        super(text);
    }
}
