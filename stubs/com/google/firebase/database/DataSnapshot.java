// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The value of a node at one moment: later writes do not change it. */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        Object node = value;
        for (String key : FirebaseDatabase.split(path)) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public boolean exists() { return value != null; }

    public boolean hasChild(@NonNull String path) { return child(path).exists(); }

    @Nullable
    public String getKey() { return ref.getKey(); }

    @NonNull
    public DatabaseReference getRef() { return ref; }

    @Nullable
    public Object getValue() { return Values.copy(value); }

    @Nullable
    public <T> T getValue(@NonNull Class<T> type) { return Values.convert(Values.copy(value), type); }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (String key : Values.sortedKeys((Map<?, ?>) value)) children.add(child(key));
        }
        return children;
    }

    public long getChildrenCount() {
        return (value instanceof Map) ? ((Map<?, ?>) value).size() : 0;
    }
}
