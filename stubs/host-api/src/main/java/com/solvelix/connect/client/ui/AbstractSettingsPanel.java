// Stand-in for the Solvelix Connect host: a settings tab of the Administrator, with its tasks. Tasks 0 and
// 1 are Refresh and Save; the Administrator shows the visible tasks as buttons that call the method of that
// name on the panel.
package com.solvelix.connect.client.ui;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AbstractSettingsPanel extends JPanel {

    private final String tabName;
    private final JPanel taskBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final List<JButton> tasks = new ArrayList<>();

    public AbstractSettingsPanel(String tabName) {
        this.tabName = tabName;
        addTask("doRefresh", "Refresh", "Refresh the settings from the server.", "", null);
        addTask("doSave", "Save", "Save the settings to the server.", "", null);
    }

    public String getTabName() {
        return tabName;
    }

    public JPanel getTaskBar() {
        return taskBar;
    }

    public void addTask(String callbackMethodName, String displayName, String description, String shortcut, ImageIcon icon) {
        JButton button = new JButton(displayName, icon);
        button.setToolTipText(description);
        button.addActionListener(event -> PlatformUI.SOLVELIX_FRAME.runTask(this, callbackMethodName));
        tasks.add(button);
        taskBar.add(button);
    }

    public void setVisibleTasks(int start, int end, boolean visible) {
        for (int i = start; i <= end && i < tasks.size(); i++) {
            tasks.get(i).setVisible(visible);
        }
    }

    public Frame getFrame() {
        return PlatformUI.SOLVELIX_FRAME;
    }

    public void setSaveEnabled(boolean saveEnabled) {
        getFrame().setSaveEnabled(saveEnabled);
    }

    public abstract void doRefresh();

    public abstract boolean doSave();
}
