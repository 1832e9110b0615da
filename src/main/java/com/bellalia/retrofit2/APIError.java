package com.bellalia.retrofit2;

/**
 * A failed API call: the server's status (a Codes.StatusCode value, or the HTTP code when the
 * server sent no envelope) and the message to show.
 */
public class APIError {

    private final int statusCode;
    private final String message;

    public APIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
