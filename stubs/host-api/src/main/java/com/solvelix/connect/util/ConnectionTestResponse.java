// Stand-in for the Solvelix Connect host: the answer of a connection or licence test.
package com.solvelix.connect.util;

public class ConnectionTestResponse {

    public enum Type {
        SUCCESS, FAILURE
    }

    private Type type;
    private String message;

    public ConnectionTestResponse() {
    }

    public ConnectionTestResponse(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
