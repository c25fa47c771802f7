// Stand-in for the Solvelix Connect host: the Administrator's password field.
package com.solvelix.connect.client.ui.components;

import javax.swing.JPasswordField;

public class SolvelixPasswordField extends JPasswordField {
}
