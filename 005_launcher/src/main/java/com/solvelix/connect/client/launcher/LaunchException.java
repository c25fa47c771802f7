package com.solvelix.connect.client.launcher;

/**
 * Base class for exceptions thrown by the launcher.
 */
abstract class LaunchException extends Exception {
    /**
     * Subclasses choose a message and cause, or neither.
     */
    LaunchException() {}

    LaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
