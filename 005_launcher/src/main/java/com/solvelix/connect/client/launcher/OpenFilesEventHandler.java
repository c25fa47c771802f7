/*
 * Glass event handler that passes the file paths of each open-files action straight to the wrapped
 * FileOpenHandler, ignoring the application and timestamp arguments.
 */
package com.solvelix.connect.client.launcher;

import com.sun.glass.ui.Application;

final class OpenFilesEventHandler extends Application.EventHandler {

    private FileOpenHandler listener;

    OpenFilesEventHandler(final FileOpenHandler listener) {
        this.listener = listener;
    }

    @Override
    public final void handleOpenFilesAction(final Application app, final long time, final String[] files) {
        listener.openFiles(files);
    }
}
