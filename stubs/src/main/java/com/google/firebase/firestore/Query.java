// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * The documents directly under a collection's path that pass every filter, in the given order, at
 * most the given number. Each call returns a new query.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final Predicate<Map<String, Object>> filter;
    private final Comparator<Map<String, Object>> order;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, Predicate<Map<String, Object>> filter,
          Comparator<Map<String, Object>> order, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filter = filter;
        this.order = order;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        // Objects.equals makes Long 1 differ from Integer 1 or Double 1.0, where Firestore
        // compares numbers by value.
        return new Query(firestore, path, filter.and(data -> Objects.equals(data.get(field), value)), order, limit);
    }

    /** As in Firestore, a document without the field is left out. */
    public Query orderBy(String field, Direction direction) {
        Comparator<Map<String, Object>> byField = (a, b) -> compare(a.get(field), b.get(field));
        if (direction == Direction.DESCENDING) {
            byField = byField.reversed();
        }
        return new Query(firestore, path, filter.and(data -> data.containsKey(field)),
                order == null ? byField : order.thenComparing(byField), limit);
    }

    public Query limit(long limit) {
        return new Query(firestore, path, filter, order, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this::holds, () -> listener.onEvent(snapshot(), null));
    }

    /** Whether the document at the path lies directly under this query's collection. */
    private boolean holds(String documentPath) {
        return documentPath.substring(0, documentPath.lastIndexOf('/')).equals(path);
    }

    private QuerySnapshot snapshot() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            firestore.documents.forEach((documentPath, data) -> {
                if (holds(documentPath) && filter.test(data)) {
                    documents.add(new DocumentSnapshot(data));
                }
            });
        }
        if (order != null) {
            // Ties keep write order; Firestore breaks them by document id.
            documents.sort((a, b) -> order.compare(a.getData(), b.getData()));
        }
        return new QuerySnapshot(documents.subList(0, (int) Math.min(limit, documents.size())));
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Other pairs, such as a string and a number, go to compareTo and throw, where Firestore
        // orders values by type first.
        return ((Comparable<Object>) a).compareTo(b);
    }
}
