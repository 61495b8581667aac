// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A path in the database; writes through it complete at once, listeners hear on the main thread. */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    List<String> getPath() { return path; }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    @NonNull
    public DatabaseReference push() {
        return child(database.nextPushId());
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @NonNull
    public Task<DataSnapshot> get() {
        // Completes at once from memory, unlike the real client's get(), which completes
        // asynchronously.
        return Tasks.forResult(new DataSnapshot(this, database.read(path)));
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        database.write(Collections.singletonMap(path, value));
        // The task is already complete; the real client's task completes only once the server
        // commits the write.
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).path, entry.getValue());
        }
        database.write(writes);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        database.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        database.addValueListener(this, listener, true);
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    @NonNull
    @Override
    public String toString() {
        // Returns only the path, such as /users/free; the real client returns the full database
        // URL.
        return "/" + String.join("/", path);
    }
}
