// Stand-in for Firebase Firestore (not served by any registry here): an in-memory store in this
// process with only the members that the live blog calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Holds every document by its path. Listeners run on the main looper, as with the real service: a
 * new one gets the current result, and each write to a path that it watches sends it the new one.
 */
public class FirebaseFirestore {
    /**
     * Firestore's getInstance throws unless the default FirebaseApp is initialized; this one never
     * does.
     */
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized void write(String path, Map<String, Object> data) {
        // Only top-level fields merge, so a nested map replaces the stored one, where Firestore's
        // merge combines nested fields.
        documents.computeIfAbsent(path, key -> new LinkedHashMap<>()).putAll(data);
        for (Listener listener : listeners) {
            if (listener.watches.test(path)) {
                mainHandler.post(listener);
            }
        }
    }

    synchronized ListenerRegistration listen(Predicate<String> watches, Runnable send) {
        Listener listener = new Listener(watches, send);
        listeners.add(listener);
        mainHandler.post(listener);
        return () -> {
            synchronized (this) {
                listeners.remove(listener);
            }
        };
    }

    private class Listener implements Runnable {
        final Predicate<String> watches;
        final Runnable send;

        Listener(Predicate<String> watches, Runnable send) {
            this.watches = watches;
            this.send = send;
        }

        @Override
        public void run() {
            boolean registered;
            synchronized (FirebaseFirestore.this) {
                registered = listeners.contains(this);
            }
            if (registered) {
                send.run();
            }
        }
    }
}
