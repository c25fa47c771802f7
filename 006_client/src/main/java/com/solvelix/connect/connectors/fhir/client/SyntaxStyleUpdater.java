/*
 * Runnable that DelayedUpdateThread hands to the Swing event thread to recompute the dialog's XML
 * or JSON syntax style.
 */
package com.solvelix.connect.connectors.fhir.client;

final class SyntaxStyleUpdater implements Runnable
{
    private DelayedUpdateThread thread;

    SyntaxStyleUpdater(DelayedUpdateThread thread)
    {
        this.thread = thread;
    }

    @Override
    public final void run()
    {
        thread.listener.dialog.updateSyntaxStyle();
    }
}
