// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import java.util.LinkedHashMap;
import java.util.Map;

/** A copy of a document's fields when it was read; null fields when it does not exist. */
public class DocumentSnapshot {
    private static final Gson GSON = new Gson();

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data == null ? null : new LinkedHashMap<>(data);
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The fields read into a new object of the class, through Gson; null when there are none. */
    public <T> T toObject(Class<T> valueType) {
        // Gson fills fields directly and needs no no-argument constructor, which Firestore's own
        // mapper requires.
        return data == null ? null : GSON.fromJson(GSON.toJsonTree(data), valueType);
    }
}
