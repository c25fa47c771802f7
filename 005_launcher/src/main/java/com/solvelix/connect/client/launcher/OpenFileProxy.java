/*
 * Reflection handler for the legacy application listener. On handleOpenFile it reads the event's
 * file name and passes it on as a one-element array; every other call is ignored and returns null.
 */
package com.solvelix.connect.client.launcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class OpenFileProxy implements InvocationHandler {
    private FileOpenHandler fileOpenHandler;

    OpenFileProxy(FileOpenHandler fileOpenHandler) {
        this.fileOpenHandler = fileOpenHandler;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (method.getName().equals("handleOpenFile")) {
            Object event = args[0];
            String filename = (String) event.getClass().getMethod("getFilename").invoke(event);
            fileOpenHandler.openFiles(new String[] { filename });
        }

        return null;
    }
}
