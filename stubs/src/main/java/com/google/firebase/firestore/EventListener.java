// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
