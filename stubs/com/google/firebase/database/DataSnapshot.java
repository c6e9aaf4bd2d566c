/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (not served here): the value at a path,
 * read back field by field into the class asked for.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : new Gson().fromJson(value, type);
    }

    public Object getValue() {
        // Gson gives numbers as Double here; real snapshots give whole numbers as Long.
        return getValue(Object.class);
    }
}
