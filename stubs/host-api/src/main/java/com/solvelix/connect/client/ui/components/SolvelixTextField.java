// Stand-in for the Solvelix Connect host: the Administrator's text field.
package com.solvelix.connect.client.ui.components;

import javax.swing.JTextField;

public class SolvelixTextField extends JTextField {
}
