/*
 * Maps each throwable, by identity and through a weak key, to a synchronized Vector of suppressed
 * throwables. Keys whose throwables were collected are purged from the map at the start of each
 * lookup.
 */
package suppression;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class SuppressedExceptionsCache {
    private final ReferenceQueue referenceQueue = new ReferenceQueue();
    private final ConcurrentHashMap suppressedMap = new ConcurrentHashMap(16, 0.75f, 10);

    SuppressedExceptionsCache() {
    }

    public final List getSuppressedList(Throwable th) {
        // Drop entries whose throwable has already been collected
        while (true) {
            Reference poll = referenceQueue.poll();
            if (poll == null) {
                break;
            }
            suppressedMap.remove(poll);
        }
        // The lookup key has no queue, so it is never enqueued itself, yet it matches a stored key
        // for the same object.
        List list = (List) suppressedMap.get(new WeakThrowableKey(th, null));
        if (list != null) {
            return list;
        }
        Vector vector = new Vector(2);
        // putIfAbsent settles races: if another thread stored a list first, that list is returned
        // and the new one is dropped.
        List list2 = (List) suppressedMap.putIfAbsent(new WeakThrowableKey(th, referenceQueue), vector);
        return list2 != null ? list2 : vector;
    }
}
