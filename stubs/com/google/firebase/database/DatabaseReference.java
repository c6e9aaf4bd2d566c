/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (not served here). setValue stores
 * an object field by field; a value listener hears the current value, then each change at, above
 * or below its path, always on the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * setValue returns an already completed Task with no server write, and no listener here ever gets
 * onCancelled, unlike the real database, which calls it when a read is denied.
 */
public class DatabaseReference {
    private static final List<DatabaseReference> watched = new ArrayList<>();
    private final FirebaseDatabase database;
    private final String path;
    private final List<ValueEventListener> listeners = new ArrayList<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            String[] parts = path.split("/");
            JsonObject node = database.root;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(node.get(parts[i]) instanceof JsonObject)) node.add(parts[i], new JsonObject());
                node = node.getAsJsonObject(parts[i]);
            }
            node.add(parts[parts.length - 1], new Gson().toJsonTree(value));
            for (DatabaseReference ref : new ArrayList<>(watched)) {
                if (ref.path.startsWith(path + "/") || path.startsWith(ref.path + "/") || ref.path.equals(path)) {
                    for (ValueEventListener listener : new ArrayList<>(ref.listeners)) ref.post(listener);
                }
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private JsonElement read() {
        JsonElement node = database.root;
        for (String part : path.split("/")) {
            if (!(node instanceof JsonObject)) return null;
            node = ((JsonObject) node).get(part);
        }
        return node == null || node.isJsonNull() ? null : node.deepCopy();
    }

    private void post(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (database) {
                if (!listeners.contains(listener)) return;
            }
            listener.onDataChange(new DataSnapshot(read()));
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            listeners.add(listener);
            if (!watched.contains(this)) watched.add(this);
            post(listener);
        }
        return listener;
    }

    /**
     * Only this object drops the listener; in the real database another reference to the same path
     * can remove it.
     */
    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            listeners.remove(listener);
            if (listeners.isEmpty()) watched.remove(this);
        }
    }
}
