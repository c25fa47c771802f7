package com.solvelix.connect.plugins.oidc.client.exception;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.plugins.oidc.shared.dto.response.ErrorResponse;

/**
 * A failed OIDC servlet call, with the error body the server sent.
 */
public class OIDCClientException extends ClientException {

    private final ErrorResponse errorResponse;

    public OIDCClientException(ErrorResponse errorResponse, ClientException cause) {
        super(errorResponse.getMessage(), cause);
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
