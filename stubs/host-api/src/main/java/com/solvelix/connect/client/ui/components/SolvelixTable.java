// Stand-in for the Solvelix Connect host: the Administrator's table, a plain SwingX table.
package com.solvelix.connect.client.ui.components;

import org.jdesktop.swingx.JXTable;

public class SolvelixTable extends JXTable {
}
