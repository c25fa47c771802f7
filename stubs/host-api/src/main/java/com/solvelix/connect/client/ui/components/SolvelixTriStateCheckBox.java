// Stand-in for the Solvelix Connect host: a check box that can also show a third, partial state.
package com.solvelix.connect.client.ui.components;

import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

public class SolvelixTriStateCheckBox extends JCheckBox {
    public static final int CHECKED = 0;
    public static final int UNCHECKED = 1;
    public static final int PARTIAL = 2;

    private boolean partial;

    public SolvelixTriStateCheckBox(String text, int state) {
        super(text);
        // Any change of the selection, a user's click included, leaves the partial state.
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                partial = false;
            }
        });
        setState(state);
    }

    public int getState() {
        return partial ? PARTIAL : isSelected() ? CHECKED : UNCHECKED;
    }

    public void setState(int state) {
        setSelected(state == CHECKED);
        partial = state == PARTIAL;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Icon icon = UIManager.getIcon("CheckBox.icon");
        if (partial && icon != null) {
            // A dash across the unchecked box marks the partial state.
            int x = getInsets().left + icon.getIconWidth() / 4;
            int y = (getHeight() - 2) / 2;
            g.setColor(getForeground());
            g.fillRect(x, y, icon.getIconWidth() / 2, 2);
        }
    }
}
