// Stand-in for the Solvelix Connect host: the dark heading band of the Administrator's windows.
package com.solvelix.connect.client.ui;

import java.awt.Color;

import javax.swing.JPanel;

public class SolvelixHeadingPanel extends JPanel {

    public SolvelixHeadingPanel() {
        setBackground(new Color(35, 56, 88));
    }
}
