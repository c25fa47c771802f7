/*
 * On macOS, obtains the platform application object once at class load and registers a file-open
 * handler on it through reflection. Registration tries java.awt.desktop.OpenFilesHandler first,
 * then com.apple.eawt.OpenFilesHandler, then the older ApplicationListener, and stops at the first
 * that succeeds. Failures are logged rather than thrown. On other systems both steps do nothing.
 */
package com.solvelix.connect.client.launcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Class to provide integration with Mac OS X
 */
public class MacSupport {
    private static Logger logger = Logger.getLogger(MacSupport.class);
    /**
     * This stays null off macOS or when initialization fails. Registration then hits a
     * NullPointerException, which registerOpenFilesHandler catches and logs.
     */
    private static Object appInstance;

    static {
        if (SystemUtils.IS_OS_MAC) {
            try {
                // The static getApplication method is preferred; the no-argument constructor is
                // used only when that method is absent.
                Class<?> appClass = Class.forName("com.apple.eawt.Application");
                Method method = null;
                try {
                    method = appClass.getMethod("getApplication");
                } catch (Throwable t) {
                    // Ignore
                }
                if (method != null) {
                    appInstance = method.invoke(null);
                } else {
                    appInstance = appClass.getConstructor().newInstance();
                }

            } catch (Throwable t) {
                logger.error("Unable to initialize Apple EAWT", t);
            }
        }
    }

    static void registerOpenFilesHandler(FileOpenHandler fileOpenHandler) {
        if (SystemUtils.IS_OS_MAC) {
            try {
                OpenFilesProxy openFilesProxy = new OpenFilesProxy(fileOpenHandler);

                // The empty catches let the next handler type be tried.
                try {
                    registerHandler(openFilesProxy, "java.awt.desktop.OpenFilesHandler", "setOpenFileHandler");
                    return;
                } catch (Throwable t) {
                }

                try {
                    registerHandler(openFilesProxy, "com.apple.eawt.OpenFilesHandler", "setOpenFileHandler");
                    return;
                } catch (Throwable t) {
                }

                // The legacy listener is given OpenFileProxy, which forwards one file name per
                // event.
                registerHandler(new OpenFileProxy(fileOpenHandler), "com.apple.eawt.ApplicationListener", "addApplicationListener");

            } catch (Throwable t) {
                logger.error("Unable to set open files handler for Apple EAWT", t);
            }
        }
    }

    private static void registerHandler(InvocationHandler handler, String handlerClassString, String methodName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> handlerClass = Class.forName(handlerClassString);

        // The proxy is defined in the handler class's own loader, fetched under doPrivileged. The
        // setter is looked up by the exact parameter type handlerClass.
        Object handlerProxy = Proxy.newProxyInstance((ClassLoader) AccessController.doPrivileged(classLoaderAction(handlerClass)), new Class[] {
                handlerClass }, handler);

        Method method = appInstance.getClass().getMethod(methodName, handlerClass);
        method.invoke(appInstance, handlerProxy);
    }

    private static PrivilegedAction classLoaderAction(final Class<?> clazz) {
        return new ClassLoaderAction(clazz);
    }
}
