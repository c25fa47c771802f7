/*
 * Marks the conformance statement dialog as confirmed and then closes it. The flag is set before
 * dispose so that it is already true when the blocked modal constructor returns to its caller.
 */
package com.solvelix.connect.connectors.fhir.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkActionListener implements ActionListener
{
    private ConformanceStatementDialog dialog;

    OkActionListener(ConformanceStatementDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent evt)
    {
        dialog.confirmed = true;
        dialog.dispose();
    }
}
