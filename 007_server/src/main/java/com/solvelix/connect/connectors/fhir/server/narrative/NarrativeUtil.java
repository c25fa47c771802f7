/*
 * Joins values into one ", "-separated string for display, unwrapping FHIR wrapper objects by
 * reflection before appending them.
 */
package com.solvelix.connect.connectors.fhir.server.narrative;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class NarrativeUtil {
    public static String join(Object[] array) {
        return join(Arrays.asList(array));
    }

    /**
     * Three elements give "A, B, C", with the separator only between elements, and an empty
     * collection gives "". A null element makes getClass throw inside invokeGetter; that failure
     * is swallowed, so the element itself (null) is appended as "null".
     */
    public static String join(Collection<?> collection) {
        StringBuilder builder = new StringBuilder();

        for (Iterator<?> it = collection.iterator(); it.hasNext();) {
            Object object = it.next();

            // Check for an FHIR Enum type.
            Object value = invokeGetter(invokeGetter(invokeGetter(null, object, "getCode"), object, "getValueAsString"), object, "getValue");

            // Otherwise use the object
            if (value == null) {
                value = object;
            }

            // Each element contributes the first non-null result of getCode, getValueAsString and
            // getValue, or else the element itself.
            builder.append(value);

            if (it.hasNext()) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Invokes the named public no-argument method only while no value has been found. A non-null
     * currentObject passes through unchanged, which turns the nested calls into a first-non-null
     * chain. Any failure, such as a missing method or an exception thrown by the getter, leaves
     * the value as it was.
     */
    private static Object invokeGetter(Object currentObject, Object object, String getter) {
        if (currentObject == null) {
            try {
                currentObject = object.getClass().getMethod(getter).invoke(object);
            } catch (Exception e) {
                // The getter is optional; keep the current value
            }
        }
        return currentObject;
    }
}
