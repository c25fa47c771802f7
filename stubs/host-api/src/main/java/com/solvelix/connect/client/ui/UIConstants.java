// Stand-in for the Solvelix Connect host: the Administrator's colours.
package com.solvelix.connect.client.ui;

import java.awt.Color;

public class UIConstants {
    public static final Color BACKGROUND_COLOR = Color.WHITE;
    public static final Color HIGHLIGHTER_COLOR = new Color(241, 245, 250);
    public static final Color INVALID_COLOR = new Color(255, 200, 200);
}
