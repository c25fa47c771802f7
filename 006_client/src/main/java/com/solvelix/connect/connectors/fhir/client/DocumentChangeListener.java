/*
 * Reacts to every insert, remove or attribute change in the dialog's text by restarting a 500 ms
 * delayed restyle, so the syntax style is recomputed only once typing pauses.
 */
package com.solvelix.connect.connectors.fhir.client;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DocumentChangeListener implements DocumentListener
{
    final ConformanceStatementDialog dialog;

    DocumentChangeListener(ConformanceStatementDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void changedUpdate(DocumentEvent e)
    {
        scheduleUpdate();
    }

    @Override
    public final void insertUpdate(DocumentEvent e)
    {
        scheduleUpdate();
    }

    @Override
    public final void removeUpdate(DocumentEvent e)
    {
        scheduleUpdate();
    }

    private void scheduleUpdate()
    {
        // Interrupting the previous thread cancels its pending restyle. If three keys are typed
        // 100 ms apart, only the last thread wakes, 500 ms after the final key.
        if (dialog.updateThread != null)
        {
            dialog.updateThread.interrupt();
        }

        dialog.updateThread = new DelayedUpdateThread(this);
        dialog.updateThread.start();
    }
}
