/*
 * Lets the user pick a file through the parent frame. If that yields content, it replaces the
 * dialog's text and restyles it immediately.
 */
package com.solvelix.connect.connectors.fhir.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenFileListener implements ActionListener
{
    private ConformanceStatementDialog dialog;

    OpenFileListener(ConformanceStatementDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        String content = dialog.listener.parentFrame.browseForFileString(null);

        // A null result leaves the current text and style untouched.
        if (content != null)
        {
            dialog.textPane.setText(content);
            dialog.updateSyntaxStyle();
        }
    }
}
