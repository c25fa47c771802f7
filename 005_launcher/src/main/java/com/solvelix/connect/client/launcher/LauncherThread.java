/*
 * Runs a client by loading a named class through this thread's context class loader, which is the
 * creating thread's loader unless another is set before start, and calling its static main with
 * the stored arguments. Any failure is logged, not thrown, and the references are dropped
 * afterwards.
 */
package com.solvelix.connect.client.launcher;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;

final class LauncherThread extends Thread {
    private Logger logger = Logger.getLogger(this.getClass());
    private String mainClassName;
    private List arguments;

    LauncherThread(String mainClassName, List arguments) {
        super("Client Launcher Thread");
        this.mainClassName = mainClassName;
        this.arguments = arguments;
    }

    @Override
    public final void run() {
        try {
            Class clientClass = getContextClassLoader().loadClass(this.mainClassName);
            Method mainMethod = clientClass.getMethod("main", String[].class);
            // The receiver is null because main is static, and the array is wrapped in Object[] so
            // reflection passes it as the single argument; a non-String element makes toArray
            // throw, which is logged.
            mainMethod.invoke(null, new Object[]{this.arguments.toArray(new String[this.arguments.size()])});
        } catch (Throwable e) {
            this.logger.error("Error starting client.", e);
        }

        this.mainClassName = null;
        this.arguments = null;
    }
}
