/*
 * Checked exception whose message puts the id, the expected values joined by " or ", and the
 * actual value on separate lines.
 */
package com.solvelix.connect.client.launcher;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class DigestMismatchException extends Exception {

    DigestMismatchException() {}

    DigestMismatchException(String id, List<String> expected, String actual) {
        super(new StringBuilder(id).append("\nExpected: ").append(StringUtils.join(expected, " or ")).append("\nActual: ").append(actual).toString());
    }
}
