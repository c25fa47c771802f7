// Stand-in for the Solvelix Connect host: a call that the server refused for want of a session.
package com.solvelix.connect.client.core;

public class UnauthorizedException extends ClientException {

    private Object response;

    public UnauthorizedException(String message) {
        super(message);
    }

    public Object getResponse() {
        return response;
    }
}
