// Stand-in for the Solvelix Connect host: the exception of every client call to the server.
package com.solvelix.connect.client.core;

public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
