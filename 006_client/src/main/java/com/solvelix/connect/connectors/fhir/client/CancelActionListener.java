/*
 * Closes the conformance statement dialog without setting its confirmed flag, so the caller sees
 * isConfirmed() as false and discards the edited text.
 */
package com.solvelix.connect.connectors.fhir.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener
{
    private ConformanceStatementDialog dialog;

    CancelActionListener(ConformanceStatementDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent evt)
    {
        dialog.dispose();
    }
}
