// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @NonNull
    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(UNKNOWN_ERROR, e != null && e.getMessage() != null ? e.getMessage() : "Unknown error");
    }

    public int getCode() { return code; }

    @NonNull
    public String getMessage() { return message; }
}
