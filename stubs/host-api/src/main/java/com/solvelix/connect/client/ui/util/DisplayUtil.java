// Stand-in for the Solvelix Connect host: window helpers.
package com.solvelix.connect.client.ui.util;

public class DisplayUtil {

    public static void setResizable(java.awt.Frame frame, boolean resizable) {
        frame.setResizable(resizable);
    }
}
