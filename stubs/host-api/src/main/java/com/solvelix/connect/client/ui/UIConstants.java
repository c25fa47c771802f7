// Stand-in for the Solvelix Connect host: the Administrator's colours and images (blank placeholders).
package com.solvelix.connect.client.ui;

import java.awt.Color;

import javax.swing.ImageIcon;

public class UIConstants {
    public static final Color BACKGROUND_COLOR = Color.WHITE;
    public static final Color HIGHLIGHTER_COLOR = new Color(241, 245, 250);
    public static final Color INVALID_COLOR = new Color(255, 200, 200);
    public static final Color HEADER_TITLE_TEXT_COLOR = Color.WHITE;
    public static final Color COMBO_BOX_BACKGROUND = Color.WHITE;
    public static final ImageIcon SOLVELIX_FAVICON = new ImageIcon(UIConstants.class.getResource("images/plugin.png"));
    public static final ImageIcon MIRTHCORP_LOGO = new ImageIcon(UIConstants.class.getResource("images/plugin.png"));
}
