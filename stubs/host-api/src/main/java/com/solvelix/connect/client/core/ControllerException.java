// Stand-in for the Solvelix Connect host: a failure inside a server controller.
package com.solvelix.connect.client.core;

public class ControllerException extends Exception {

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(Throwable cause) {
        super(cause);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
