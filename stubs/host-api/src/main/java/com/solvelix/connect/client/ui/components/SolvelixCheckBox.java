// Stand-in for the Solvelix Connect host: the Administrator's check box.
package com.solvelix.connect.client.ui.components;

import javax.swing.JCheckBox;

public class SolvelixCheckBox extends JCheckBox {

    public SolvelixCheckBox(String text) {
        super(text);
    }
}
