// Stand-in for the Solvelix Connect host: the answer to a login.
package com.solvelix.connect.model;

public class LoginStatus {

    public enum Status {
        SUCCESS, SUCCESS_GRACE_PERIOD, FAIL, FAIL_EXPIRED, FAIL_LOCKED_OUT, FAIL_VERSION_MISMATCH
    }

    private Status status;
    private String message;
    private String updatedUsername;

    public LoginStatus() {
    }

    public LoginStatus(Status status, String message) {
        this(status, message, null);
    }

    public LoginStatus(Status status, String message, String updatedUsername) {
        this.status = status;
        this.message = message;
        this.updatedUsername = updatedUsername;
    }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getUpdatedUsername() { return updatedUsername; }
    public void setUpdatedUsername(String updatedUsername) { this.updatedUsername = updatedUsername; }
}
