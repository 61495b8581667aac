// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Placeholders that the database resolves when it stores them: the write's time, or a sum. */
public class ServerValue {
    static final String KEY = ".sv";
    static final String INCREMENT = "increment";

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(KEY, "timestamp");

    public static Object increment(long delta) {
        return Collections.singletonMap(KEY, Collections.singletonMap(INCREMENT, delta));
    }

    public static Object increment(double delta) {
        return Collections.singletonMap(KEY, Collections.singletonMap(INCREMENT, delta));
    }
}
