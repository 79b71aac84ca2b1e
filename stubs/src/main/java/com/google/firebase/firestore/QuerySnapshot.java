// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Not Iterable, unlike Firestore's QuerySnapshot; loop over getDocuments() instead.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public <T> List<T> toObjects(Class<T> valueType) {
        List<T> objects = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            objects.add(document.toObject(valueType));
        }
        return objects;
    }
}
