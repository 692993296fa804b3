/*
 * Stand-in for the SingEngine SDK's ResultBody (com.constraint, a vendor's native speech-scoring
 * SDK that no registry serves): how a session ended, code 0 for success.
 */
package com.constraint;

public class ResultBody {
    private final int code;
    private final String message;

    public ResultBody(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ResultBody{code=" + code + ", message='" + message + "'}";
    }
}
