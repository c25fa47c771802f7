// Stand-in for the Solvelix Connect host: the Administrator's combo box.
package com.solvelix.connect.client.ui.components;

import javax.swing.JComboBox;

public class SolvelixComboBox<E> extends JComboBox<E> {
}
