/*
 * Checked exception holding an HTTP status code; 404 gives message "Error response with status
 * code 404".
 */
package com.qualeria.readers.remote.http.exceptions;

public class HttpCallerException extends Exception {
    int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public HttpCallerException(int statusCode) {
        super(String.format("Error response with status code %d", statusCode));
        this.statusCode = statusCode;
    }
}
