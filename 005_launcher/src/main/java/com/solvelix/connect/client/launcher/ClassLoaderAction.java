/*
 * A privileged action that returns the given class's class loader, for use with
 * AccessController.doPrivileged.
 */
package com.solvelix.connect.client.launcher;

import java.security.PrivilegedAction;

final class ClassLoaderAction implements PrivilegedAction {
    private Class clazz;

    ClassLoaderAction(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public final Object run() {
        return clazz.getClassLoader();
    }
}
