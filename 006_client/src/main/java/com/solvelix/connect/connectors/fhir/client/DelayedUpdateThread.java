/*
 * Debounce worker that sleeps half a second, then runs SyntaxStyleUpdater on the Swing event
 * thread and waits for it to finish.
 */
package com.solvelix.connect.connectors.fhir.client;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

final class DelayedUpdateThread extends Thread
{
    final DocumentChangeListener listener;

    DelayedUpdateThread(DocumentChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        try
        {
            Thread.sleep(500);

            try
            {
                SwingUtilities.invokeAndWait(new SyntaxStyleUpdater(this));
            }
            catch (InvocationTargetException e)
            {

            }
        }
        catch (InterruptedException e)
        {
            // An interrupt during the sleep means a newer edit replaced this thread, so it ends
            // without restyling and restores the interrupt flag.
            Thread.currentThread().interrupt();
        }
    }
}
