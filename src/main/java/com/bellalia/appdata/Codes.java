package com.bellalia.appdata;

/**
 * The status numbers of the server's envelope. Plain Java: the API server stand-in uses it too.
 */
public class Codes {

    public enum StatusCode {
        NETWORK_ERROR(0),
        PARAMETER_MISSING(100),
        INVALID_ACCESS_TOKEN(101),
        SUCCESS(200),
        SHOW_ERROR_MESSAGE(201),
        PICK_UP_INCOMPLETE(202),
        ERROR_IN_EXECUTION(404);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * @return the constant of this number; SHOW_ERROR_MESSAGE for a number it does not know
         */
        public static StatusCode get(int statusCode) {
            for (StatusCode code : values()) {
                if (code.statusCode == statusCode) {
                    return code;
                }
            }
            return SHOW_ERROR_MESSAGE;
        }
    }
}
