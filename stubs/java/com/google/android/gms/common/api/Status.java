// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code
// (0 = success) with its message.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0, null);

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only 0 is success here; the library also counts negative codes such as SUCCESS_CACHE.
        return code == 0;
    }

    public int getStatusCode() {
        return code;
    }

    public String getStatusMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + ", statusMessage=" + message + "}";
    }
}
