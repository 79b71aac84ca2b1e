// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    /** Merges the fields of the map into the document, made when absent; merging is the one option there is. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        // The options are ignored and data must be a Map, where Firestore's set also maps plain
        // objects.
        firestore.write(path, (Map<String, Object>) data);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path::equals, () -> {
            Map<String, Object> data;
            synchronized (firestore) {
                data = firestore.documents.get(path);
            }
            listener.onEvent(new DocumentSnapshot(data), null);
        });
    }
}
