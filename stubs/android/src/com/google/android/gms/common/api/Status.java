// Stand-in for Google Play services' Status: a CommonStatusCodes value.
package com.google.android.gms.common.api;

/**
 * Carries only the code, without Google's status message or resolution.
 */
public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
