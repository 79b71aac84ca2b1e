// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

/**
 * Only merge() exists; Firestore also offers mergeFields.
 */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
