package com.solvelix.connect.plugins.oidc.shared.dto.response;

/**
 * An error body of the OIDC servlet: a code for programs and a message for people.
 */
public class ErrorResponse {

    private String code;
    private String message;

    public ErrorResponse() {
    }

    public ErrorResponse(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
