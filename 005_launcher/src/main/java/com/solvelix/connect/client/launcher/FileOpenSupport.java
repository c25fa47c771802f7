/*
 * Registers a handler for the Glass toolkit's open-files events, reaching Glass only through
 * reflection. The static block looks up the Glass application once. installEventHandler then wraps
 * the given listener in an OpenFilesEventHandler and passes it to that application's
 * setEventHandler.
 */
package com.solvelix.connect.client.launcher;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * This class handles registering an EventHandler for OpenFiles events.
 */
public final class FileOpenSupport {
    private static Logger log = Logger.getLogger(MacSupport.class);
    private static Object glassApplication; // com.sun.glass.ui.Application

    static {
        // com.sun.glass.ui.Application.GetApplication()
        try {
            Class<?> applicationFactoryClass = Class.forName("com.sun.glass.ui.Application");
            Method getApplicationMethod = applicationFactoryClass.getMethod("GetApplication");
            // If this lookup fails, the error is only logged and glassApplication stays null. A
            // later installEventHandler call then fails on getClass, and that failure is logged
            // too.
            glassApplication = getApplicationMethod.invoke(null);
        } catch (Throwable e) {
            log.error("Unable to initialize Sun Glass Application", e);
        }
    }

    /**
     * Registers an EventHandler to handle OpenFiles events.
     * 
     * @param listener
     *            - the function that handles open file events
     */
    static void installEventHandler(FileOpenHandler listener) {
        // glassApplication.setEventHandler(EventHandler)
        try {
            OpenFilesEventHandler eventHandler = new OpenFilesEventHandler(listener);

            Method setEventHandlerMethod = glassApplication.getClass().getMethod("setEventHandler", Class.forName("com.sun.glass.ui.Application$EventHandler"));
            setEventHandlerMethod.invoke(glassApplication, eventHandler);
        } catch (Throwable e) {
            log.error("Unable to initialize Sun Glass Application", e);
        }
    }
}
