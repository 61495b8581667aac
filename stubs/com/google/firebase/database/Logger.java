// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
package com.google.firebase.database;

public interface Logger {
    enum Level { DEBUG, INFO, WARN, ERROR, NONE }
}
