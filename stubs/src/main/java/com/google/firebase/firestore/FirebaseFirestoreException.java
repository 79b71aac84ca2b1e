// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

/** The error a listener gets when its stream fails; this in-memory store never fails one. */
public class FirebaseFirestoreException extends Exception {
}
