/*
 * Reflection handler for the open-files handler interfaces. On openFiles it reads the event's
 * getFiles list and passes it to the FileOpenHandler; other calls return null without acting.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

final class OpenFilesProxy implements InvocationHandler {
    private FileOpenHandler fileOpenHandler;

    OpenFilesProxy(FileOpenHandler fileOpenHandler) {
        this.fileOpenHandler = fileOpenHandler;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Matching by method name alone lets one handler serve both the java.awt.desktop and
        // com.apple.eawt interfaces.
        if (method.getName().equals("openFiles")) {
            Object event = args[0];
            List<File> files = (List<File>) event.getClass().getMethod("getFiles").invoke(event);
            fileOpenHandler.openFiles(files);
        }

        return null;
    }
}
