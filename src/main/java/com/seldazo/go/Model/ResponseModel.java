/*
 * The server's reply to an update: a success flag and a message.
 */
package com.seldazo.go.Model;

public class ResponseModel {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
